package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.helpers.GdrHelper;

import java.io.File;
import java.util.ResourceBundle;

/**
 * Where the resource bundle of a metadata item lives (a metadata directory or a resources jar) and
 * the helper that knows its base name.
 */
public class ResourceBundleInfo
{
    private final File _resourceLocation;
    private final String _name;
    private final String _version;
    private final GdrHelper<?> _helper;

    public ResourceBundleInfo(File resourceLocation, String name, String version, GdrHelper<?> helper)
    {
        _resourceLocation = resourceLocation;
        _name = name;
        _version = version;
        _helper = helper;
    }

    public File getResourceLocation()
    {
        return _resourceLocation;
    }

    public String getName()
    {
        return _name;
    }

    public String getVersion()
    {
        return _version;
    }

    /**
     * @return the bundle for the default locale, null if there is none.
     */
    public ResourceBundle getResourceBundle()
    {
        return _helper.loadResourceBundle(_helper.getResourceBundleBaseName(_name, _version), _resourceLocation);
    }

    /**
     * @return the string of the key in the bundle of info, else the default value.
     */
    public static String getLocalizedString(ResourceBundleInfo info, String key, String defaultValue)
    {
        if (info != null && !StringUtil.isNullOrEmpty(key, true))
        {
            ResourceBundle bundle = info.getResourceBundle();
            if (bundle != null && bundle.containsKey(key))
            {
                return bundle.getString(key);
            }
        }
        return defaultValue;
    }
}
