package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The platforms and platform groups known to the metadata tools, from the resource
 * /resources/platform-info.xml.
 */
public class PlatformInfoHelper
{
  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pli";
  public static final String PLATFORM_INFO = "platform-info";
  public static final String PLATFORM_INFO_RESOURCE = "/resources/platform-info.xml";

  private static final PlatformInfoHelper _instance = new PlatformInfoHelper();

  /**
   * The id of the platform group that stands for all platforms.
   */
  public static final int GENERIC_ID = 2000;

  /**
   * Entries by platform or group name in lower case, in document order.
   */
  private Map<String, PlatformInfoHolder> _holders;

  public static PlatformInfoHelper getInstance()
  {
    return _instance;
  }

  private PlatformInfoHelper()
  {
  }

  /**
   * @return true if the name, in any case, is a known platform or platform group.
   */
  public boolean isSupportedPlatformOrGroup(String name)
  {
    return getId(name) != null;
  }

  /**
   * @return the id of the platform or group of that name, in any case; null if unknown.
   */
  public Integer getId(String name)
  {
    PlatformInfoHolder holder = name != null ? getHolders().get(name.trim().toLowerCase(Locale.ENGLISH)) : null;
    return holder != null ? holder.getId() : null;
  }

  /**
   * @return the entry of the platform or group with that id, null if unknown.
   */
  public PlatformInfoHolder getPlatformInfoHolder(int id)
  {
    for(PlatformInfoHolder holder : getHolders().values())
    {
      if(holder.getId() == id)
      {
        return holder;
      }
    }
    return null;
  }

  /**
   * @return the platforms an id stands for: the platform itself, the members of a group, or every
   * platform for the generic group; empty if the id is unknown.
   */
  public Collection<PlatformInfoHolder> getPlatformInfoHolders(int id)
  {
    Collection<PlatformInfoHolder> platforms = new ArrayList<PlatformInfoHolder>();
    PlatformInfoHolder entry = getPlatformInfoHolder(id);
    if(entry != null && !entry.isGroup())
    {
      platforms.add(entry);
    }
    else if(entry != null)
    {
      for(PlatformInfoHolder holder : getHolders().values())
      {
        if(!holder.isGroup() && (id == GENERIC_ID || holder.getGroup().equalsIgnoreCase(entry.getName())))
        {
          platforms.add(holder);
        }
      }
    }
    return platforms;
  }

  private synchronized Map<String, PlatformInfoHolder> getHolders()
  {
    if(_holders == null)
    {
      Map<String, PlatformInfoHolder> holders = new LinkedHashMap<String, PlatformInfoHolder>();
      try(InputStream stream = PlatformInfoHelper.class.getResourceAsStream(PLATFORM_INFO_RESOURCE))
      {
        ClassLoader loader = PlatformInfoHelper.class.getClassLoader();
        IDataHandler info = DataHandlerSpi.getDataHandlerProvider(loader).create(NAMESPACE, PLATFORM_INFO, stream, loader);
        for(String element : new String[] { "platform", "group" })
        {
          for(IDataHandler entry : info.getComplexValue(element))
          {
            String name = entry.getAttributeValue("name").toString();
            Object group = entry.getAttributeValue("group");
            holders.put(name.toLowerCase(Locale.ENGLISH), new PlatformInfoHolder(Integer.parseInt(entry.getAttributeValue("id").toString()),
                                                                              name, group != null ? group.toString() : null));
          }
        }
      }
      catch(Exception e)
      {
        throw new IllegalStateException("Unable to load " + PLATFORM_INFO_RESOURCE, e);
      }
      _holders = holders;
    }
    return _holders;
  }
}
