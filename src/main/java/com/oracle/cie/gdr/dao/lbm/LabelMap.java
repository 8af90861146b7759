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

    public LabelMap(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<ComponentMapping> getMappings()
    {
        return getComplexValueWrappedList("mapping", ComponentMapping.class);
    }

    public void setMappings(List<ComponentMapping> mappings)
    {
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
