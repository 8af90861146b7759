package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.IDataHandlerWrapper;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the helpers of the metadata documents that carry localized resources (distributions,
 * feature sets, components): the class loader they work with, the "name_version" file names and
 * the resource jar of each document, at &lt;path&gt;/resources/modules/&lt;name_version&gt;.jar
 * holding the bundle resources/&lt;name_version&gt;/&lt;base name&gt;[_locale].properties.
 */
public abstract class GdrHelper<T extends IDataHandlerWrapper> extends DaoHelper<T>
{
  private static final Logger _log = Logger.getLogger(GdrHelper.class.getName());

  public static final String RESOURCES_DIR = "resources";
  public static final String RESOURCE_MODULES_DIR = "modules";

  private ClassLoader _classLoader;

  protected GdrHelper(Class<T> wrapperClass, ClassLoader classLoader)
  {
    super(wrapperClass);
    _classLoader = classLoader;
  }

  /**
   * @return the class loader given at creation, else the default one.
   */
  @Override
  public ClassLoader getClassLoader()
  {
    return _classLoader != null ? _classLoader : super.getClassLoader();
  }

  /**
   * @return the name with its spaces replaced by underscores, "My Dist" gives "My_Dist".
   */
  public static String getFormattedName(String name)
  {
    return name.replaceAll(" ", "_");
  }

  /**
   * @return the formatted name and the version joined by an underscore, "My_Dist_1.0".
   */
  public static String getFormattedNameVersion(String name, String version)
  {
    return getFormattedName(name) + "_" + version;
  }

  /**
   * Attaches the resource bundle information of the holder, whose resource jar lies under the
   * given metadata root.
   */
  public void setResourcesBundleInfo(ResourceBundleInfoHolder rbiHolder, File metaDataRoot)
  {
    File resourceJar = new File(new File(metaDataRoot, getPath()), getResourceLocation(rbiHolder.getName(), rbiHolder.getVersion()));
    rbiHolder.setResourceBundleInfo(new ResourceBundleInfo(resourceJar, rbiHolder.getName(), rbiHolder.getVersion(), this));
  }

  /**
   * @return the resource location relative to the helper's path, "resources/modules/n_v.jar".
   */
  public String getResourceLocation(String name, String version)
  {
    return RESOURCES_DIR + "/" + RESOURCE_MODULES_DIR + "/" + getFormattedNameVersion(name, version) + ".jar";
  }

  /**
   * @return the resource jar of the holder found in the layers of the metadata root, null when
   * there is none.
   */
  public File getResourceBundleFile(ResourceBundleInfoHolder rbiHolder, File metaDataRoot)
  {
    try
    {
      return getFileLocatorService(metaDataRoot).getFile(getPath(), getResourceLocation(rbiHolder.getName(), rbiHolder.getVersion()));
    }
    catch(FileNotFoundException e)
    {
      _log.log(Level.FINEST, e.getMessage(), e);
      return null;
    }
  }

  public String getDefaultResourceBundleBaseName()
  {
    return getRootElement();
  }

  /**
   * @return the bundle base name inside the resource location, "resources/n_v/&lt;default base name&gt;".
   */
  public String getResourceBundleBaseName(String name, String version)
  {
    return RESOURCES_DIR + "/" + getFormattedNameVersion(name, version) + "/" + getDefaultResourceBundleBaseName();
  }
}
