package oracle.ide.controller;

import javax.swing.JMenu;
import javax.swing.JMenuBar;

/**
 * Stand-in for the IDE's menu bar (oracle.ide.controller.Menubar), a host program no registry
 * serves: finds its menus by their text.
 */
public class Menubar
{
  private final JMenuBar _menuBar;

  public Menubar(JMenuBar menuBar)
  {
    _menuBar = menuBar;
  }

  public JMenu getJMenu(String name)
  {
    for (int i = 0; i < _menuBar.getMenuCount(); i++)
    {
      JMenu menu = _menuBar.getMenu(i);
      if (menu != null && name.equals(menu.getText()))
      {
        return menu;
      }
    }
    return null;
  }
}
