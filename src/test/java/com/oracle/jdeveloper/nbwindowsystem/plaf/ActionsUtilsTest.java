/*
 * Tests ActionsUtils hooks on the IDE main window, each on the event dispatch thread after
 * Ide.startup. Selecting the View menu creates the config entry for the named toolbar. Selecting
 * the Window menu renames CloseViewAction after the active window. showDropDownList presses the
 * drop-down tab button found in the main window.
 */
package com.oracle.jdeveloper.nbwindowsystem.plaf;

import static com.oracle.jdeveloper.nbactions.NbViewControllerTest.onEdt;
import static org.junit.jupiter.api.Assertions.*;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JPanel;
import javax.swing.JToolBar;

import oracle.ide.Ide;

import org.junit.jupiter.api.Test;
import org.netbeans.swing.tabcontrol.DefaultTabDataModel;
import org.netbeans.swing.tabcontrol.TabDisplayer;
import org.netbeans.swing.tabcontrol.plaf.TabControlButton;
import org.netbeans.swing.tabcontrol.plaf.TabControlButtonFactory;
import org.openide.actions.CloseViewAction;
import org.openide.filesystems.FileUtil;
import org.openide.util.actions.SystemAction;
import org.openide.windows.TopComponent;

class ActionsUtilsTest {
    @Test
    void menusRefreshToolbarsAndNameTheWindowToClose() throws Exception {
        onEdt(() -> {
            Ide.startup();
            JToolBar toolbar = new JToolBar();
            toolbar.setName("Build");
            Ide.getMainWindow().add(toolbar);
            TopComponent editor = new TopComponent();
            // The padding is expected to be trimmed, giving the label "Close 'Notes.txt'".
            editor.setDisplayName(" Notes.txt ");
            editor.requestActive();
            ActionsUtils.addMenuListeners();

            // Absent before the menu is selected, so the entry must come from the listener.
            assertNull(FileUtil.getConfigFile("Toolbars/Build"));
            Ide.getMenubar().getJMenu("View").setSelected(true);
            assertNotNull(FileUtil.getConfigFile("Toolbars/Build"));

            Ide.getMenubar().getJMenu("Window").setSelected(true);
            assertEquals("Close 'Notes.txt'", SystemAction.get(CloseViewAction.class).getValue(Action.NAME));
        });
    }

    @Test
    void pressesTheWindowListButtonOfTheMainWindow() throws Exception {
        onEdt(() -> {
            Ide.startup();
            TabDisplayer displayer = new TabDisplayer(new DefaultTabDataModel(), TabDisplayer.TYPE_EDITOR);
            TabControlButton list = TabControlButtonFactory.createDropDownButton(displayer, true);
            List<Object> pressed = new ArrayList<>();
            list.setAction(new AbstractAction() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    pressed.add(e.getSource());
                    pressed.add(e.getActionCommand());
                }
            });
            JPanel tabs = new JPanel();
            // The close button is added first, so the lookup has to pick out the drop-down button
            // rather than the first tab button.
            tabs.add(TabControlButtonFactory.createCloseButton(displayer));
            tabs.add(list);
            Ide.getMainWindow().add(tabs);

            // The listener is installed before showDropDownList, which the press relies on.
            ActionsUtils.addListenerToNbFileListButton();
            ActionsUtils.showDropDownList();
            // The event's source is the list button itself and its action command is "pressed".
            assertEquals(List.of(list, "pressed"), pressed);
        });
    }
}
