package com.oracle.cie.gdr.dao.lbm;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.io.File;
import java.util.List;

/**
 * Root of a label map: which top level directories of a label hold which components. The file
 * location is held only on this object.
 */
public class LabelMap extends AbstractDataHandlerWrapper
{
    private File _labelMapLocation;
    private List<ComponentMapping> _mappings;

    public LabelMap(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /**
     * The list is built once and reused, so a mapping found in it can be removed from it;
     * setMappings writes changes back.
     */
    public List<ComponentMapping> getMappings()
    {
        if (_mappings == null)
        {
            _mappings = getComplexValueWrappedList("mapping", ComponentMapping.class);
        }
        return _mappings;
    }

    public void setMappings(List<ComponentMapping> mappings)
    {
        _mappings = null;
        setComplexValueWrappedList("mapping", mappings);
    }

    public File getLabelMapLocation()
    {
        return _labelMapLocation;
    }

    public void setLabelMapLocation(File labelMapLocation)
    {
        _labelMapLocation = labelMapLocation;
    }
}
