package com.oracle.cie.common.xmldiff;

import java.util.ArrayList;
import java.util.List;

/**
 * Rules that keep elements, simple values and attributes out of a diff and of its application. The
 * filter holds exclude rules only, so nothing is included back under an excluded element.
 */
public class XmlDiffTreeFilter
{
  private final List<XmlDiffRule> _excludes = new ArrayList<XmlDiffRule>();
  private final List<XmlDiffRule> _attributeExcludes = new ArrayList<XmlDiffRule>();

  /**
   * Excludes the elements (or simple values) the rule matches.
   */
  public void addExclude(XmlDiffRule rule)
  {
    _excludes.add(rule);
  }

  /**
   * Excludes the attributes the rule's template carries, on the elements it matches.
   */
  public void addAttributeExclude(XmlDiffRule rule)
  {
    _attributeExcludes.add(rule);
  }

  public boolean hasExcludeRules()
  {
    return !_excludes.isEmpty();
  }

  public boolean hasIncludeRules()
  {
    return false;
  }

  public boolean excludeComplexElement(XmlDiffAspect aspect)
  {
    for(XmlDiffRule rule : _excludes)
    {
      if(rule.matches(aspect))
      {
        return true;
      }
    }
    return false;
  }

  public boolean includeComplexElement(XmlDiffAspect aspect)
  {
    return false;
  }

  public boolean excludeSimpleElement(String name, Object value)
  {
    for(XmlDiffRule rule : _excludes)
    {
      if(rule.matches(name))
      {
        return true;
      }
    }
    return false;
  }

  public boolean includeSimpleElement(String name, Object value)
  {
    return false;
  }

  public boolean excludeAttribute(XmlDiffAspect aspect, String attribute)
  {
    for(XmlDiffRule rule : _attributeExcludes)
    {
      if(rule.matches(aspect) && rule.hasAttribute(attribute))
      {
        return true;
      }
    }
    return false;
  }
}
