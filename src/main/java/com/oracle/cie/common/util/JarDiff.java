/*
 * Reports whether two jars differ in any non-directory entry, through added, removed and changed
 * findings. diff opens both jars through JarHelper, walks the second jar's entries and then the
 * first's, and closes both at the end. Each shared entry goes to the first handler that claims it;
 * the rest are compared byte for byte. Handlers share the DiffReport passed to the constructor,
 * which may be null.
 */
package com.oracle.cie.common.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
        /**
         * diff asks this with the second jar passed to it.
         */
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
            // Every handler gets the same report, null included, so its findings sit beside the
            // added, removed and changed lines.
            handler.setDiffReport(report);
        }
    }

    /**
     * @return true if the jars differ in any entry.
     */
    public boolean diff(File jar1, File jar2) throws Exception
    {
        boolean different = false;
        JarHelper base = new JarHelper(jar1);
        JarHelper patched;
        try
        {
            patched = new JarHelper(jar2);
        }
        catch (Exception e)
        {
            // The finally below only covers the loops, so the first jar must be closed here when
            // the second fails to open.
            base.close();
            throw e;
        }
        try
        {
            for (String name : patched.getEntries())
            {
                // Names ending in "/" are directories and are skipped in both passes.
                if (name.endsWith("/"))
                {
                    continue;
                }
                if (base.getJarEntry(name) == null)
                {
                    different = true;
                    report(name, "added");
                }
                else if (diffEntry(jar2, base, patched, name))
                {
                    different = true;
                }
            }
            // This second pass only finds names missing from the second jar; entries in both were
            // settled above.
            for (String name : base.getEntries())
            {
                if (!name.endsWith("/") && patched.getJarEntry(name) == null)
                {
                    different = true;
                    report(name, "removed");
                }
            }
        }
        finally
        {
            base.close();
            patched.close();
        }
        return different;
    }

    private boolean diffEntry(File jar, JarHelper base, JarHelper patched, String name) throws Exception
    {
        for (DiffHandler handler : _handlers)
        {
            // The first matching handler decides alone, and JarDiff adds no report line for its
            // entry.
            if (handler.isHandled(jar, name))
            {
                File f1 = JarUtils.extractIntoTempFile(base, name);
                File f2 = JarUtils.extractIntoTempFile(patched, name);
                try
                {
                    return handler.diff(name, f1, f2);
                }
                finally
                {
                    // The temporary copies are removed even when the handler throws.
                    f1.delete();
                    f2.delete();
                }
            }
        }
        if (JarUtils.hasDifferentBytes(base.getInputStream(name), patched.getInputStream(name)))
        {
            report(name, "changed");
            return true;
        }
        return false;
    }

    private void report(String entryName, String description)
    {
        if (_report != null)
        {
            _report.addDiff(entryName, description, null);
        }
    }
}
