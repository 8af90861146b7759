package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;

/**
 * The mode given to the files and directories selected, or their source's mode (source-perms).
 */
public class Permission extends SelectionRefId
{
    public Permission(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getMode()
    {
        return getStringAttribute("mode");
    }

    public void setMode(String mode)
    {
        setAttribute("mode", mode);
    }

    public boolean isSourcePerms()
    {
        return getBooleanAttribute("source-perms");
    }
}
