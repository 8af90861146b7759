package com.oracle.cie.common.dao;

import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Provider of data handlers: parses the XML documents of a namespace and root element, or creates
 * new elements. The provider is the first DataHandlerSpi service registered with the class loader,
 * else the tree provider.
 */
public abstract class DataHandlerSpi
{
  public static DataHandlerSpi getDataHandlerProvider(ClassLoader classLoader)
  {
    Iterator<DataHandlerSpi> providers = ServiceLoader.load(DataHandlerSpi.class, classLoader).iterator();
    return providers.hasNext() ? providers.next() : new TreeDataHandlerSpiImpl();
  }

  /**
   * @throws DataHandlerException when the document is not well formed or its root element is not
   * the expected one.
   */
  public abstract IDataHandler create(String namespace, String rootElement, File file, ClassLoader classLoader)
    throws IOException, DataHandlerException;

  public abstract IDataHandler create(String namespace, String rootElement, InputStream stream, ClassLoader classLoader)
    throws IOException, DataHandlerException;

  public abstract IDataHandler create(String namespace, String rootElement, String xml, ClassLoader classLoader)
    throws DataHandlerException;

  /**
   * @return a new empty element.
   */
  public abstract IDataHandler create(String namespace, String element, ClassLoader classLoader);
}
