/*
 * Builds or wraps the root of a stringsubs definition, which holds the name and version
 * attributes, its components, its groups and its change pairs. Each setter replaces all children
 * of one element name.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.List;

/**
 * A stringsubs definition document (stringsubs-def), whose data handler binds to the
 * com.oracle.cie.common.xml.stringsubs model read by the stringsubs engine.
 */
public class StringsubsDefinition extends AbstractDataHandlerWrapper
{
    public StringsubsDefinition(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public StringsubsDefinition(String name, String version)
    {
        // The root is created in the stringsubs namespace, and name and version are stored as they
        // are passed in.
        this(ComponentHelper.getInstance().create(ComponentHelper.STRINGSUBS_NAMESPACE, "stringsubs-def"));
        setAttribute("name", name);
        setAttribute("version", version);
    }

    public void setComponents(List<StringsubsComponent> components)
    {
        setComplexValueWrappedList("component", components);
    }

    public void setGroups(List<StringsubsGroup> groups)
    {
        setComplexValueWrappedList("group", groups);
    }

    public void setChangePairs(IDataHandler[] changePairs)
    {
        // Change pairs are set as raw data handlers, for example the array returned by
        // Stringsubs.getChangePairs(), without wrapping them.
        getDataHandler().setComplexValue("change-pair", changePairs);
    }
}
