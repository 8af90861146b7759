package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The platforms a home is installed or packaged for, and whether the platform names of a file map
 * or file select them.
 */
public class PlatformService
{
    /**
     * The operating system families; their names are the names of the platform groups.
     */
    public enum OsFamily
    {
        windows,
        unix
    }

    private final Set<PlatformInfoHolder> _platforms = new LinkedHashSet<PlatformInfoHolder>();

    private PlatformService(Set<Integer> platforms)
    {
        if (platforms != null)
        {
            for (Integer id : platforms)
            {
                if (id != null)
                {
                    _platforms.addAll(PlatformInfoHelper.getInstance().getPlatformInfoHolders(id));
                }
            }
        }
        if (_platforms.isEmpty())
        {
            _platforms.add(getCurrentPlatform());
        }
    }

    /**
     * @return a service for the platform this process runs on.
     */
    public static PlatformService getPlatformService()
    {
        return new PlatformService(null);
    }

    /**
     * @param platforms the ids of platforms or groups; null or empty for the platform this process
     * runs on.
     */
    public static PlatformService getPlatformService(Set<Integer> platforms)
    {
        return new PlatformService(platforms);
    }

    /**
     * @return true if the family is null or empty, or if one of the platforms belongs to it.
     */
    public boolean hasOsFamily(String osFamily)
    {
        if (osFamily == null || osFamily.trim().isEmpty())
        {
            return true;
        }
        for (PlatformInfoHolder platform : _platforms)
        {
            if (platform.getGroup().equalsIgnoreCase(osFamily.trim()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * @param names platform or group names (or "p_" encoded id lists) of a file map.
     * @return true if none is given, one is the generic group, or one stands for a platform of
     * this service.
     */
    public boolean isSupported(Collection<String> names)
    {
        if (names == null || names.isEmpty())
        {
            return true;
        }
        for (String name : names)
        {
            Collection<Integer> ids = new LinkedHashSet<Integer>();
            if (name.startsWith("p_"))
            {
                ids.addAll(EncodingService.decode(name.substring(2)));
            }
            else if (PlatformInfoHelper.getInstance().getId(name) != null)
            {
                ids.add(PlatformInfoHelper.getInstance().getId(name));
            }
            for (Integer id : ids)
            {
                if (id == PlatformInfoHelper.GENERIC_ID)
                {
                    return true;
                }
                for (PlatformInfoHolder platform : PlatformInfoHelper.getInstance().getPlatformInfoHolders(id))
                {
                    if (_platforms.contains(platform))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return the catalogue entry of the platform this process runs on, by its "os.name".
     */
    private static PlatformInfoHolder getCurrentPlatform()
    {
        String os = System.getProperty("os.name").toLowerCase(Locale.ENGLISH);
        String arch = System.getProperty("os.arch").toLowerCase(Locale.ENGLISH);
        String name = os.startsWith("windows") ? "windows64"
            : os.startsWith("mac") ? "macosx"
            : os.startsWith("sunos") ? (arch.contains("sparc") ? "solaris64" : "solaris_x64")
            : os.startsWith("aix") ? "aix64"
            : os.startsWith("hp-ux") ? "hpux_ia64"
            : "linux64";
        return PlatformInfoHelper.getInstance().getPlatformInfoHolder(PlatformInfoHelper.getInstance().getId(name));
    }
}
