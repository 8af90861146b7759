package oracle.ide;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the IDE's context (oracle.ide.Context), a host program no registry serves:
 * the named properties of the view a command runs in.
 */
public class Context
{
  private final Map<String, Object> _properties = new HashMap<String, Object>();

  public Object getProperty(String name)
  {
    return _properties.get(name);
  }

  public void setProperty(String name, Object value)
  {
    _properties.put(name, value);
  }
}
