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
    private List<ComponentReference> _componentReferences;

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
     * The list is built once and reused, so the references keep their in-memory status;
     * setComponentReferences writes changes back.
     */
    public List<ComponentReference> getComponentReferences()
    {
        if (_componentReferences == null)
        {
            _componentReferences = getComplexValueWrappedList("component-ref", ComponentReference.class);
        }
        return _componentReferences;
    }

    public void setComponentReferences(List<ComponentReference> componentReferences)
    {
        _componentReferences = null;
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
