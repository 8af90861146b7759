package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.util.List;

/**
 * A group of component references of a feature set, with an optional constraint such as
 * "choice".
 */
public class Components extends AbstractDataHandlerWrapper
{
    public Components(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Components()
    {
        this(FeatureSetHelper.getInstance().create("components"));
    }

    public Components(List<ComponentReference> componentReferences)
    {
        this();

        setComponentReferences(componentReferences);
    }

    /**
     * A new list on each call; setComponentReferences writes changes back.
     */
    public List<ComponentReference> getComponentReferences()
    {
        return getComplexValueWrappedList("component-ref", ComponentReference.class);
    }

    public void setComponentReferences(List<ComponentReference> componentReferences)
    {
        setComplexValueWrappedList("component-ref", componentReferences);
    }

    public String getConstraint()
    {
        return getStringAttribute("constraint");
    }

    public void setConstraint(String constraint)
    {
        setAttribute("constraint", constraint);
    }
}
