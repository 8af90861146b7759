package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * State of one library regeneration run over a home after a patch changed some of its files: the
 * modified files, the feature sets and components the patch changed, and the libraries found to
 * need regeneration. Outside a query, a library is copied to
 * &lt;home&gt;/inventory/library-backup/&lt;patch id&gt;/ before it is regenerated, so that
 * rollBackLibraries can put it back.
 */
public class LibraryRegenerationHelper
{
  private static final Logger _log = Logger.getLogger(LibraryRegenerationHelper.class.getName());

  public static final String BACKUP_DIR = "inventory" + File.separator + "library-backup";

  private static LibraryRegenerationHelper _instance = null;

  private final Map<File, Set<String>> _modifiedFiles;
  private final boolean _query;
  private final File _oracleHome;
  private final String _patchId;
  private final String _libraryType;
  private boolean _active;
  private final Set<File> _librariesToRegenerate = new LinkedHashSet<File>();
  private final Set<FeatureSet> _modifiedFeatureSets = new LinkedHashSet<FeatureSet>();
  private final Set<Component> _modifiedComponents = new LinkedHashSet<Component>();
  private boolean _rollBackFailed;

  private LibraryRegenerationHelper(Map<File, Set<String>> modifiedFiles, boolean query, File oracleHome, String patchId,
                                    String libraryType)
  {
    _modifiedFiles = modifiedFiles != null ? modifiedFiles : new LinkedHashMap<File, Set<String>>();
    _query = query;
    _oracleHome = oracleHome;
    _patchId = patchId;
    _libraryType = libraryType;
  }

  /**
   * Starts a run.
   *
   * @param query true to only find the libraries to regenerate.
   * @param libraryType the only library type to regenerate; null or empty for all.
   */
  public static void setUp(Map<File, Set<String>> modifiedFiles, boolean query, File oracleHome, String patchId, String libraryType)
  {
    _instance = new LibraryRegenerationHelper(modifiedFiles, query, oracleHome, patchId, libraryType);
    _instance._active = true;
  }

  /**
   * @return the current run; when none was set up, one under which every library is written.
   */
  public static LibraryRegenerationHelper getInstance()
  {
    if(_instance == null)
    {
      _instance = new LibraryRegenerationHelper(null, false, null, null, null);
    }
    return _instance;
  }

  public Set<File> getLibrariesToRegenerate()
  {
    return _librariesToRegenerate;
  }

  public void addModifiedFeatureSets(Map<String, Set<FeatureSet>> modifiedFeatureSets)
  {
    for(Set<FeatureSet> featureSets : modifiedFeatureSets.values())
    {
      _modifiedFeatureSets.addAll(featureSets);
    }
  }

  public void addModifiedComponents(Map<String, Set<Component>> modifiedComponents)
  {
    for(Set<Component> components : modifiedComponents.values())
    {
      _modifiedComponents.addAll(components);
    }
  }

  /**
   * Tells whether a library is to be written. Outside a run every library is. In a run, only a
   * library of the run's type that must be regenerated: it, one of its entries, or the feature
   * set or component that defines it was modified. Such a library is recorded; outside a query it
   * is backed up first, and written.
   *
   * @param owner the feature set or component that defines the library, null if not known.
   */
  public boolean regenerate(File library, String libraryType, Collection<File> entries, Object owner) throws IOException
  {
    if(!_active)
    {
      return true;
    }
    if(!StringUtil.isNullOrEmpty(_libraryType, true) && !_libraryType.equals(libraryType))
    {
      return false;
    }
    boolean modified = _modifiedFiles.containsKey(library) || _modifiedFeatureSets.contains(owner) || _modifiedComponents.contains(owner);
    for(File entry : entries)
    {
      modified |= _modifiedFiles.containsKey(entry);
    }
    if(!modified)
    {
      return false;
    }
    _librariesToRegenerate.add(library);
    if(_query)
    {
      return false;
    }
    if(!StringUtil.isNullOrEmpty(_patchId, true) && _oracleHome != null && library.isFile())
    {
      File backup = getBackupFile(_oracleHome, _patchId, library);
      if(!backup.exists())
      {
        FileCopy.copy(library, backup);
      }
    }
    return true;
  }

  /**
   * Puts back the libraries backed up for the patch and drops the backup once every one is put back.
   */
  public void rollBackLibraries(File oracleHome, String patchId)
  {
    File backupDir = new File(oracleHome, BACKUP_DIR + File.separator + patchId);
    _rollBackFailed = false;
    rollBack(backupDir, oracleHome);
    if(!_rollBackFailed)
    {
      Delete.delete(backupDir);
    }
  }

  private void rollBack(File backupDir, File dir)
  {
    File[] files = backupDir.listFiles();
    if(files != null)
    {
      for(File file : files)
      {
        File target = new File(dir, file.getName());
        if(file.isDirectory())
        {
          rollBack(file, target);
        }
        else
        {
          try
          {
            FileCopy.copy(file, target, true);
            _log.info("Rolled back library " + target);
          }
          catch(IOException e)
          {
            _rollBackFailed = true;
            _log.log(Level.WARNING, "Unable to roll back library " + target, e);
          }
        }
      }
    }
  }

  private static File getBackupFile(File oracleHome, String patchId, File library)
  {
    String home = oracleHome.getAbsolutePath();
    String path = library.getAbsolutePath();
    return new File(oracleHome, BACKUP_DIR + File.separator + patchId + File.separator
                    + (path.startsWith(home + File.separator) ? path.substring(home.length() + 1) : library.getName()));
  }
}
