package com.oracle.cie.common.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Compares two jars entry by entry. Entries a registered {@link DiffHandler} takes are compared by
 * that handler on extracted copies; the others by their bytes. Findings go to the {@link DiffReport}.
 */
public class JarDiff
{
    /**
     * Compares one kind of jar entry.
     */
    public interface DiffHandler
    {
        boolean isHandled(File jarFile, String entryName);

        /**
         * @return true if the two extracted entries differ.
         */
        boolean diff(String entryName, File file1, File file2) throws Exception;

        void setDiffReport(DiffReport report);
    }

    private final List<DiffHandler> _handlers = new ArrayList<DiffHandler>();
    private DiffReport _report;

    public JarDiff(DiffReport report, DiffHandler... handlers)
    {
        _report = report;
        _handlers.addAll(Arrays.asList(handlers));
        for (DiffHandler handler : _handlers)
        {
            handler.setDiffReport(report);
        }
    }

    /**
     * @return true if the jars differ in any entry.
     */
    public boolean diff(File jar1, File jar2) throws Exception
    {
        boolean different = false;
        try (JarFile base = new JarFile(jar1); JarFile patched = new JarFile(jar2))
        {
            for (JarEntry entry : java.util.Collections.list(patched.entries()))
            {
                if (entry.isDirectory())
                {
                    continue;
                }
                JarEntry baseEntry = base.getJarEntry(entry.getName());
                if (baseEntry == null)
                {
                    different = true;
                    report(entry.getName(), "added");
                }
                else if (diffEntry(jar2, base, baseEntry, patched, entry))
                {
                    different = true;
                }
            }
            for (JarEntry entry : java.util.Collections.list(base.entries()))
            {
                if (!entry.isDirectory() && patched.getJarEntry(entry.getName()) == null)
                {
                    different = true;
                    report(entry.getName(), "removed");
                }
            }
        }
        return different;
    }

    private boolean diffEntry(File jar, JarFile base, JarEntry baseEntry, JarFile patched, JarEntry entry)
        throws Exception
    {
        for (DiffHandler handler : _handlers)
        {
            if (handler.isHandled(jar, entry.getName()))
            {
                File f1 = extract(base, baseEntry);
                File f2 = extract(patched, entry);
                try
                {
                    return handler.diff(entry.getName(), f1, f2);
                }
                finally
                {
                    f1.delete();
                    f2.delete();
                }
            }
        }
        try (InputStream in1 = base.getInputStream(baseEntry); InputStream in2 = patched.getInputStream(entry))
        {
            if (!Arrays.equals(in1.readAllBytes(), in2.readAllBytes()))
            {
                report(entry.getName(), "changed");
                return true;
            }
        }
        return false;
    }

    private static File extract(JarFile jar, JarEntry entry) throws IOException
    {
        File file = File.createTempFile("jardiff", null);
        try (InputStream in = jar.getInputStream(entry))
        {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    private void report(String entryName, String description)
    {
        if (_report != null)
        {
            _report.addDiff(entryName, description, null);
        }
    }
}
