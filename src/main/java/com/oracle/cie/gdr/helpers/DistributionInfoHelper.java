package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.di.Patch;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.OraparamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper for distribution-info documents. Files are named from the distribution name and version
 * and found through the metadata root's FileLocatorService under distributions/info.
 */
public class DistributionInfoHelper extends DaoHelper<DistributionInfo>
{
  private static final Logger _log = Logger.getLogger(DistributionInfoHelper.class.getName()); 
  /**
   * The namespace for the distribution info dao
   */
  public final static String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/di";

  /**
   * root element for the distribution info dao
   */
  public final static String DISTRIBUTION_INFO = "distribution-info";

  public final static String INFO_DIR = "info";

  /**
   * Relative path for the {@link DistributionInfo} directory.
   */
  public final static String DISTRIBUTION_INFO_DIR = "distributions" + File.separator + INFO_DIR;

  public final static String SHIPHOME_ORACLEHOME_INFO = "ORACLEHOME_INFO";

  public final static String SHIPHOME_FILE = "shiphomeproperties.xml";

  public final static String ORAPARAMINI_FILE = "oraparam.ini";

  public final static String RESPONSE_DIR = "response";

  /**
   * Created eagerly when the class loads. The private constructor keeps this the only instance, so
   * its resource bundle cache is shared by every caller.
   */
  private final static DistributionInfoHelper _instance = new DistributionInfoHelper();

  public static DistributionInfoHelper getInstance()
  {
    return _instance;
  }

  private DistributionInfoHelper()
  {
    super(DistributionInfo.class);
  }

  /**
   * Retrieves a Distribution-info object with the information provided.
   *
   * @param metaDataRoot metadata home
   * @param distributionName Name of the distribution you wish to get.
   * @param distributionVersion Version of the distribution you wish to get.
   * @return Returns the distribution info object if it was found.
   * @throws OraparamException Thrown if the distribution info file could not be located or loaded.
   */
  public DistributionInfo getDistributionInfo(File metaDataRoot, String distributionName, String distributionVersion) throws OraparamException
  {
    File distributionInfoFile;
    try
    {
      distributionInfoFile = getDistributionInfoFile(metaDataRoot, distributionName, distributionVersion);
    }
    catch(FileNotFoundException e)
    {
      // Only the lookup failure is converted here; load, parse and validation failures come from
      // the single-file overload.
      String errMsj = "Unable to locate distribution-info file " + distributionName + " " + distributionVersion + " under" + metaDataRoot;
      _log.log(Level.FINE, errMsj, e);
      throw new OraparamException(errMsj, e);
    }
    return getDistributionInfo(distributionInfoFile);
  }

  /**
   * Retrieve the DistributionInfo for a specific file.
   *
   * @param distributionInfoFile
   * @return Returns the loaded DistributionInfo object for the file provided.
   * @throws OraparamException
   */
  public DistributionInfo getDistributionInfo(File distributionInfoFile) throws OraparamException
  {
    return getDistributionInfo(distributionInfoFile, true);
  }

