package com.oracle.cie.common.xmldiff;

/**
 * What a diff tree node does to its element, attribute or simple value.
 */
public enum XmlDiffAction
{
  NONE, CREATE, DELETE, MODIFY;

  public boolean isDelete()
  {
    return this == DELETE;
  }
}
