package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The files a component installs under the home of one symbol, for the platforms and locales
 * listed (none listed: generic).
 */
public class FileMap extends FileGroup
{
    public FileMap(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FileMap()
    {
        this(ComponentHelper.getInstance().create("file-map"));
    }

    public String getSymbol()
    {
        return getStringAttribute("symbol");
    }

    public void setSymbol(String symbol)
    {
        setAttribute("symbol", symbol);
    }

    /**
     * True once the entries were expanded from the sources; saved with the definition.
     */
    public boolean isExpanded()
    {
        return getBooleanAttribute("expanded");
    }

    public void setExpanded(boolean expanded)
    {
        setAttribute("expanded", expanded);
    }

    public boolean isCompacted()
    {
        return getBooleanAttribute("compacted");
    }

    public void setCompacted(boolean compacted)
    {
        setAttribute("compacted", compacted);
    }

    public boolean hasDuplicates()
    {
        return getBooleanAttribute("duplicates");
    }

    public boolean isBootstrap()
    {
        return getBooleanAttribute("bootstrap");
    }

    public void setBootstrap(boolean bootstrap)
    {
        setAttribute("bootstrap", bootstrap);
    }

    public boolean hasPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }

    /**
     * @return the id of the patch that delivers this file map, null if it is not a patch.
     */
    public String getPatch()
    {
        return getStringAttribute("patch");
    }

    public void setPatch(String patch)
    {
        setAttribute("patch", patch);
    }

    public boolean isPatch()
    {
        return !StringUtil.isNullOrEmpty(getPatch(), true);
    }

    /**
     * Removes all directory, file and repository entries.
     */
    public void clear()
    {
        for (String name : new String[] { "directory", "file", "repo-file-set", "repo-file", "repo-directory" })
        {
            getDataHandler().setComplexValue(name, null);
        }
    }

    public Set<String> getPlatforms()
    {
        return getNames("platform");
    }

    /**
     * @param normalize gives the names trimmed and in lower case, the form the platform catalogue
     * uses.
     * @param validate requires every name to be a known platform or platform group.
     * @throws GdrException if validate is set and a name is unknown.
     */
    public Set<String> getPlatforms(boolean normalize, boolean validate) throws GdrException
    {
        Set<String> platforms = new LinkedHashSet<String>();
        for (String platform : getPlatforms())
        {
            if (validate && !PlatformInfoHelper.getInstance().isSupportedPlatformOrGroup(platform))
            {
                throw new GdrException("Unsupported platform \"" + platform + "\" in file-map " + getSymbol());
            }
            platforms.add(normalize ? platform.trim().toLowerCase(Locale.ENGLISH) : platform);
        }
        return platforms;
    }

    public void setPlatforms(Set<String> platforms)
    {
        setNames("platform", platforms);
    }

    public Set<String> getLocales()
    {
        return getNames("locale");
    }

    public void setLocales(Set<String> locales)
    {
        setNames("locale", locales);
    }

    private Set<String> getNames(String element)
    {
        Set<String> names = new LinkedHashSet<String>();
        for (IDataHandler value : getDataHandler().getComplexValue(element))
        {
            Object name = value.getAttributeValue("name");
            if (name != null)
            {
                names.add(name.toString());
            }
        }
        return names;
    }

    private void setNames(String element, Set<String> names)
    {
        getDataHandler().setComplexValue(element, null);
        if (names != null)
        {
            for (String name : names)
            {
                getDataHandler().addComplexValue(element).setAttributeValue("name", name);
            }
        }
    }
}
