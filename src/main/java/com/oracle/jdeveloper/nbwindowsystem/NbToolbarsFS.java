package com.oracle.jdeveloper.nbwindowsystem;

import java.awt.Component;
import java.awt.Container;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JToolBar;

import oracle.ide.Ide;

import org.openide.filesystems.FileObject;
import org.openide.filesystems.FileSystem;
import org.openide.filesystems.FileUtil;
import org.openide.filesystems.MultiFileSystem;

/**
 * The IDE's toolbars as the window system's configuration: a folder Toolbars/&lt;name&gt; for
 * each named toolbar of the IDE main window. Registered in the default lookup, so it joins the
 * configuration filesystem; refresh reads the main window again.
 */
public final class NbToolbarsFS extends MultiFileSystem {
    private static final Logger LOG = Logger.getLogger(NbToolbarsFS.class.getName());

    @Override
    public void refresh(boolean expected) {
        FileSystem toolbars = FileUtil.createMemoryFileSystem();
        try {
            FileObject folder = toolbars.getRoot().createFolder("Toolbars");
            Container mainWindow = Ide.getMainWindow();
            if (mainWindow != null) {
                addToolbars(mainWindow, folder);
            }
        } catch (IOException e) {
            LOG.log(Level.WARNING, "Cannot list the toolbars of the main window", e);
        }
        setDelegates(toolbars);
    }

    private static void addToolbars(Container container, FileObject folder) throws IOException {
        for (Component c : container.getComponents()) {
            if (c instanceof JToolBar && c.getName() != null && folder.getFileObject(c.getName()) == null) {
                folder.createFolder(c.getName());
            } else if (c instanceof Container) {
                addToolbars((Container) c, folder);
            }
        }
    }
}
