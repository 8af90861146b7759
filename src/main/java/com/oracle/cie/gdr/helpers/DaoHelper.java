package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.dao.IDataHandlerWrapper;
import com.oracle.cie.common.services.ClassLoaderService;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.services.FileLocatorService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is a generic helper oriented towards making it easier to work with templatized DAO (Data
 * Access Object). It contains common parsing and loading functions that simplify
 * working with a DAO. In general, DAO's should allow you to do the following:
 * <ol>
 * <li>Parse an XML file, String, InputStream, or File into a pure DAO object</li>
 * <li>Save a pure DAO object to an XML file, String buffer, outputs stream, or File</li>
 * <li>Validate a DAO object</li>
 * <li>Load a DAO (e.g. a Map of some XmlElement) from disk</li>
 * </ol>
 */
public abstract class DaoHelper<T extends IDataHandlerWrapper>
{
  /**
   * Shared by all instances and subclasses; used only for FINER tracing, warnings and the
   * throwing() records below.
   */
  private static final Logger _log = Logger.getLogger(DaoHelper.class.getName());

  /**
   * Class of the wrapper class to be created
   */
  private Class<T> _wrapperClass;

  /**
   * Key under which ClassLoaderService hands out and caches the class loader used for resource
   * bundles; clearResourceBundleCache releases the same key.
   */
  public static final String RESOURCE_CLASSLOADER_KEY = "DaoHelper.resource.class.loader";

  /**
   * Cache for the resource bundle properties, to avoid re-reading resource bundle properties
   */
  private Map<ResourceBundleCacheKey, ResourceBundle> _resourceBundleCache = new HashMap<ResourceBundleCacheKey, ResourceBundle>();

  public static final String PROD_DIR = "prod";
  public static final String DEV_DIR = "dev";
  public static final String LOOKASIDE_DIR = "look-aside";
  public static final String LOOKASIDE_HOME_PROPERTY = "LOOKASIDE_HOME";
  public static final String LOOKASIDE_DIRS_PROPERTY = "LOOKASIDE_DIRS";

  /**
   * The wrapper class must have a public constructor taking a single IDataHandler, because
   * getRootWrapper(IDataHandler) looks it up with getConstructor.
   */
  protected DaoHelper(Class<T> wrapperClass)
  {
    _wrapperClass = wrapperClass;
  }

  /**
   * Returns the XML namespace
   *
   * @return
   */
  public abstract String getNamespace();

  /**
   * Returns the root element for this DAO
   *
   * @return
   */
  public abstract String getRootElement();

  /**
   * Returns the base path where the DAO would be found
   *
   * @return
   */
  public abstract String getPath();

  public DataHandlerSpi getDataHandlerProvider()
  {
    // The provider is looked up again on every call, using the loader from getClassLoader(), so a
    // subclass overriding that method changes both the lookup and every create call.
    return DataHandlerSpi.getDataHandlerProvider(getClassLoader());
  }

  public ClassLoader getClassLoader()
  {
    // Always DaoHelper's own loader, not the subclass's, unless a subclass overrides this.
    return DaoHelper.class.getClassLoader();
  }

  /**
   * Parses a iDR DAO XML file using a <code>File</code>.
   *
   * @param file
   * @return
   * @throws IOException
   * @throws DataHandlerException
   */
  public IDataHandler parse(File file) throws IOException, DataHandlerException
  {
    // Logging runs before the null check; concatenating a null file just prints "null".
    if(_log.isLoggable(Level.FINER))
    {
      _log.finer("Parsing file " + file);
    }
    if(file == null)
    {
      // Missing files raise FileNotFoundException rather than a provider error, so callers can
      // catch that case on its own.
      throw new NullPointerException("The file specified was null.");
    }
    if(!file.exists())
    {
      throw new FileNotFoundException("The file specified did not exist " + file);
    }
    return getDataHandlerProvider().create(getNamespace(), getRootElement(), file, getClassLoader());
  }

  /**
   * Parses a iDR DAO XML files using an <code>InputStream</code>.
   *
   * @param is
   * @return
   * @throws IOException
   * @throws DataHandlerException
   */
  public IDataHandler parse(InputStream is) throws IOException, DataHandlerException
  {
    return getDataHandlerProvider().create(getNamespace(), getRootElement(), is, getClassLoader());
  }

