package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;

import java.util.Objects;

/**
 * A selection that may instead name the id of the entries it selects (refid).
 */
public class SelectionRefId extends Selection
{
    public SelectionRefId(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getRefId()
    {
        return getStringAttribute("refid");
    }

    public void setRefId(String refId)
    {
        setAttribute("refid", refId);
    }

    /**
     * Files are matched unless match-files is "false".
     */
    public boolean isMatchFiles()
    {
        String matchFiles = getStringAttribute("match-files");
        return matchFiles == null || Boolean.parseBoolean(matchFiles);
    }

    /**
     * A refid matches the entry with that id only; otherwise the patterns are matched against the
     * value.
     */
    public boolean matches(String value, String id)
    {
        String refId = getRefId();
        if (!StringUtil.isNullOrEmpty(refId))
        {
            return refId.equals(id);
        }
        return matches(value);
    }

    /**
     * @return true when no name, wildcard, regex, pathmatcher or refid is given.
     */
    public boolean isEmpty()
    {
        return StringUtil.isNullOrEmpty(getName(), true) && StringUtil.isNullOrEmpty(getWildcard(), true)
            && StringUtil.isNullOrEmpty(getRegex(), true) && StringUtil.isNullOrEmpty(getPathMatcher(), true)
            && StringUtil.isNullOrEmpty(getRefId(), true);
    }

    @Override
    public boolean equals(Object o)
    {
        return super.equals(o) && Objects.equals(getRefId(), ((SelectionRefId) o).getRefId());
    }

    @Override
    public int hashCode()
    {
        return super.hashCode();
    }
}
