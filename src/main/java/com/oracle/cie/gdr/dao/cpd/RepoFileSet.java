package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * Repository files installed together in dest-dir, each named by fileNameMapping unless it has its
 * own dest, and taking the set's group, type, mode and id when it has none.
 */
public class RepoFileSet extends AbstractDataHandlerWrapper
{
    public RepoFileSet(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<RepoFile> getRepoFiles()
    {
        return getComplexValueWrappedList("repo-file", RepoFile.class);
    }

    public String getDestDir()
    {
        return getStringAttribute("dest-dir");
    }

    public String getFileNameMapping()
    {
        return getStringAttribute("fileNameMapping");
    }

    public String getGroup()
    {
        return getStringAttribute("group");
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public String getMode()
    {
        return getStringAttribute("mode");
    }

    public String getId()
    {
        return getStringAttribute("id");
    }

    public List<FileModifier> getModifiers()
    {
        return getComplexValueWrappedList("modifier", FileModifier.class);
    }

    public List<Permission> getPermissions()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("file-perms"), "permission", Permission.class);
    }
}
