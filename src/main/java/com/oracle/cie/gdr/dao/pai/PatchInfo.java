/*
 * Wraps one "patch" element of the patch attachment info, reading and setting its id attribute and
 * listing or appending its "component" children as references. The no-argument constructor gets a
 * fresh "patch" element from the patch attachment info helper.
 */
package com.oracle.cie.gdr.dao.pai;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;

import java.util.List;

/**
 * An attached patch: its id and the components it applies to.
 */
public class PatchInfo extends AbstractDataHandlerWrapper
{
    public PatchInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public PatchInfo()
    {
        this(PatchAttachmentInfoHelper.getInstance().create("patch"));
    }

    public String getId()
    {
        return getStringAttribute("id");
    }

    public void setId(String id)
    {
        setAttribute("id", id);
    }

    public List<Reference> getComponents()
    {
        return getComplexValueWrappedList("component", Reference.class);
    }

    public void addComponent(Reference component)
    {
        // Adds a new component element and copies only the name and version of the given reference
        // into it; the given reference itself is not attached to this patch.
        Reference ref = new Reference(getDataHandler().addComplexValue("component"));
        ref.setName(component.getName());
        ref.setVersion(component.getVersion());
    }
}