  /**
   * Parses a iDR DAO XML files using a <code>String</code>.
   *
   * @param xmlString
   * @return
   * @throws DataHandlerException
   */
  public IDataHandler parse(String xmlString) throws DataHandlerException
  {
    return getDataHandlerProvider().create(getNamespace(), getRootElement(), xmlString, getClassLoader());
  }

  /**
   * Saves a <code>DAO</code> wrapper to the specified <code>File</code> location.
   *
   * @param wrapper
   * @param file
   * @throws DataHandlerException
   */
  public void save(T wrapper, File file) throws DataHandlerException
  {
    save(wrapper.getDataHandler(), file);
  }

  /**
   * Saves a <code>DAO</code> to the specified <code>File</code> location.
   *
   * @param dao
   * @param file
   * @throws DataHandlerException
   */
  public void save(IDataHandler dao, File file) throws DataHandlerException
  {
    dao.save(file);
  }

  /**
   * Saves a <code>DAO</code> wrapper to the specified stream location.
   *
   * @param wrapper
   * @param stream
   * @throws DataHandlerException
   */
  public void save(T wrapper, OutputStream stream) throws DataHandlerException
  {
    save(wrapper.getDataHandler(), stream);
  }

  /**
   * Saves a <code>DAO</code> to the specified stream location.
   *
   * @param dao
   * @param stream
   * @throws DataHandlerException
   */
  public void save(IDataHandler dao, OutputStream stream) throws DataHandlerException
  {
    dao.save(stream);
  }

  /**
   * Saves a <code>DAO</code> wrapper to the specified stream location.
   *
   * @param wrapper
   * @param str
   * @throws DataHandlerException
   */
  public void save(T wrapper, StringBuffer str) throws DataHandlerException
  {
    save(wrapper.getDataHandler(), str);
  }

  /**
   * Saves a <code>DAO</code> to the specified stream location.
   *
   * @param dao
   * @param str
   * @throws DataHandlerException
   */
  public void save(IDataHandler dao, StringBuffer str) throws DataHandlerException
  {
    dao.save(str);
  }

  /**
   * Saves a <code>DAO</code> wrapper to the specified stream location.
   *
   * @param wrapper
   * @param raf
   * @throws DataHandlerException
   */
  public void save(T wrapper, RandomAccessFile raf) throws DataHandlerException, IOException
  {
    save(wrapper.getDataHandler(), raf);
  }

  /**
   * Saves a <code>DAO</code> to the specified stream location.
   *
   * @param dao
   * @param raf
   * @throws DataHandlerException
   */
  public void save(IDataHandler dao, RandomAccessFile raf) throws DataHandlerException, IOException
  {
    // The whole document is serialized into memory before the file is touched, so a serialization
    // failure leaves the file unchanged.
    StringBuffer str = new StringBuffer();
    dao.save(str);
    // Written in the UTF-8 the document declares.
    byte[] bytes = str.toString().getBytes(StandardCharsets.UTF_8);
    raf.seek(0);
    raf.write(bytes);
    // Cuts the file at the written length so no content from an earlier, longer save remains after
    // it.
    raf.setLength(bytes.length);
  }

  /**
   * This creates an empty root DAO instance
   *
   * @return
   */
  public T getRootWrapper()
  {
    return getRootWrapper(getDataHandlerProvider().create(getNamespace(), getRootElement(), getClassLoader()));
  }

  /**
   * This loads and returns the root DAO from a <code>File</code>.
   *
   * @param file
   * @throws DataHandlerException
   * @throws IOException
   */
  public T getRootWrapper(File file) throws IOException, DataHandlerException
  {
    if(_log.isLoggable(Level.FINER))
    {
      _log.finer("Creating root wrapper from file " + file);
    }
    return getRootWrapper(parse(file));
  }

  /**
   * This loads and returns the root DAO using an <code>InputStream</code>.
   *
   * @param is
   * @return
   * @throws DataHandlerException
   * @throws IOException
   */
  public T getRootWrapper(InputStream is) throws IOException, DataHandlerException
  {
    return getRootWrapper(parse(is));
  }

  /**
   * This loads and returns the root DAO using an <code>xmlString</code>.
   *
   * @param xmlString
   * @return
   * @throws DataHandlerException
   */
  public T getRootWrapper(String xmlString) throws DataHandlerException
  {
    return getRootWrapper(parse(xmlString));
  }

