package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;

import java.io.InputStream;
import java.util.HashMap;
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
   * Ids by platform or group name in lower case.
   */
  private Map<String, Integer> _ids;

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
    return name != null && getIds().containsKey(name.trim().toLowerCase(Locale.ENGLISH));
  }

  private synchronized Map<String, Integer> getIds()
  {
    if(_ids == null)
    {
      Map<String, Integer> ids = new HashMap<String, Integer>();
      try(InputStream stream = PlatformInfoHelper.class.getResourceAsStream(PLATFORM_INFO_RESOURCE))
      {
        ClassLoader loader = PlatformInfoHelper.class.getClassLoader();
        IDataHandler info = DataHandlerSpi.getDataHandlerProvider(loader).create(NAMESPACE, PLATFORM_INFO, stream, loader);
        for(String element : new String[] { "platform", "group" })
        {
          for(IDataHandler entry : info.getComplexValue(element))
          {
            ids.put(entry.getAttributeValue("name").toString().toLowerCase(Locale.ENGLISH), Integer.valueOf(entry.getAttributeValue("id").toString()));
          }
        }
      }
      catch(Exception e)
      {
        throw new IllegalStateException("Unable to load " + PLATFORM_INFO_RESOURCE, e);
      }
      _ids = ids;
    }
    return _ids;
  }
}
