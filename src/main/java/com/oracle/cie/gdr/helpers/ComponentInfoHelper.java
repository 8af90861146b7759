package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.dao.cpi.FileMapTarget;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.OraparamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * A helper designed to read and validate component-info files.
 */
public class ComponentInfoHelper extends DaoHelper<ComponentInfo>
{
  private static final Logger _log = 
    Logger.getLogger(ComponentInfoHelper.class.getName());

  public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/cpi";
  public static final String COMPONENT_INFO = "component-info";
  /**
   * The relative directory under the metadata home that getComponentInfoFile and
   * getComponentInfoFiles search.
   */
  public static final String COMPONENT_INFO_DIR = "components/info";

  /**
   * Eager singleton. The constructor is private, so getInstance is the only way to reach this
   * helper.
   */
  private static final ComponentInfoHelper _instance = new ComponentInfoHelper();

  public static ComponentInfoHelper getInstance()
  {
    return _instance;
  }

  private ComponentInfoHelper()
  {
    super(ComponentInfo.class);
  }

  @Override
  public String getNamespace()
  {
    return NAMESPACE;
  }

  @Override
  public String getRootElement()
  {
    return COMPONENT_INFO;
  }

  @Override
  public String getPath()
  {
    return COMPONENT_INFO_DIR;
  }

  /**
   * Return a component info file from the metaDataHome directory.
   * @param metaDataHome GDR Metadata home directory.
   * @param componentName component name whose info file is being searched for.
   * @param componentVersion component version whose info file is being searched for.
   * @return parsed ComponentInfo file.
   * @throws GdrException thrown if the file is not found or if an error occurs unmarshalling it.
   */
  public ComponentInfo getComponentInfo(File metaDataHome, String componentName, String componentVersion) throws GdrException
  {
    // Only a failed lookup is rewrapped here, adding the name, version and home for context. Read
    // and parse failures come from the inner call already wrapped.
    try
    {
      return getComponentInfo(getComponentInfoFile(metaDataHome, componentName, componentVersion));
    }
    catch(FileNotFoundException e)
    {
      throw new GdrException("Unable to locate component-info file for " + componentName + 
                             " " + componentVersion + " under " + metaDataHome, e);
    }
  }

  /**
   * Loads a file and returns it as a ComponentInfo wrapper.
   * @param componentInfoFile The component-info.xml file.
   * @return Parsed ComponentInfo wrapper.
   * @throws GdrException thrown if the file is not found, cannot be read or cannot be parsed.
   */  
  public ComponentInfo getComponentInfo(File componentInfoFile) throws GdrException
  {
    // The file-name check is on by default.
    return getComponentInfo(componentInfoFile, true);
  }
  
