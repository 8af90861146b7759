package com.oracle.cie.common.dao;

import java.util.List;

/**
 * Base of the DAO wrappers: typed accessors over the attributes and child elements of the wrapped
 * data handler. Subclasses need a public constructor taking an IDataHandler.
 */
public abstract class AbstractDataHandlerWrapper implements IDataHandlerWrapper
{
  private IDataHandler _dataHandler;

  public AbstractDataHandlerWrapper(IDataHandler dataHandler)
  {
    _dataHandler = dataHandler;
  }

  public IDataHandler getDataHandler()
  {
    return _dataHandler;
  }

  /**
   * @return the attribute as a string, null when absent.
   */
  protected String getStringAttribute(String name)
  {
    Object value = _dataHandler.getAttributeValue(name);
    return value == null ? null : value.toString();
  }

  /**
   * @return true only when the attribute is present and "true".
   */
  protected boolean getBooleanAttribute(String name)
  {
    return Boolean.parseBoolean(getStringAttribute(name));
  }

  /**
   * @return the attribute parsed with type's valueOf(String), null when absent.
   */
  protected <N extends Number> N getNumberAttribute(String name, Class<N> type)
  {
    return getNumberAttribute(name, type, null);
  }

  protected <N extends Number> N getNumberAttribute(String name, Class<N> type, N defaultValue)
  {
    String value = getStringAttribute(name);
    if(value == null || value.trim().length() == 0)
    {
      return defaultValue;
    }
    try
    {
      return type.cast(type.getMethod("valueOf", String.class).invoke(null, value.trim()));
    }
    catch(Exception e)
    {
      throw new NumberFormatException("Attribute " + name + " of " + _dataHandler.getElement() + " is not a " + type.getSimpleName() + ": " + value);
    }
  }

  /**
   * Sets the attribute to the string form of the value; null removes it.
   */
  protected void setAttribute(String name, Object value)
  {
    _dataHandler.setAttributeValue(name, value);
  }

  protected <T> List<T> getComplexValueWrappedList(String name, Class<T> wrapperClass)
  {
    return DataHandlerHelper.getWrapperList(_dataHandler, name, wrapperClass);
  }

  protected void setComplexValueWrappedList(String name, List<? extends IDataHandlerWrapper> wrappers)
  {
    DataHandlerHelper.setWrapperList(_dataHandler, name, wrappers);
  }

  /**
   * @return the first child element of the given name, null when absent.
   */
  protected IDataHandler getSingleOccuranceComplexValue(String name)
  {
    return getSingleOccuranceComplexValue(name, false);
  }

  /**
   * @param create when true an absent child is created empty.
   */
  protected IDataHandler getSingleOccuranceComplexValue(String name, boolean create)
  {
    IDataHandler[] values = _dataHandler.getComplexValue(name);
    if(values.length > 0)
    {
      return values[0];
    }
    return create ? _dataHandler.addComplexValue(name) : null;
  }

  protected <T> T getSingleOccuranceComplexValueWrapped(String name, Class<T> wrapperClass)
  {
    return getSingleOccuranceComplexValueWrapped(name, wrapperClass, false);
  }

  protected <T> T getSingleOccuranceComplexValueWrapped(String name, Class<T> wrapperClass, boolean create)
  {
    return DataHandlerHelper.wrap(getSingleOccuranceComplexValue(name, create), wrapperClass);
  }

  /**
   * Replaces the child of the given name by the wrapper's element; null removes it.
   */
  protected void setSingleOccuranceComplexValueWrapped(String name, IDataHandlerWrapper wrapper)
  {
    _dataHandler.setComplexValue(name, wrapper == null ? null : new IDataHandler[] { wrapper.getDataHandler() });
  }

  @Override
  public String toString()
  {
    return String.valueOf(_dataHandler);
  }
}
