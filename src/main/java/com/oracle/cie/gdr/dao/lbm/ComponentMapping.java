package com.oracle.cie.gdr.dao.lbm;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.LabelMapHelper;

import java.util.List;

/**
 * The components held by one top level directory of a label series; an extension mapping holds
 * extensions of components whose base lies elsewhere.
 */
public class ComponentMapping extends AbstractDataHandlerWrapper
{
    public ComponentMapping(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /**
     * A mapping with the same attributes as the given one and no components.
     */
    public ComponentMapping(ComponentMapping mapping)
    {
        this(LabelMapHelper.getInstance().create("mapping"));

        for (String name : mapping.getDataHandler().getAttributeNames())
        {
            setAttribute(name, mapping.getDataHandler().getAttributeValue(name));
        }
    }

    public String getSeries()
    {
        return getStringAttribute("series");
    }

    public void setSeries(String series)
    {
        setAttribute("series", series);
    }

    public String getTopLevelDir()
    {
        return getStringAttribute("top-level-dir");
    }

    public void setTopLevelDir(String topLevelDir)
    {
        setAttribute("top-level-dir", topLevelDir);
    }

    public boolean isExtension()
    {
        return getBooleanAttribute("extension");
    }

    public List<LabelMapReference> getComponents()
    {
        return getComplexValueWrappedList("component", LabelMapReference.class);
    }

    /**
     * Adds a copy of the reference.
     */
    public void addComponent(LabelMapReference reference)
    {
        getDataHandler().addComplexValue("component", reference.getDataHandler().copy());
    }

    public void removeComponent(LabelMapReference reference)
    {
        List<LabelMapReference> references = getComponents();
        references.remove(reference);
        setComplexValueWrappedList("component", references);
    }

    @Override
    public String toString()
    {
        return getSeries() + ":" + getTopLevelDir() + (isExtension() ? " (extension)" : "");
    }
}
