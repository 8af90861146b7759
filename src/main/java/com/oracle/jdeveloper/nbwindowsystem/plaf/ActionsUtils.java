/*
 * Finds a drop-down button among the editor tab controls in the IDE main window and keeps a weak
 * reference to it, so that a later call can press it to open its file list. The same class hooks
 * listeners onto the View and Window menus. addListenerToNbFileListButton walks the main window's
 * whole component tree, then picks a button by class-name suffix. showDropDownList does nothing
 * until that call has stored a button. Each time the View menu is selected, its listener refreshes
 * the toolbar filesystem. Each time the Window menu is selected, its listener renames the
 * close-window action after the activated window.
 */
package com.oracle.jdeveloper.nbwindowsystem.plaf;

import com.oracle.jdeveloper.nbwindowsystem.NbToolbarsFS;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashSet;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import oracle.ide.Ide;
import oracle.ide.controller.Menubar;
import oracle.ide.resource.IdeArb;

import org.netbeans.swing.tabcontrol.plaf.TabControlButton;
import org.openide.filesystems.FileUtil;
import org.openide.util.Lookup;
import org.openide.windows.TopComponent;

public final class ActionsUtils {
  private ActionsUtils() {
  }

  public static void addListenerToNbFileListButton() {
    final Collection<TabControlButton> buttons =
      findAllComponentsByType(Ide.getMainWindow(),
                              TabControlButton.class);
    // HashSet iteration order is unspecified, so if several buttons match, any one of them may be
    // chosen.
    final TabControlButton button =
      findObjectByClassName(buttons, "TabControlButtonFactory$DropDownButton");
    if (button != null) {
      // The weak reference lets the button be collected once the window releases it. If no match
      // is found, any earlier reference is kept.
      buttonFileListDropDown =
          new WeakReference<TabControlButton>(button);
    }
  }

  public static void addMenuListeners() {

    JMenu m;
    final Menubar menubar = Ide.getMenubar();
    m = menubar.getJMenu("View");
    if (m != null) {
      m.addMenuListener(new MenuListener() {

        public void menuSelected(MenuEvent e) {
            // This runs each time the View menu is selected, not just once.
            final NbToolbarsFS fs = (NbToolbarsFS) Lookup.getDefault().lookup(NbToolbarsFS.class);
            fs.refresh(true);
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }
      });
    }

    m = menubar.getJMenu("Window");
    if (m != null) {
      m.addMenuListener(new MenuListener() {
        private String orginalCloseWindowActionLabel;

        public void menuSelected(MenuEvent e) {
          updateCloseWindowActionLabel();
        }

        public void menuDeselected(MenuEvent e) {
        }

        public void menuCanceled(MenuEvent e) {
        }

        // For example, an activated window named "  Editor " gives the base label followed by "
        // 'Editor'". A missing or empty name leaves just the base label.
        private void updateCloseWindowActionLabel() {
          final Action closeWindowAction =
              (Action)FileUtil.getConfigObject("/Actions/Window/org-netbeans-core-windows-actions-CloseWindowAction.instance",
                                               Action.class);
          // If no action is registered at this path, the label is left unchanged.
          if (closeWindowAction == null) {
            return;
          }

          final TopComponent tc = TopComponent.getRegistry().getActivated();
          String tcDisplayName = null;
          if (tc != null) {
            tcDisplayName = tc.getDisplayName();
          }

          if (tcDisplayName != null && tcDisplayName.length() > 0) {
            tcDisplayName = tcDisplayName.trim();
            tcDisplayName = " '" + tcDisplayName + "'";
          } else
            tcDisplayName = "";

          final String name = IdeArb.getString( 279 ) + tcDisplayName;
          closeWindowAction.putValue(Action.NAME, name);
        }
      });
    }
  }

  public static void showDropDownList() {
    if (buttonFileListDropDown == null) {
      return;
    }
    final TabControlButton buttonFileList = buttonFileListDropDown.get();
    if (buttonFileList != null) {
      // Simulates a click by calling the button's action directly, with the button as source and
      // "pressed" as the command. Nothing happens if the reference has been cleared.
      buttonFileList.getAction().actionPerformed(new ActionEvent(buttonFileList,
                                                                 ActionEvent.ACTION_FIRST,
                                                                 "pressed"));
    }
  }


  /**
   * This stays null until addListenerToNbFileListButton finds a match.
   */
  private static WeakReference<TabControlButton> buttonFileListDropDown;

  private static <T>T findObjectByClassName(final Collection<T> objects, final String className) {
    for (T o : objects) {
      // Null entries are skipped. The suffix test on the full class name matches the nested class
      // in any package.
      if (o != null && o.getClass().getName().endsWith(className)) {
        return o;
      }
    }

    return null;
  }

  /**
   * searchType is a raw Class, so the caller must choose T to match it. The HashSet drops
   * duplicate components.
   */
  private static <T>Collection<T> findAllComponentsByType(final Container root,
                                                          final Class searchType) {
    final Collection<T> components = new HashSet<T>();
    searchForAllComponentsByType(root, components, searchType);
    return components;
  }

  private static <T>void searchForAllComponentsByType(final Container root,
                                                      final Collection<T> allComponents,
                                                      final Class searchType) {
    // The root itself is collected when it matches, and the search still descends into it, so
    // nested matches are gathered too.
    if (searchType.isInstance(root))
      allComponents.add((T)root);

    for (Component c : root.getComponents()) {
      if (c instanceof Container) {
        searchForAllComponentsByType((Container)c, allComponents, searchType);
      }
    }
  }
}
