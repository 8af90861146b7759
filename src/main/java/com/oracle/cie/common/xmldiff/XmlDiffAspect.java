package com.oracle.cie.common.xmldiff;

/**
 * A node of an XML-backed object model as seen by XmlDiff: attributes, simple values (text-only
 * child elements) and complex values (the other child elements). Equality is identity.
 */
public interface XmlDiffAspect
{
  String getElement();

  /** @return a fresh array of the attribute names. */
  String[] getAttributeNames();

  boolean hasAttributeName(String name);

  Object getAttributeValue(String name);

  Class<?> getAttributeType(String name);

  /** @return a fresh array of the simple value names. */
  String[] getSimpleNames();

  boolean hasSimpleName(String name);

  /** @return the text of the simple child, or a fresh String[] when the name occurs several times. */
  Object getSimpleValue(String name);

  Class<?> getSimpleType(String name);

  String[] getComplexNames();

  boolean hasComplexName(String name);

  /** @return the children of the given name, an empty array if none. */
  XmlDiffAspect[] getComplexValue(String name);

  Object getObject();
}
