package com.oracle.cie.common.xmldiff;

import com.oracle.cie.common.xml.difftreefilter.XmlDiffRuleType;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * Matches elements by name and, for a rule made from a template element, by the non-empty values of
 * the template's attributes.
 */
public class XmlDiffRule
{
  private final String _element;
  private final Map<String, String> _attributes = new LinkedHashMap<String, String>();

  public XmlDiffRule(String element)
  {
    _element = element;
  }

  /**
   * @param ruleType holds the template element, for example &lt;library size=""/&gt;.
   */
  public XmlDiffRule(XmlDiffRuleType ruleType)
  {
    Element template = (Element) ruleType.getAny();
    _element = template.getLocalName() != null ? template.getLocalName() : template.getTagName();
    NamedNodeMap attributes = template.getAttributes();
    for(int i = 0; i < attributes.getLength(); i++)
    {
      _attributes.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
  }

  boolean matches(String element)
  {
    return _element.equals(element);
  }

  boolean matches(XmlDiffAspect aspect)
  {
    if(!matches(aspect.getElement()))
    {
      return false;
    }
    for(Map.Entry<String, String> attribute : _attributes.entrySet())
    {
      if(attribute.getValue().length() > 0 && !attribute.getValue().equals(String.valueOf(aspect.getAttributeValue(attribute.getKey()))))
      {
        return false;
      }
    }
    return true;
  }

  boolean hasAttribute(String attribute)
  {
    return _attributes.containsKey(attribute);
  }
}