  /**
   * Retrieve the DistributionInfo for a specific file.
   *
   * @param distributionInfoFile
   * @param validateFileName
   * @return Returns the loaded DistributionInfo object for the file provided.
   * @throws OraparamException
   */
  public DistributionInfo getDistributionInfo(File distributionInfoFile, boolean validateFileName) throws OraparamException
  {
    if(distributionInfoFile == null)
    {
      throw new OraparamException("The distribution info file specified was null.");
    }
    try
    {
      // The stored file location is the path given, not one resolved through the locator.
      DistributionInfo distributionInfo = getRootWrapper(distributionInfoFile);
      distributionInfo.setDistributionInfoFileLocation(distributionInfoFile);
      if(validateFileName)
      {
        // Rejects files renamed away from the name derived from their content, e.g. content name
        // "My Dist" with version "1.0" must sit in "My_Dist_1.0.xml".
        if(!distributionInfoFile.getName().equals(getDistributionInfoFileName(distributionInfo)))
        {
          OraparamException ex = new OraparamException("The internal distribution info name and version is incorrect.  File name should be: " + getDistributionInfoFileName(distributionInfo) + " File name is: " + distributionInfoFile.getName());
          _log.throwing(DistributionInfoHelper.class.getName(), "getDistributionInfo", ex);
          throw ex;
        }
      }
      validateDistributionInfo(distributionInfo);
      return distributionInfo;
    }
    catch (FileNotFoundException e)
    {
      String errMsj = "Unable to locate distribution-info file " + distributionInfoFile;
      _log.log(Level.SEVERE, errMsj);
      throw new OraparamException(errMsj + ". " + e.getMessage(), e);
    }
    catch (IOException e)
    {
      String errMsj = "Unable read distribution-info file " + distributionInfoFile;
      _log.log(Level.SEVERE, errMsj);
      throw new OraparamException(errMsj + ". " + e.getMessage(), e);
    }
    catch (DataHandlerException e)
    {
      String errMsj = "Unable to parse distribution-info file " + distributionInfoFile;
      _log.log(Level.SEVERE, errMsj);
      throw new OraparamException(errMsj + ". " + e.getMessage(), e);
    }
    catch(OraparamException e)
    {
      String errMsj = "Unable to validate distribution-info file " + distributionInfoFile;
      _log.log(Level.SEVERE, errMsj, e);
      throw new OraparamException(errMsj + ". " + e.getMessage(), e);
    }
  }

  /**
   * Validates the provided distribution info object.
   * This would include any validation needed by oraparam to ensure it operates properly.
   *
   * @param distributionInfo
   * @throws OraparamException
   */
  private void validateDistributionInfo(DistributionInfo distributionInfo) throws OraparamException
  {
    distributionInfo.validate();
  }

  /**
   * Method to generate the expected file name for a {@link DistributionInfo} based on the name and version.
   *
   * @param distributionInfo Distribution info to generate the file name for.
   * @return Returns the file name in the metadata to use for the {@link DistributionInfo}.
   */
  public String getDistributionInfoFileName(DistributionInfo distributionInfo)
  {
    return getDistributionInfoFileName(distributionInfo.getName(), distributionInfo.getVersion());
  }

  /**
   * Method to generate the expected file name for a {@link DistributionInfo} based on the name and version.
   *
   * @param name Distribution info name used to generate the file name for.
   * @param version Distribution info version used to generate the file name for.
   * @return Returns the file name in the metadata to use for the {@link DistributionInfo}.
   */
  public String getDistributionInfoFileName(String name, String version)
  {
    // Only plain spaces are replaced, by underscores; the version is used as given. "My Dist",
    // "1.0" gives "My_Dist_1.0.xml". A null name throws NullPointerException.
    return name.replaceAll(" ", "_") + "_" + version + ".xml";
  }

  /**
   * @see com.oracle.cie.gdr.helpers.DaoHelper#getNamespace()
   */
  public String getNamespace()
  {
    return NAMESPACE;
  }

  /**
   * @see com.oracle.cie.gdr.helpers.DaoHelper#getRootElement()
   */
  public String getRootElement()
  {
    return DISTRIBUTION_INFO;
  }

  /**
   * @see com.oracle.cie.gdr.helpers.DaoHelper#getPath()
   */
  public String getPath()
  {
    return DISTRIBUTION_INFO_DIR;
  }

  /**
   * Retrieves the distribution info file that would be used to describe the specific
   * name and version.
   *
   * @param metaDataHome The metadata container home, meaning the root reference for the metadata
   * @param name The name describing the distribution
   * @param version The version of the distribution.
   * @return Returns the distribution info file for the given name and version.
   * @throws FileNotFoundException Thrown if the distribution info file was not found.
   */
  public File getDistributionInfoFile(File metaDataHome, String name, String version) throws FileNotFoundException
  {
    return getFileLocatorService(metaDataHome).getFile(getPath(), getDistributionInfoFileName(name, version));
  }

