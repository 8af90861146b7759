package com.oracle.cie.gdr.services;

import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Gives the Maven group id of a component, and the legal information of a group id, from the
 * properties resources /resources/component-group-ids.properties (component name prefix = group
 * id, the longest prefix wins; the empty prefix matches all) and /resources/legalese-information.properties
 * (&lt;group id&gt;.description, .url, .inception-year).
 */
public class ComponentGroupIdService
{
    public static final String GROUP_IDS_RESOURCE = "/resources/component-group-ids.properties";
    public static final String LEGALESE_RESOURCE = "/resources/legalese-information.properties";
    private static final String[] LEGALESE_KEYS = { "description", "url", "inception-year" };

    private static final ComponentGroupIdService _instance = new ComponentGroupIdService();

    private Properties _groupIds;
    private Properties _legalese;

    private ComponentGroupIdService()
    {
    }

    public static ComponentGroupIdService getInstance()
    {
        return _instance;
    }

    /**
     * @return the group id mapped to the longest prefix of the component name.
     * @throws GdrException if no prefix of the name is mapped.
     */
    public String getGroupId(String componentName) throws GdrException
    {
        Properties groupIds;
        try
        {
            groupIds = getGroupIds();
        }
        catch (IOException e)
        {
            throw new GdrException("Unable to load " + GROUP_IDS_RESOURCE, e);
        }
        String groupId = null;
        int length = -1;
        for (String prefix : groupIds.stringPropertyNames())
        {
            if (componentName.startsWith(prefix) && prefix.length() > length)
            {
                groupId = groupIds.getProperty(prefix).trim();
                length = prefix.length();
            }
        }
        if (groupId == null)
        {
            throw new GdrException("No group id is defined for the component " + componentName);
        }
        return groupId;
    }

    /**
     * @return the description, url and inception-year of the group id.
     * @throws GdrException if the group id has none of them.
     * @throws IOException if the properties could not be read.
     */
    public Map<String, String> getLegaleseInformation(String groupId) throws GdrException, IOException
    {
        Properties legalese = getLegalese();
        Map<String, String> info = new HashMap<String, String>();
        for (String key : LEGALESE_KEYS)
        {
            String value = legalese.getProperty(groupId + "." + key);
            if (value != null)
            {
                info.put(key, value.trim());
            }
        }
        if (info.isEmpty())
        {
            throw new GdrException("No legal information is defined for the group id " + groupId);
        }
        return info;
    }

    private synchronized Properties getGroupIds() throws IOException
    {
        if (_groupIds == null)
        {
            _groupIds = load(GROUP_IDS_RESOURCE);
        }
        return _groupIds;
    }

    private synchronized Properties getLegalese() throws IOException
    {
        if (_legalese == null)
        {
            _legalese = load(LEGALESE_RESOURCE);
        }
        return _legalese;
    }

    private static Properties load(String resource) throws IOException
    {
        Properties properties = new Properties();
        try (InputStream in = ComponentGroupIdService.class.getResourceAsStream(resource))
        {
            if (in == null)
            {
                throw new IOException("Missing resource " + resource);
            }
            properties.load(in);
        }
        return properties;
    }
}
