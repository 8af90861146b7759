package com.oracle.cie.gdr.dao.pai;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;

import java.io.File;
import java.util.List;

/**
 * Root of the patch attachment info: the patches attached to a shiphome. The directory holding
 * the patch archives is held only on this object.
 */
public class PatchAttachmentInfo extends AbstractDataHandlerWrapper
{
    private File _patchesLoc;

    public PatchAttachmentInfo(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public PatchAttachmentInfo()
    {
        this(PatchAttachmentInfoHelper.getInstance().create(PatchAttachmentInfoHelper.PATCH_ATTACHMENT_INFO));
    }

    public List<PatchInfo> getPatchInfos()
    {
        return getComplexValueWrappedList("patch", PatchInfo.class);
    }

    public void setPatchInfos(List<PatchInfo> patchInfos)
    {
        setComplexValueWrappedList("patch", patchInfos);
    }

    public File getPatchesLoc()
    {
        return _patchesLoc;
    }

    public void setPatchesLoc(File patchesLoc)
    {
        _patchesLoc = patchesLoc;
    }
}
