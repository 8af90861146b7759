package com.oracle.cie.common.xml.difftreefilter;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlType;

/**
 * JAXB binding of a diff tree filter rule: a template element of the document to filter.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "xml-diff-ruleType", propOrder = { "any" })
public class XmlDiffRuleType
{
  @XmlAnyElement(lax = true)
  protected Object any;

  public Object getAny()
  {
    return any;
  }

  public void setAny(Object value)
  {
    this.any = value;
  }
}