  /**
   * This loads and returns the root DAO using a <code>RandomAccessFile</code>.
   *
   * @param raf
   * @return
   * @throws IOException
   * @throws DataHandlerException
   */
  public T getRootWrapper(RandomAccessFile raf) throws IOException, DataHandlerException
  {
    if(raf == null)
    {
      IOException exception = new IOException("RandomAccessFile provided was null.");
      _log.throwing(getClass().getName(), "getRootWrapper", exception);
      throw exception;
    }
    ByteArrayOutputStream inventoryXml = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    int bytesRead = -1;
    // Reading always starts at offset 0 whatever the current file pointer, and leaves the pointer
    // at end of file.
    raf.seek(0);
    while((bytesRead = raf.read(buffer)) != -1)
    {
      inventoryXml.write(buffer, 0, bytesRead);
    }
    // Decoded once, so a character split across two reads stays whole.
    return getRootWrapper(parse(inventoryXml.toString(StandardCharsets.UTF_8)));
  }

  /**
   * This loads and returns the root DAO using an <code>IDataHandler</code>.
   *
   * @param dom
   * @return
   */
  public T getRootWrapper(IDataHandler dom)
  {
    try
    {
      // Needs a public constructor whose only parameter type is exactly IDataHandler.
      Constructor<T> ctor = _wrapperClass.getConstructor(IDataHandler.class);
      return ctor.newInstance(dom);
    }
    catch(Exception e)
    {
      // Any reflection or constructor failure is logged and swallowed; callers of every
      // getRootWrapper overload must handle a null result.
      _log.log(Level.WARNING, "Error creating wrapper class: " + _wrapperClass.getName(), e);
    }
    return null;
  }

  /**
   * Returns the <code>Class</code> used to create the root wrapper.
   *
   * @return
   */
  public Class<T> getRootWrapperClass()
  {
    return _wrapperClass;
  }

  /**
   * This validates the wrapper.
   *
   *
   * @param wrapper The wrapper to validate.
   * @throws DataHandlerException This exception will be thrown if the wrapper is null, the DAO is null,
   * or if validation of the wrapper fails.
   */
  public void validate(T wrapper) throws DataHandlerException
  {
    // Checks run in order: null wrapper, then null data handler, then a false result from
    // validate(); each raises DataHandlerException.
    if(wrapper != null)
    {
      IDataHandler dao = wrapper.getDataHandler();
      if(dao != null)
      {
        if(!dao.validate())
        {
          DataHandlerException exception = new DataHandlerException("Validation failed for " + wrapper);
          _log.throwing(getClass().getName(), "validate", exception);
          throw exception;
        }
      }
      else
      {
        DataHandlerException exception = new DataHandlerException("The wrapper specified for validation contained a null data handler.");
        _log.throwing(getClass().getName(), "validate", exception);
        throw exception;
      }
    }
    else
    {
      DataHandlerException exception = new DataHandlerException("The wrapper specified for validation was null.");
      _log.throwing(getClass().getName(), "validate", exception);
      throw exception;
    }
  }

  /**
   * This creates a new data handler using the default namespace defined for this class.
   *
   * @param elementName The element name for the data handler.
   * @return Returns the new data handler.
   */
  public IDataHandler create(String elementName)
  {
    return create(getNamespace(), elementName);
  }

  /**
   * This creates a new data handler.
   *
   * @param namespace
   * @param elementName The element name for the data handler.
   * @return Returns the new data handler.
   */
  public IDataHandler create(String namespace, String elementName)
  {
    return getDataHandlerProvider().create(namespace, elementName, getClassLoader());
  }

  /**
   * This loads a <code>ResourceBundle</code> from a resource bundle name, like 'shiphome'.
   *
   * @param baseName The base name of the resource bundle to load, like 'shiphome'.
   * @return Returns the <code>ResourceBundle</code> for the given baseName.
   */
  public ResourceBundle loadResourceBundle(String baseName)
  {
    return loadResourceBundle(baseName, null, null);
  }

  /**
   * This loads a <code>ResourceBundle</code> from a resource bundle name, like 'shiphome'.
   *
   * @param baseName The base name of the resource bundle to load, like 'shiphome'.
   * @param locale Indicates a specific locale to load the resource bundle for, like 'en_US'
   * @return Returns the <code>ResourceBundle</code> for the given baseName.
   */
  public ResourceBundle loadResourceBundle(String baseName, Locale locale)
  {
    return loadResourceBundle(baseName, null, locale);
  }
  
