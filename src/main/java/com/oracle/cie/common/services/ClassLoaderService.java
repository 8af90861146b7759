package com.oracle.cie.common.services;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Hands out class loaders over resource jars, cached by key, and locates where a class was loaded
 * from.
 */
public class ClassLoaderService
{
  private static final ClassLoaderService _instance = new ClassLoaderService();

  private final Map<String, KeyedClassLoader> _classLoaders = new HashMap<String, KeyedClassLoader>();

  public static ClassLoaderService getInstance()
  {
    return _instance;
  }

  /**
   * @return the loader cached under the key, created on first use; a jar URL not yet on it is
   * added, so one loader serves all the jars asked for under a key.
   */
  public synchronized ClassLoader getClassLoader(String key, URL jarUrl)
  {
    KeyedClassLoader classLoader = _classLoaders.get(key);
    if(classLoader == null)
    {
      classLoader = new KeyedClassLoader(ClassLoaderService.class.getClassLoader());
      _classLoaders.put(key, classLoader);
    }
    if(jarUrl != null && !Arrays.asList(classLoader.getURLs()).contains(jarUrl))
    {
      classLoader.addURL(jarUrl);
    }
    return classLoader;
  }

  public synchronized ClassLoader getCachedClassLoader(String key)
  {
    return _classLoaders.get(key);
  }

  public synchronized void clearCachedClassLoader(String key)
  {
    _classLoaders.remove(key);
  }

  /**
   * @return the jar holding the class, or its .class file when loaded from a directory; null when
   * the loader cannot find it or it is not in a file.
   */
  public File locateClass(Class<?> type, ClassLoader classLoader)
  {
    ClassLoader loader = classLoader != null ? classLoader : ClassLoader.getSystemClassLoader();
    URL url = loader.getResource(type.getName().replace('.', '/') + ".class");
    if(url == null)
    {
      return null;
    }
    String location = url.toString();
    if(location.startsWith("jar:"))
    {
      location = location.substring("jar:".length(), location.indexOf("!/"));
    }
    try
    {
      return new File(new URL(location).toURI());
    }
    catch(MalformedURLException | URISyntaxException e)
    {
      return null;
    }
  }

  private static class KeyedClassLoader extends URLClassLoader
  {
    KeyedClassLoader(ClassLoader parent)
    {
      super(new URL[0], parent);
    }

    @Override
    protected void addURL(URL url)
    {
      super.addURL(url);
    }
  }
}
