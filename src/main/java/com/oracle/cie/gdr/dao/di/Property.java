package com.oracle.cie.gdr.dao.di;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.utils.OraparamException;

public class Property extends AbstractDataHandlerWrapper
{

  public Property(IDataHandler dataHandler)
  {
    super(dataHandler);
  }

  public String getName()
  {
    return getStringAttribute("name");
  }

  private String getValueAttribute()
  {
    return getStringAttribute("valueAttribute");
  }

  /**
   * Nested value elements win. The valueAttribute attribute is used only when there are none, and
   * it may be null. Each nested value is cleaned and then comma-joined. For example, " a\n\tb "
   * and "c" give "a b,c".
   */
  public String getValue()
  {
    String values = "";

    IDataHandler valueList[] = getDataHandler().getComplexValue("value");

    if (valueList.length == 0)
    {
      values = getValueAttribute();
    }
    else
    {
      for (IDataHandler value : valueList)
      {
        String val = value.getObject().toString();
        val = val.replaceAll("\r\n|\r|\n", " "); // Replace all the new lines
                                                 // with a space.
        val = val.replaceAll("\t", ""); // Remove all tabs
        val = val.trim(); // Remove the trailing and leading white spaces.
        values += val + ",";
      }

      // Drops the trailing comma. At least one value was appended, so a comma is always present
      // here.
      values = values.substring(0, values.lastIndexOf(","));
    }

    return values;
  }

  /**
   * Two properties are equal when their names match, even if their values differ. The other
   * object must be a Property whose class is this class or a superclass of it.
   */
  @Override
  public boolean equals(Object p)
  {
    if (this == p)
      return true;
    if (!(p instanceof Property) || !p.getClass().isAssignableFrom(getClass()))
      return false;

    Property property = (Property) p;

    String name = getName();
    String theirName = property.getName();
    if (name != null ? !name.equals(theirName) : theirName != null)
      return false;

    return true;
  }

  @Override
  public int hashCode()
  {
    // Only the name takes part, matching equals().
    return 31 * (getName() != null ? getName().hashCode() : 0);
  }
  
  /**
   * Requires a name, plus either nested values or a non-empty valueAttribute. Any empty nested
   * value fails even when the attribute is set.
   */
  public void validate() throws OraparamException
  {
    if(StringUtil.isNullOrEmpty(getName()))
      throw new OraparamException("Property name must be set at " + this);
    if((getDataHandler().getComplexValue("value").length == 0) && StringUtil.isNullOrEmpty(getValueAttribute()))
      throw new OraparamException("Property value must be set for " + getName());
    
    IDataHandler valueList[] = getDataHandler().getComplexValue("value");
    for (IDataHandler value : valueList)
    {  
      if (StringUtil.isNullOrEmpty(value.getObject().toString()))
        throw new OraparamException("Property value must be set for " + getName());
    }
  }
}
