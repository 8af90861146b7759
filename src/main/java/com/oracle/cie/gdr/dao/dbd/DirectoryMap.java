package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.List;

/**
 * Maps install symbols to directories: a root mapping for the home itself and one mapping per
 * directory under it.
 */
public class DirectoryMap extends AbstractDataHandlerWrapper
{
    public DirectoryMap(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public DirectoryMap()
    {
        this((ClassLoader) null);
    }

    public DirectoryMap(ClassLoader classLoader)
    {
        this(DistributionHelper.getInstance(classLoader).create("directory-map"));
    }

    public RootMapping getRootMapping()
    {
        return getSingleOccuranceComplexValueWrapped("root-mapping", RootMapping.class);
    }

    public void setRootMapping(RootMapping rootMapping)
    {
        setSingleOccuranceComplexValueWrapped("root-mapping", rootMapping);
    }

    public List<Mapping> getMappings()
    {
        return getComplexValueWrappedList("mapping", Mapping.class);
    }

    public void setMappings(List<Mapping> mappings)
    {
        setComplexValueWrappedList("mapping", mappings);
    }

    /**
     * @return a new empty mapping appended to this map.
     */
    public Mapping addMapping()
    {
        return new Mapping(getDataHandler().addComplexValue("mapping"));
    }
}
