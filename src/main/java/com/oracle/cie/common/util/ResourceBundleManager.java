package com.oracle.cie.common.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.logging.Logger;

/**
 * Registry of resource bundles by key. A key may hold several bundles, which are searched in the
 * order they were registered. The common library's own bundle is registered as "comdev".
 */
public class ResourceBundleManager
{
    private static final Logger _logger = Logger.getLogger(ResourceBundleManager.class.getName());

    private static final Map<String, List<String>> _bundles = new HashMap<String, List<String>>();
    private static final Map<String, String> _prefixes = new HashMap<String, String>();

    static
    {
        manageBundle("comdev", "com/oracle/cie/common/comdev/comdev");
    }

    private ResourceBundleManager()
    {
    }

    /**
     * Adds a bundle to a key.
     * @param bundlePath the base name, with "/" or "." separators, e.g. "resources/x/messages".
     */
    public static synchronized void manageBundle(String key, String bundlePath)
    {
        List<String> paths = _bundles.computeIfAbsent(key, k -> new ArrayList<String>());
        String baseName = bundlePath.replace('/', '.');
        if (!paths.contains(baseName))
        {
            paths.add(baseName);
        }
    }

    /**
     * Sets the message id prefix of the messages under a key, e.g. "OPATCHAUTO".
     */
    public static synchronized void setPrefix(String key, String prefix)
    {
        _prefixes.put(key, prefix);
    }

    /**
     * @return the message id prefix of a key, or null if none was set.
     */
    public static synchronized String getPrefix(String key)
    {
        return _prefixes.get(key);
    }

    /**
     * @return the message of the first bundle under the key that holds it, or null if none does.
     */
    public static String getString(String key, String messageKey)
    {
        List<String> paths;
        synchronized (ResourceBundleManager.class)
        {
            paths = _bundles.containsKey(key) ? new ArrayList<String>(_bundles.get(key)) : new ArrayList<String>();
        }
        for (String baseName : paths)
        {
            try
            {
                ResourceBundle bundle = ResourceBundle.getBundle(baseName);
                if (bundle.containsKey(messageKey))
                {
                    return bundle.getString(messageKey);
                }
            }
            catch (MissingResourceException e)
            {
                _logger.fine("Resource bundle " + baseName + " not found");
            }
        }
        return null;
    }
}
