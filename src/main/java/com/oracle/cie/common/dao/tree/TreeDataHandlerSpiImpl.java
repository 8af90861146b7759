/*
 * Turns a file, byte stream or string into a TreeDataHandler tree and checks its root element, or
 * makes a new empty element. The file form opens a stream and hands it on, and every parsing form
 * ends in read, which positions the reader on the root, builds the tree and compares the root's
 * name and namespace with those expected.
 */
package com.oracle.cie.common.dao.tree;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Data handler provider that reads a document into an in-memory element tree, without any binding.
 */
public class TreeDataHandlerSpiImpl extends DataHandlerSpi
{
  /**
   * Reads a file without a class loader; getObject() of its elements then binds through this
   * class's loader.
   */
  public IDataHandler create(String namespace, String rootElement, File file) throws DataHandlerException
  {
    try
    {
      // A missing or unreadable file becomes a DataHandlerException naming it.
      return create(namespace, rootElement, file, null);
    }
    catch(IOException e)
    {
      throw new DataHandlerException("Unable to read " + file, e);
    }
  }

  public IDataHandler create(String namespace, String rootElement, File file, ClassLoader classLoader)
    throws IOException, DataHandlerException
  {
    try(InputStream stream = new FileInputStream(file))
    {
      return create(namespace, rootElement, stream, classLoader);
    }
    catch(DataHandlerException e)
    {
      // The rethrown exception adds the file name to the message and keeps the parse cause.
      throw new DataHandlerException(e.getMessage() + " in " + file, e.getCause());
    }
  }

  public IDataHandler create(String namespace, String rootElement, InputStream stream, ClassLoader classLoader)
    throws IOException, DataHandlerException
  {
    try
    {
      // The reader works out the byte encoding from the document itself.
      return read(XMLInputFactory.newInstance().createXMLStreamReader(stream), namespace, rootElement, classLoader);
    }
    catch(XMLStreamException e)
    {
      // Errors from creating the reader or from parsing both get the root name and the parser's
      // message.
      throw new DataHandlerException("Unable to parse " + rootElement + " document: " + e.getMessage(), e);
    }
  }

  public IDataHandler create(String namespace, String rootElement, String xml, ClassLoader classLoader)
    throws DataHandlerException
  {
    try
    {
      return read(XMLInputFactory.newInstance().createXMLStreamReader(new StringReader(xml)), namespace, rootElement, classLoader);
    }
    catch(XMLStreamException e)
    {
      throw new DataHandlerException("Unable to parse " + rootElement + " document: " + e.getMessage(), e);
    }
  }

  public IDataHandler create(String namespace, String element, ClassLoader classLoader)
  {
    // No parsing here; a null namespace is stored as "".
    return new TreeDataHandler(namespace, element, classLoader);
  }

  private IDataHandler read(XMLStreamReader reader, String namespace, String rootElement, ClassLoader classLoader)
    throws XMLStreamException, DataHandlerException
  {
    // Moves past whitespace, comments and processing instructions to the root start tag, where
    // TreeDataHandler.read must begin.
    reader.nextTag();
    TreeDataHandler root = TreeDataHandler.read(reader, classLoader);
    reader.close();
    // A document without namespace is accepted for any namespace.
    if(!root.getElement().equals(rootElement) || (root.getNamespace().length() > 0 && namespace != null && !root.getNamespace().equals(namespace)))
    {
      // The name must always match; a null expected namespace accepts any, so only two different
      // non-empty namespaces, as {A}config against {B}config, fail here.
      throw new DataHandlerException("Expected root element {" + namespace + "}" + rootElement + " but found {" + root.getNamespace() + "}" + root.getElement());
    }
    return root;
  }
}