  /**
   * Retrieves all the distributionInfo files in the metaDataHome directory
   *
   * @return Returns the list of all the distributionInfo files under the meta data directory,
   *         empty if no files were found.
   */
  public List<File> getDistributionInfoFiles(File metaDataHome)
  {
    List<File> files = new ArrayList<File>();
    // A null or non-directory home gives an empty list rather than an error.
    if((metaDataHome != null) && (metaDataHome.isDirectory()))
    {
      files.addAll(getFileLocatorService(metaDataHome).getFilesUnderPath(getPath()));
      Iterator<File> iterator = files.iterator();
      while(iterator.hasNext())
      {
        File file = iterator.next();
        // Keeps only regular files whose names end in ".xml", compared case-sensitively;
        // directories and other files are dropped.
        if(file.isFile() && file.getName().endsWith(".xml"))
        {
          continue;
        }
        iterator.remove();
      }
    }
    return files;
  }

  /**
   * Retrieves the patches from a distribution info object for the expected platforms and if we are looking for only auto update patches.
   *
   * @param platforms Supported platforms to retrieve patches for.
   * @param autoUpdateOnly True if we only want to retrieve patches that can be auto updated.
   * @return Returns the list of patches from the distribution info matching the given criteria.
   * @throws GdrException Thrown if the distribution info passed in is null.
   */
  public List<Patch> getPatchesFromDistributionInfo(DistributionInfo distributionInfo, Set<Integer> platforms, boolean autoUpdateOnly) throws GdrException
  {
    if(distributionInfo == null)
    {
      throw new GdrException("The distribution info provided was null.");
    }
    List<Patch> patchList = new ArrayList<Patch>();
    List<Patch> patches = distributionInfo.getPatches();
    if(patches != null)
    {
      for(Patch patch : patches)
      {
        boolean autoUpdate = patch.isAutoUpdate();
        // Skip if we have non auto updatable versions and we want just auto updates or
        //         we have the auto updatable version we do not want auto updates
        if ((!autoUpdate && autoUpdateOnly) || (autoUpdate && !autoUpdateOnly))
        {
          continue;
        }
        // Include the patch if no platform filter is given, its platform id is 2000, or its platform is supported.
        if ((platforms == null) || (patch.getOuiPlatform() == 2000) ||
            (platforms.contains(patch.getOuiPlatform())))
        {
          patchList.add(patch);
        }
      }
    }
    return patchList;
  }

  /**
   * Saves the given <code>DistributionInfo</code> to the provided <code>directory</code>.
   *
   * @param distributionInfo The distribution info to save.
   * @param directory The directory to save the distribution info in.
   * @throws com.oracle.cie.common.dao.DataHandlerException
   * @throws java.io.IOException
   * @throws GdrException Thrown if distributionInfo or directory are null, directory does not exists
   * or is not a directory.
   */
  public void saveDistributionInfo(DistributionInfo distributionInfo, File directory) throws DataHandlerException, IOException, GdrException
  {
    if(distributionInfo == null)
    {
      GdrException ex = new GdrException("The distribution specified was null.");
      _log.throwing(DistributionInfoHelper.class.getName(), "saveDistributionInfo", ex);
      throw ex;
    }
    if(directory == null)
    {
      GdrException ex = new GdrException("The directory specified was null.");
      _log.throwing(DistributionInfoHelper.class.getName(), "saveDistributionInfo", ex);
      throw ex;
    }
    // An existing path is not recreated; the isDirectory check below still rejects an existing
    // plain file.
    if(!directory.exists() && !directory.mkdirs())
    {
      GdrException ex = new GdrException("The directory specified did not exist and could not be created: " + directory);
      _log.throwing(DistributionInfoHelper.class.getName(), "saveDistributionInfo", ex);
      throw ex;
    }
    if(!directory.isDirectory())
    {
      GdrException ex = new GdrException("The directory specified was not a directory: " + directory);
      _log.throwing(DistributionInfoHelper.class.getName(), "saveDistributionInfo", ex);
      throw ex;
    }
    // Saved under the name getDistributionInfoFileName gives, so reloading it with file-name
    // validation passes as long as name and version are unchanged.
    save(distributionInfo, new File(directory, getDistributionInfoFileName(distributionInfo)));
  }
}
