package com.oracle.cie.gdr.services;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Ordered search path of a metadata root (for example prod, look-aside dirs, then dev). A file found
 * in an earlier location hides the file of the same path in the later ones.
 */
public class FileLocatorService
{
  private static final Map<String, FileLocatorService> _services = new HashMap<String, FileLocatorService>();

  private final List<File> _locations = new ArrayList<File>();

  /**
   * @return the service of the given absolute root, created empty on first use.
   */
  public static synchronized FileLocatorService getFileLocatorService(String root)
  {
    FileLocatorService service = _services.get(root);
    if(service == null)
    {
      service = new FileLocatorService();
      _services.put(root, service);
    }
    return service;
  }

  public boolean isEmpty()
  {
    return _locations.isEmpty();
  }

  public void addLocation(File location)
  {
    _locations.add(location);
  }

  public void addLocations(File base, String[] subDirs)
  {
    for(String subDir : subDirs)
    {
      _locations.add(new File(base, subDir));
    }
  }

  public void setLocations(List<File> locations)
  {
    _locations.clear();
    _locations.addAll(locations);
  }

  /**
   * @return the file name under path in the first location that has it.
   * @throws FileNotFoundException when no location has it.
   */
  public File getFile(String path, String name) throws FileNotFoundException
  {
    for(File location : _locations)
    {
      File file = new File(new File(location, path), name);
      if(file.exists())
      {
        return file;
      }
    }
    throw new FileNotFoundException("Unable to locate " + new File(path, name) + " in " + _locations);
  }

  /**
   * @return the entries of the directory path in all locations, by name, each name from the first
   * location that has it.
   */
  public Collection<File> getFilesUnderPath(String path)
  {
    Map<String, File> files = new LinkedHashMap<String, File>();
    for(File location : _locations)
    {
      File[] entries = new File(location, path).listFiles();
      if(entries != null)
      {
        Arrays.sort(entries);
        for(File entry : entries)
        {
          files.putIfAbsent(entry.getName(), entry);
        }
      }
    }
    return files.values();
  }
}
