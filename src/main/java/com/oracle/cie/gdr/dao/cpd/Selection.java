/*
 * Describes which files a selection picks out, using four pattern kinds held as attributes of the
 * wrapped handler, along with flags for matching whole paths and directories. matches() tests a
 * single value against the first pattern that is set. equals() compares only the four patterns,
 * and hashCode() uses only the name, so two selections that differ just in their flags count as
 * equal.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;

import java.nio.file.FileSystems;
import java.nio.file.Paths;
import java.util.Objects;

/**
 * A pattern selecting files by exact name, wildcard, regular expression or path matcher (glob).
 */
public class Selection extends AbstractDataHandlerWrapper
{
    public Selection(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(String name)
    {
        setAttribute("name", name);
    }

    public String getWildcard()
    {
        return getStringAttribute("wildcard");
    }

    public void setWildcard(String wildcard)
    {
        setAttribute("wildcard", wildcard);
    }

    public String getRegex()
    {
        return getStringAttribute("regex");
    }

    public void setRegex(String regex)
    {
        setAttribute("regex", regex);
    }

    public String getPathMatcher()
    {
        return getStringAttribute("pathmatcher");
    }

    public void setPathMatcher(String pathMatcher)
    {
        setAttribute("pathmatcher", pathMatcher);
    }

    /**
     * True when the patterns are matched against the whole path instead of the file name.
     */
    public boolean isMatchPath()
    {
        return getBooleanAttribute("match-path");
    }

    public void setMatchPath(boolean matchPath)
    {
        setAttribute("match-path", matchPath);
    }

    public boolean isMatchDirs()
    {
        return getBooleanAttribute("match-dirs");
    }

    public void setMatchDirs(boolean matchDirs)
    {
        setAttribute("match-dirs", matchDirs);
    }

    /**
     * The first pattern defined, in the order name, wildcard ('*' any characters, '?' one), regex,
     * pathmatcher, decides; a selection without any pattern matches every value.
     */
    public boolean matches(String value)
    {
        // A null value never matches, even when the selection has no pattern at all.
        if (value == null)
        {
            return false;
        }
        String name = getName();
        // isNullOrEmpty is called here without the trim flag, so a whitespace-only name counts as
        // set and then matches only that exact whitespace.
        if (!StringUtil.isNullOrEmpty(name))
        {
            return name.equals(value);
        }
        String wildcard = getWildcard();
        if (!StringUtil.isNullOrEmpty(wildcard))
        {
            // Every literal run is quoted and each wildcard character is turned into regex:
            // "a*.jar" becomes \Qa\E.*\Q.jar\E, so "ab.jar" matches while "ab.jars" and "abXjar"
            // do not.
            return value.matches("\\Q" + wildcard.replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q") + "\\E");
        }
        String regex = getRegex();
        if (!StringUtil.isNullOrEmpty(regex))
        {
            // String.matches requires the regex to match the whole value, not just a part of it.
            return value.matches(regex);
        }
        String pathMatcher = getPathMatcher();
        if (!StringUtil.isNullOrEmpty(pathMatcher))
        {
            // The glob is evaluated with the default file system's rules, and Paths.get throws
            // InvalidPathException if the value is not a valid path there.
            return FileSystems.getDefault().getPathMatcher("glob:" + pathMatcher).matches(Paths.get(value));
        }
        return true;
    }

    @Override
    public boolean equals(Object o)
    {
        // Same class and same patterns; the matching flags are not compared.
        if (this == o) return true;
        // Comparing getClass() means a Selection is never equal to an instance of one of its
        // subclasses, such as SelectionRefId.
        if (o == null || getClass() != o.getClass()) return false;

        Selection that = (Selection) o;
        return Objects.equals(getName(), that.getName()) && Objects.equals(getWildcard(), that.getWildcard())
            && Objects.equals(getRegex(), that.getRegex()) && Objects.equals(getPathMatcher(), that.getPathMatcher());
    }

    @Override
    public int hashCode()
    {
        String name = getName();
        // Hashing only the name keeps hashCode consistent with equals, because equal selections
        // always share the same name.
        return name != null ? name.hashCode() : 0;
    }
}
