/*
 * Version reports the implementation version, vendor and vendor id from the manifest of the jar,
 * or classes directory, that Version was loaded from. If an attribute is missing or the manifest
 * cannot be read, it falls back to the DEFAULT_ constants. The manifest is read lazily and at most
 * once, guarded by _loaded. Only getVersion triggers the load, so getVendor and getVendorId return
 * the defaults unless getVersion has been called first.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.services.ClassLoaderService;
import com.oracle.cie.common.util.ManifestInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Version
{
  private static final Logger _log = Logger.getLogger(Version.class.getName());

  public static final String DEFAULT_VERSION = "1.1.0.0";
  public static final String DEFAULT_VENDOR = "Oracle Corp.";
  public static final String DEFAULT_VENDOR_ID = "Oracle";

  private static String _version;
  private static String _vendor;
  private static String _vendorId;

  // has the manifest attribute been attempted to be loaded?
  private static boolean _loaded = false;

  public static String getVersion()
  {
    loadManifestAttributes();
    // A null here means the manifest was not found, could not be read, or lacked the attribute.
    if(_version == null)
    {
      return DEFAULT_VERSION;
    }
    else
    {
      return _version;
    }
  }

  public static String getVendor()
  {
    if(_vendor == null)
    {
      return DEFAULT_VENDOR;
    }
    else
    {
      return _vendor;
    }
  }
  
  public static String getVendorId()
  {
    if(_vendorId == null)
    {
      return DEFAULT_VENDOR_ID;
    }
    else
    {
      return _vendorId;
    }
  }

  /**
   * Load the attributes from the object's JAR file's manifest.
   */
  private static void loadManifestAttributes()
  {
    if(!_loaded)
    {
      // The flag is set before the attempt, so a failed read is not retried and the defaults stay
      // in use.
      _loaded = true;
      try
      {
        File myLocation = ClassLoaderService.getInstance().locateClass(Version.class,
          Version.class.getClassLoader());
        // A jar location reads the attributes through ManifestInfo; any other location is treated
        // as a class file inside a classes directory.
        if(myLocation.getName().endsWith(".jar"))
        {
          JarFile jar = new JarFile(myLocation);
          _version = ManifestInfo.getAttributeValue(jar, Attributes.Name.IMPLEMENTATION_VERSION);
          _vendor = ManifestInfo.getAttributeValue(jar, Attributes.Name.IMPLEMENTATION_VENDOR);
          _vendorId = ManifestInfo.getAttributeValue(jar, Attributes.Name.IMPLEMENTATION_VENDOR_ID);
          jar.close();
        }
        else
        {
          // Strips the class's relative path from the end of the location. For
          // /ws/classes/com/oracle/cie/gdr/Version.class, the name com.oracle.cie.gdr.Version has
          // 26 characters, plus 6 gives 32, leaving /ws/classes/.
          String path = myLocation.getAbsolutePath();
          // we're running in a dev environment
          // assume we're in the context of /path/to/your/workspace/classes/com/oracle/cie/...
          myLocation = new File(path.substring(0, path.length() -
            (Version.class.getName().length() + 6))); // 6 is the length of ".class"
          // Looks for the manifest under META-INF of that classes root, and leaves all three
          // fields null if it is absent.
          myLocation = new File(myLocation, "META-INF/MANIFEST.MF");
          if(myLocation.exists())
          {
            FileInputStream fis = new FileInputStream(myLocation);
            Manifest manifest = new Manifest(fis);
            fis.close();
            Attributes attributes = manifest.getMainAttributes();
            _version = attributes.getValue(Attributes.Name.IMPLEMENTATION_VERSION);
            _vendor = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR);
            _vendorId = attributes.getValue(Attributes.Name.IMPLEMENTATION_VENDOR_ID);
          }
        }
      }
      catch(IOException e)
      {
        // don't throw the exception - we don't want to fail because the version could not be determined;
        // it will fall back to the default value
        _log.log(Level.FINEST, "Unable to load manifest attributes.", e);
      }
    }
  }
}
