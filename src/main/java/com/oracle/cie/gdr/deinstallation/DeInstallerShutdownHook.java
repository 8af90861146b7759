package com.oracle.cie.gdr.deinstallation;

import com.oracle.cie.common.util.Delete;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Deletes, when the JVM shuts down, the files and directories registered while it ran.
 */
public class DeInstallerShutdownHook extends Thread
{
    private static final Logger _log = Logger.getLogger(DeInstallerShutdownHook.class.getName());

    private static DeInstallerShutdownHook _hook;

    private final Map<File, Boolean> _files = new LinkedHashMap<File, Boolean>();

    private DeInstallerShutdownHook()
    {
        super("DeInstallerShutdownHook");
    }

    /**
     * @param file the file or directory to delete at shutdown.
     * @param recursive true to delete a directory with its content, false to delete it only when
     * empty.
     */
    public static synchronized void add(File file, boolean recursive)
    {
        if (_hook == null)
        {
            _hook = new DeInstallerShutdownHook();
            Runtime.getRuntime().addShutdownHook(_hook);
        }
        synchronized (_hook._files)
        {
            _hook._files.put(file.getAbsoluteFile(), recursive);
        }
    }

    @Override
    public void run()
    {
        synchronized (_files)
        {
            List<Map.Entry<File, Boolean>> entries = new ArrayList<Map.Entry<File, Boolean>>(_files.entrySet());
            Collections.reverse(entries);
            for (Map.Entry<File, Boolean> entry : entries)
            {
                boolean deleted = entry.getValue() ? Delete.delete(entry.getKey()) : entry.getKey().delete();
                if (!deleted && entry.getKey().exists())
                {
                    _log.fine("Unable to delete " + entry.getKey());
                }
            }
        }
    }
}
