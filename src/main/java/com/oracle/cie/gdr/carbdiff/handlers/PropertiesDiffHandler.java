package com.oracle.cie.gdr.carbdiff.handlers;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;
import com.oracle.cie.common.util.JarHelper;

import java.io.File;
import java.io.FileReader;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;
import java.util.logging.Logger;

/**
 * Basic .properties and _WL_GENERATED files diff implementation.
 * The diff strategy for .properties and _WL_GENERATED is the same.
 */
public class PropertiesDiffHandler implements JarDiff.DiffHandler
{
    private static Logger _log = Logger.getLogger(PropertiesDiffHandler.class.getName());

    private DiffReport _report;


    /**
     * Creates a new property diff utility.
     * @param report the diff occurred between files will be registred in this report.
     */
    public PropertiesDiffHandler(DiffReport report)
    {
        _report = report;
    }

    /**
    * Determines whether the provided entry from a {@link JarFile} is handled
    */
    @Override
    public boolean isHandled(File jarFile, String entryName)
    {
        // verify if it is a property file or _WL_GENERATED
        if (entryName.endsWith(".properties") ||
            (entryName.equals("_WL_GENERATED") && jarFile.isFile()))
        {
            _log.finest(entryName + " is handled by PropertiesDiffHandler.");
            return true;
        }

        // A _WL_GENERATED entry is handled only when jarFile is an existing regular file, since
        // File.isFile is false for directories and missing paths. A .properties entry matches
        // whatever jarFile is.
        return false;
    }

    /**
     * Whether a given entry can be handled by this handler or not.
     * @return true if this entry is an entry can be handled by this handler
     */
    public boolean isHandled(JarHelper jarHandler, String entryName)
    {
        return isHandled(jarHandler.getJar(), entryName);
    }

    /**
     * Verifies if the given jarfile can be handled by this diff handler.
     */
    private boolean isHandled(JarFile jarFile, String entryName)
    {
        // The JarFile is turned back into a File from its name, so the same isFile check applies
        // to both overloads.
        return isHandled(new File(jarFile.getName()), entryName);
    }

    /**
     * Diff one file from first entry directory vs the matching file in second entry directory. When a report
     * is set, the diffs found are added to it.
     * In any case the method returns whether there are any diffs or not.
     *
     * @throws Exception
     * @return true if files differ
     */
    @Override
    public boolean diff(String entryName, File file1, File file2) throws Exception
    {
        // Comparing loaded Properties instead of raw text means files that differ only in
        // comments, line order or formatting count as equal.
        Properties baseProps = new Properties();
        Properties patchedProps = new Properties();

        FileReader baseReader = null;
        FileReader patchedReader = null;
        try
        {
            // FileReader decodes with the platform default charset.
            baseReader = new FileReader(file1);
            patchedReader = new FileReader(file2);
            baseProps.load(baseReader);
            patchedProps.load(patchedReader);
        }
        finally
        {
            // Runs even when the second reader fails to open, so a base reader that did open is
            // still closed.
            if (baseReader != null)
                baseReader.close();
            if (patchedReader != null)
                patchedReader.close();
        }

        // Unequal maps mean some key was added or removed, or its value changed. The loop below
        // works out which.
        if (!baseProps.equals(patchedProps))
        {
            boolean isDifferent = false;

            StringBuilder added = new StringBuilder();
            StringBuilder removed = new StringBuilder();
            StringBuilder diff = new StringBuilder();

            // Look through the patched properties to build added and modified list
            for (Map.Entry<Object, Object> property : patchedProps.entrySet())
            {
                if (!baseProps.containsKey(property.getKey()))
                {
                    isDifferent = true;
                    if (added.length() > 0)
                        added.append(",");
                    added.append(property.getKey() + "=" + property.getValue());
                }
                else if (!baseProps.get(property.getKey()).equals(property.getValue()))
                {
                    isDifferent = true;
                    if (diff.length() > 0)
                        diff.append(",");
                    diff.append(property.getKey() + "=" + property.getValue());
                }

                // Each patched key is dropped from baseProps, whether or not it matched. After the
                // loop only the keys missing from the patched file remain, and they are reported
                // as removed.
                baseProps.remove(property.getKey());
            }

            // Check for any remaining entries in base properties
            // - i.e. properties that were in base but not patched
            if (!baseProps.isEmpty())
            {
                isDifferent = true;
                for (Map.Entry<Object, Object> property : baseProps.entrySet())
                {
                    if (removed.length() > 0)
                        removed.append(",");
                    removed.append(property.getKey() + "=" + property.getValue());
                }
            }

            if (isDifferent)
            {
                _log.finest("Comparing " +
                            file1.getCanonicalPath() +
                            " vs " +
                            file2.getCanonicalPath() +
                            " using PropertiesDiffHandler has found diffs");
            }

            if (_report != null && isDifferent)
            {
                // The sections are joined with no separator, so the result looks like "Added
                // properties: a=1,b=2Removed properties: c=3".
                String diffString = "";
                if (added.length() > 0)
                    diffString += "Added properties: " + added.toString();
                if (diff.length() > 0)
                    diffString += "Diff properties: " + diff.toString();
                if (removed.length() > 0)
                    diffString += "Removed properties: " + removed.toString();

                _report.addDiff(entryName, diffString, null);
            }
            // The result reflects the comparison even when no report is set.
            return isDifferent;
        }

        return false;
    }

    @Override
    public void setDiffReport(DiffReport report)
    {
        _report = report;
    }
}
