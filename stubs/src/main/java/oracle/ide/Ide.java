package oracle.ide;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPanel;

import oracle.ide.controller.Menubar;

/**
 * Stand-in for the IDE host program (oracle.ide.Ide), which no registry serves: its main window,
 * the menu bar on top of the area where the host lays out the window system.
 */
public final class Ide
{
  private static Container _mainWindow;
  private static Menubar _menubar;

  private Ide()
  {
  }

  public static synchronized void startup()
  {
    JMenuBar menuBar = new JMenuBar();
    for (String name : new String[] { "File", "Edit", "View", "Window" })
    {
      menuBar.add(new JMenu(name));
    }
    _menubar = new Menubar(menuBar);
    _mainWindow = new JPanel(new BorderLayout());
    _mainWindow.add(menuBar, BorderLayout.NORTH);
  }

  public static synchronized Container getMainWindow()
  {
    return _mainWindow;
  }

  public static synchronized Menubar getMenubar()
  {
    return _menubar;
  }
}
