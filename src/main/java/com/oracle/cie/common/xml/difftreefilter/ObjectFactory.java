package com.oracle.cie.common.xml.difftreefilter;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * Factory of the diff tree filter binding.
 */
@XmlRegistry
public class ObjectFactory
{
  public XmlDiffRuleType createXmlDiffRuleType()
  {
    return new XmlDiffRuleType();
  }
}
