package oracle.ide.resource;

import java.util.ListResourceBundle;
import java.util.ResourceBundle;

/**
 * Stand-in for the IDE's resource strings (oracle.ide.resource.IdeArb), a host program no registry
 * serves: the strings the integration uses, by their number.
 */
public class IdeArb
    extends ListResourceBundle
{
  @Override
  protected Object[][] getContents()
  {
    return new Object[][] { { "279", "Close" } };
  }

  public static String getString(int id)
  {
    return ResourceBundle.getBundle(IdeArb.class.getName()).getString(Integer.toString(id));
  }
}
