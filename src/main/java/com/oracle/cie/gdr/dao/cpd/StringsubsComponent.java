/*
 * Builds a component element in the stringsubs namespace with its name attribute set, and then
 * lists the substitution groups that apply to it as group-ref children.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.List;

/**
 * A component of a stringsubs definition, with the groups applied to it.
 */
public class StringsubsComponent extends AbstractDataHandlerWrapper
{
    public StringsubsComponent(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public StringsubsComponent(String name)
    {
        // Created in the stringsubs namespace rather than the one used for file-map or variable,
        // matching the other elements of a stringsubs definition.
        this(ComponentHelper.getInstance().create(ComponentHelper.STRINGSUBS_NAMESPACE, "component"));
        setAttribute("name", name);
    }

    public void setGroupRefs(List<StringsubsGroupRef> groupRefs)
    {
        // Replaces every existing group-ref child with the given references.
        setComplexValueWrappedList("group-ref", groupRefs);
    }
}
