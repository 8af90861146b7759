package com.oracle.cie.common.dao;

import com.oracle.cie.common.xmldiff.XmlDiffAspect;

import java.io.File;
import java.io.OutputStream;

/**
 * One XML element: its attributes, its ordered child elements and its text. Every child element is
 * a complex value under its name; a child without attributes and children is also seen by the diff
 * as a simple value (its text). Handlers keep their identity, so the same child is returned on every
 * call.
 */
public interface IDataHandler extends XmlDiffAspect
{
  /**
   * @return the child elements with the given name in document order, an empty array if none.
   */
  IDataHandler[] getComplexValue(String name);

  /**
   * Replaces all child elements of the given name by the given ones (renamed to that name), at the
   * place of the first replaced one; an empty or null array removes them.
   */
  void setComplexValue(String name, IDataHandler[] values);

  /**
   * Appends the given element as a child with the given name.
   */
  void addComplexValue(String name, IDataHandler value);

  /**
   * Appends a new empty child element with the given name, in this element's namespace.
   */
  IDataHandler addComplexValue(String name);

  /**
   * Sets an attribute, stored as its string form; null removes it.
   */
  void setAttributeValue(String name, Object value);

  /**
   * Sets the text of the single simple child element of the given name, creating it if needed; null
   * removes it. A String[] value gives one child per entry.
   */
  void setSimpleValue(String name, Object value);

  /**
   * @return the value of this element: the object bound to it when its namespace has a JAXB binding
   * and it has child elements, else its text ("" when it has none).
   */
  Object getObject();

  /**
   * Sets the text of this element.
   */
  void setObject(Object value);

  /**
   * @return a deep copy of this element, detached from its parent.
   */
  IDataHandler copy();

  /**
   * @return true when the element serializes to a well-formed document.
   */
  boolean validate();

  /**
   * Writes this element as an UTF-8 XML document, creating the parent directories.
   */
  void save(File file) throws DataHandlerException;

  void save(OutputStream stream) throws DataHandlerException;

  void save(StringBuffer buffer) throws DataHandlerException;
}