  /**
   * Loads a file and returns it as a ComponentInfo wrapper.
   * @param componentInfoFile The component-info.xml file.
   * @param validateFileName Should we validate the componentInfo name matches the file name
   * @return Parsed ComponentInfo wrapper.
   * @throws GdrException thrown if the file is not found, cannot be read or cannot be parsed.
   */  
  public ComponentInfo getComponentInfo(File componentInfoFile, boolean validateFileName) throws GdrException
  {
    if(componentInfoFile == null)
      throw new OraparamException("The component info file specified was null.");
    
    ComponentInfo componentInfo;
    // FileNotFoundException must be caught before IOException because it is a subclass. Reversing
    // the order would not compile.
    try
    {
      componentInfo = getRootWrapper(componentInfoFile);
    }
    catch(FileNotFoundException e)
    {
      throw new GdrException("Unable to locate component-info file " + componentInfoFile, e);
    }
    catch(IOException e) 
    {
      throw new GdrException("Unable read component-info file " + componentInfoFile, e);
    }
    catch(DataHandlerException e) 
    {
      throw new GdrException("Unable to parse component-info file " + componentInfoFile, e);
    } 
    
    // Runs only after a successful parse. An instance that fails validation is never returned.
    validateComponentInfo(componentInfo, componentInfoFile, validateFileName);
    return componentInfo;
  }
  
  
  /**
   * Ensures that the componentInfo matches the componentInfoFileName, matches one of the supported platforms (if it has any) and matches one of the supported locales (if it has any).
   * @param componentInfo The wrapper for the component info.
   * @param componentInfoFile The component info file.
   * @param validateFileName Should we validate the componentInfo name matches the file name
   * @throws GdrException thrown if either the file name and component info name do not match, the platform is not supported, or the locale is not supported.
   */
  public void validateComponentInfo(ComponentInfo componentInfo, File componentInfoFile, boolean validateFileName) throws GdrException
  {
    if(componentInfo == null)
      throw new GdrException("The component info was null.");
      
    // The file name must match getComponentInfoFileName exactly. For example, name "My Comp" with
    // version "1.0" must live in "My_Comp_1.0.xml". This check dereferences componentInfoFile, so
    // the file must be non-null when validateFileName is true.
    if(validateFileName && !componentInfoFile.getName().equals(getComponentInfoFileName(componentInfo)))
    {
      GdrException ex = new GdrException("The internal component info name and version is incorrect." + "  File name should be: " + getComponentInfoFileName(componentInfo)  + " File name is: " + componentInfoFile.getName());
      // Logger.throwing records the exception at FINER level before it is thrown.
      _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentInfo", ex);
      throw ex;
    }
    
    // First pass: every platform or group and every locale on every target must be supported. Both
    // sets are iterated without a null check, so each target must return non-null sets.
    List<FileMapTarget> targets = componentInfo.getFileMapTargets();
    boolean allEmpty = true;
    if(targets != null && !targets.isEmpty())
    {
      for(FileMapTarget target : targets)
      {
        Set<String> platforms = target.getPlatforms();
        for(String platform : platforms)
        {
          if(!PlatformInfoHelper.getInstance().isSupportedPlatformOrGroup(platform))
          {
             GdrException ex = new GdrException("Encountered unsupported platform or group value " + platform + " in component info " + componentInfoFile);
             _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentInfo", ex);
             throw ex;
          }
        }
        
        Set<String> locales = target.getLocales();
        for(String locale : locales)
        {
          if(!LocaleInfoHelper.getInstance().isSupportedLocale(locale))
          {
             GdrException ex = new GdrException("Encountered unsupported locale value " + locale + " in component info " + componentInfoFile);
             _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentInfo", ex);
             throw ex;
          }
        }
      }

      // Second pass: a single target naming any platform or locale is enough to clear allEmpty.
      for(FileMapTarget target : targets)
      {
        Set<String> platforms = target.getPlatforms();
        Set<String> locales = target.getLocales();
        if(!platforms.isEmpty() || !locales.isEmpty())
        {
          allEmpty = false;
          break;
        }
      }
    }
    
    // allEmpty stays true when there are no targets or every target has empty sets. That is
    // accepted only for generic components.
    if(allEmpty && !componentInfo.isGeneric()) 
    {
      GdrException ex = new GdrException("The component info was not generic and contained no target values: " + componentInfo);
      _log.throwing(ComponentInfoHelper.class.getName(), "validateComponentInfo", ex);
      throw ex;
    }
  }
  
  /**
   * Returns a standardized name for the component-info.xml file.
   * @param componentInfo The componentInfo wrapper.
   * @return component-info file name.
   */
  public String getComponentInfoFileName(ComponentInfo componentInfo)
  {
    return getComponentInfoFileName(componentInfo.getName(), componentInfo.getVersion());
  }

  /**
   * Returns a standardized name for the component-info.xml file.
   * @param name The component name used for the file name.
   * @param version The component version used for the file name.
   * @return component-info file name.
   */
  public String getComponentInfoFileName(String name, String version)
  {
    // Only spaces in the name are replaced, and the version is used verbatim. A null name throws
    // NullPointerException.
    return name.replaceAll(" ", "_") + "_" + version + ".xml";
  }

  /**
   * Attempts to locate the component info file for the specified name and version.
   * @param metadataHome GDR metadata home directory.
   * @param name The component name being searched for.
   * @param version The component version being searched for.
   * @return component-info file whose name and version match the input parameters.
   * @throws FileNotFoundException thrown if the file cannot be located.
   */
  public File getComponentInfoFile(File metadataHome, String name, String version) throws FileNotFoundException
  {
    // Throws FileNotFoundException when the locator finds no file with the standardized name under
    // the component-info directory.
    return getFileLocatorService(metadataHome).getFile(getPath(), getComponentInfoFileName(name, version));
  }  

  /**
   * Returns all XML files found in the components/info directory.
   * @param metaDataDir GDR metadata home directory.
   * @return List of component-info.xml files.
   */
  public List<File> getComponentInfoFiles(File metaDataDir)
  {
    // Never returns null. A null or non-directory argument yields an empty list.
    List<File> files = new ArrayList<File>();
    if(metaDataDir != null && metaDataDir.isDirectory())
    {
      files.addAll(getFileLocatorService(metaDataDir).getFilesUnderPath(getPath()));
      Iterator<File> it = files.iterator();
      while(it.hasNext())
      {
        File f = it.next();
        // Keeps only regular files whose names end in ".xml", matched case-sensitively. Removing
        // through the iterator avoids ConcurrentModificationException.
        if(!f.isFile() || !f.getName().endsWith(".xml")) it.remove();
      }
    }
    return files;
  }
}