  /**
   * This loads a <code>ResourceBundle</code> from a resource bundle name, like 'shiphome'.
   *
   * @param baseName The base name of the resource bundle to load, like 'shiphome'.
   * @param resourceJarFile A file in search path to resource bundle.
   * @return Returns the <code>ResourceBundle</code> for the given baseName.
   */
  public ResourceBundle loadResourceBundle(String baseName, File resourceJarFile)
  {
    return loadResourceBundle(baseName, resourceJarFile, null);
  }

  /**
   * This loads a <code>ResourceBundle</code> from a resource bundle name, like 'shiphome'.
   *
   * @param baseName The base name of the resource bundle to load, like 'shiphome'.
   * @param resourceJarFile A file in search path to resource bundle.
   * @param locale Indicates a specific locale to load the resource bundle for, like 'en_US'
   * @return Returns the <code>ResourceBundle</code> for the given baseName.
   */
  public ResourceBundle loadResourceBundle(String baseName, File resourceJarFile, Locale locale)
    {
      ResourceBundle bundle = null;

      // A null or empty base name skips all lookup and caching and returns null.
      if ( !StringUtil.isNullOrEmpty(baseName)) {
        if (locale == null) {
          // The key is built after this, so passing null and passing the default locale share one
          // cache entry.
          locale = Locale.getDefault();
        }
        ResourceBundleCacheKey key = new ResourceBundleCacheKey(baseName, locale);
        bundle = _resourceBundleCache.get(key);

        if (bundle == null) {
          URL resourceJarUrl = null;

          try {
            resourceJarUrl =
                resourceJarFile != null ? resourceJarFile.toURI().toURL() : null;
          } catch (Exception ex) {
            // A jar file that cannot be turned into a URL is ignored; the loader is then requested
            // with a null URL.
            _log.log(Level.FINEST, ex.getMessage(), ex);
          }

          final ClassLoader classLoader = ClassLoaderService.getInstance().getClassLoader(RESOURCE_CLASSLOADER_KEY, resourceJarUrl);

          ResourceBundle.Control control =
            new ResourceBundle.Control() {
              // Runs only once the standard lookup for this format has found nothing. It then
              // reads "<bundleName>.properties" through the given loader, e.g. base "shiphome"
              // with locale en_US gives "shiphome_en_US.properties".
              public ResourceBundle newBundle(String baseName, Locale locale,
                                              String format,
                                              ClassLoader loader, boolean reload)
                throws IllegalAccessException, InstantiationException, IOException {
                ResourceBundle bundle = super.newBundle(baseName, locale, format, loader, reload);
                if (bundle == null) {
                  String bundleName = toBundleName(baseName, locale);
                  if (!format.equals("java.properties")) {
                    throw new IllegalArgumentException("unknown format: " + format);
                  }
                  final String resourceName = bundleName + ".properties";

                  InputStream stream = null;
                  try {
                    final ClassLoader classLoader = loader;
                    final boolean reloadFlag = reload;
                    // Under a security manager the resource lookup runs with this code's
                    // permissions rather than the caller's.
                    stream =
                        AccessController.doPrivileged(
                        new PrivilegedExceptionAction<InputStream>() {
                          public InputStream run() throws IOException {
                            InputStream is = null;
                            // When reloading, URL caching is turned off so a changed file is read
                            // again instead of served from the connection cache.
                            if (reloadFlag) {
                              URL url = classLoader.getResource(resourceName);
                              if (url != null) {
                                URLConnection connection = url.openConnection();
                                if (connection != null) {
                                  // Disable caches to get fresh data for
                                  // reloading.
                                  connection.setUseCaches(false);
                                  is = connection.getInputStream();
                                }
                              }
                            } else {
                              is =
                                  classLoader.getResourceAsStream(resourceName);
                            }
                            return is;
                          }
                        });
                  } catch (PrivilegedActionException e) {
                    // run() declares only IOException, so that is the only checked cause this can
                    // carry.
                    throw (IOException)e.getException();
                  }

                  if (stream != null) {
                    try {
                      bundle = new PropertyResourceBundle(stream);
                    } finally {
                      stream.close();
                    }
                  }
                }
                return bundle;
              }
            };


          try {
            bundle =
                ResourceBundle.getBundle(baseName, locale, classLoader, control);
          } catch (MissingResourceException mre) {
            // A missing bundle is logged and null is returned; nothing is cached, so the next call
            // tries the lookup again.
            _log.warning(mre.getMessage());
          }

          if (bundle != null) {
            _resourceBundleCache.put(key, bundle);
          }
        }
      }
      return bundle;
  }

