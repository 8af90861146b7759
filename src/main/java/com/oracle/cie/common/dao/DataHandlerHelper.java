package com.oracle.cie.common.dao;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers to read and write lists of wrappers held under a container element.
 */
public class DataHandlerHelper
{
  /**
   * @return new wrappers over the children of the given name; an empty list when the container is
   * null (the wrapper element is absent) or has none.
   */
  public static <T> List<T> getWrapperList(IDataHandler container, String childElement, Class<T> wrapperClass)
  {
    List<T> wrappers = new ArrayList<T>();
    if(container != null)
    {
      for(IDataHandler child : container.getComplexValue(childElement))
      {
        wrappers.add(wrap(child, wrapperClass));
      }
    }
    return wrappers;
  }

  /**
   * Replaces the children of the given name by the data handlers of the wrappers; null or empty
   * removes them.
   */
  public static void setWrapperList(IDataHandler container, String childElement, List<?> wrappers)
  {
    IDataHandler[] values = new IDataHandler[wrappers == null ? 0 : wrappers.size()];
    for(int i = 0; i < values.length; i++)
    {
      values[i] = ((IDataHandlerWrapper) wrappers.get(i)).getDataHandler();
    }
    container.setComplexValue(childElement, values);
  }

  /**
   * Creates a wrapper through its constructor taking an IDataHandler; null gives null.
   */
  public static <T> T wrap(IDataHandler dataHandler, Class<T> wrapperClass)
  {
    if(dataHandler == null)
    {
      return null;
    }
    try
    {
      Constructor<T> ctor = wrapperClass.getDeclaredConstructor(IDataHandler.class);
      ctor.setAccessible(true);
      return ctor.newInstance(dataHandler);
    }
    catch(Exception e)
    {
      throw new IllegalStateException("Unable to create wrapper " + wrapperClass.getName() + " for element " + dataHandler.getElement(), e);
    }
  }
}
