package com.oracle.cie.common.dao;

import com.oracle.cie.common.dao.tree.TreeDataHandlerSpiImpl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Provider of data handlers: parses the XML documents of a namespace and root element, or creates
 * new elements. The class loader given to create is the one the handlers bind elements with (see
 * IDataHandler.getObject()).
 */
public abstract class DataHandlerSpi
{
  private static final DataHandlerSpi _provider = new TreeDataHandlerSpiImpl();

  /**
   * @return the tree provider, which serves every class loader.
   */
  public static DataHandlerSpi getDataHandlerProvider(ClassLoader classLoader)
  {
    return _provider;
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