  public void clearResourceBundleCache() {
      _resourceBundleCache.clear();
      // The loader must be fetched before the service forgets it, or there would be nothing left
      // to close.
      ClassLoader cl = ClassLoaderService.getInstance().getCachedClassLoader(RESOURCE_CLASSLOADER_KEY);
      ClassLoaderService.getInstance().clearCachedClassLoader(RESOURCE_CLASSLOADER_KEY);
      if(cl != null)
      {
        try {
            // Called through reflection because ClassLoader itself declares no close(); a loader
            // without one, or a failing close, is only logged at FINE.
            Method m = cl.getClass().getMethod("close");
            m.invoke(cl);
        }
        catch(Exception E) {
            if ( _log.isLoggable(Level.FINE) ) {
                _log.log(Level.FINE, "Failed to close closing resource class loader : " + E.getMessage());
            }
        }
      }
  }


  /**
   * The reason for this class is because this provides a structure
   * against which items are keyed into a map against and also implements
   * the equals and hashCode methods
   */
  class ResourceBundleCacheKey
  {
    String _baseName;
    Locale _locale;

    public ResourceBundleCacheKey(String baseName, Locale locale)
    {
      _baseName = baseName;
      _locale = locale;
    }

    public boolean equals(Object o)
    {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;

      ResourceBundleCacheKey that = (ResourceBundleCacheKey) o;

      if (_baseName != null ? !_baseName.equals(that._baseName) : that._baseName != null) return false;
      if (_locale != null ? !_locale.equals(that._locale) : that._locale != null) return false;

      return true;
    }

    public int hashCode()
    {
      int result = (_baseName != null ? _baseName.hashCode() : 0);
      // With both fields set, hash = 31 * baseName.hashCode() + locale.hashCode(); a null field
      // contributes 0.
      result = 31 * result + (_locale != null ? _locale.hashCode() : 0);
      return result;
    }
  }

  public FileLocatorService getFileLocatorService(File metaDataRoot)
  {
    // One service per absolute root path. Locations are configured only while it is empty, so
    // later calls reuse the first setup and ignore later changes to the LOOKASIDE_* system
    // properties.
    FileLocatorService fileLocatorService = FileLocatorService.getFileLocatorService(metaDataRoot.getAbsolutePath());
    if(fileLocatorService.isEmpty())
    {
      File prod = new File(metaDataRoot, PROD_DIR);
      File dev = new File(metaDataRoot, DEV_DIR);
      if(prod.exists() || dev.exists())
      {
        // prod is added whenever prod or dev exists, even if prod itself is missing. The order is
        // prod, then look-aside, then dev.
        fileLocatorService.addLocation(prod);

        String lookasideSubDirs = System.getProperty(LOOKASIDE_DIRS_PROPERTY);
        if(lookasideSubDirs != null && lookasideSubDirs.trim().length() > 0)
        {
          File lookasideDirectory = null;
          String lookasideDirectoryStr = System.getProperty(LOOKASIDE_HOME_PROPERTY);
          // Unset LOOKASIDE_HOME means "<root>/look-aside". A set but blank value disables
          // look-aside and logs a warning.
          if(lookasideDirectoryStr == null)
          {
            lookasideDirectory = new File(metaDataRoot, LOOKASIDE_DIR);
          }
          else if(lookasideDirectoryStr.trim().length() > 0)
          {
            lookasideDirectory = new File(lookasideDirectoryStr);
          }
          else
          {
            _log.warning("Invalid " + LOOKASIDE_HOME_PROPERTY + " \"" + lookasideDirectoryStr + "\" specified, " + LOOKASIDE_DIR + " will not be used.");
          }
          if(lookasideDirectory != null)
          {
            // Split on commas without trimming, so "a, b" yields "a" and " b".
            String[] subDirs = lookasideSubDirs.split(",");
            fileLocatorService.addLocations(lookasideDirectory, subDirs);
          }
        }
        fileLocatorService.addLocation(dev);
      }
      else
      {
        _log.fine("Unable to locate \"" + PROD_DIR + "\" or \"" + DEV_DIR + "\" in root dir " + metaDataRoot + ", assuming root is inventory structure.");
        // Without prod or dev, the root itself is the only location searched.
        fileLocatorService.addLocation(metaDataRoot);
      }
    }
    return fileLocatorService;

  }
}
