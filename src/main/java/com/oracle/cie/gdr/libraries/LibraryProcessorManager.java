/*
 * Keeps a static queue of library work orders, synchronized on the class: handlers add orders
 * through addWorkOrder(), and processLibraries() writes them and then empties the queue, so orders
 * added later wait for the next call. The queue is keyed by the library's absolute file, so a
 * library queued twice is written once, from its last order. Each WorkOrder builds the manifest
 * Class-Path first, then writes the jar, copying entry contents in for merged types.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.helpers.LibraryRegenerationHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Logger;

/**
 * Collects the libraries to write and writes each once. A manifest library is a jar whose manifest
 * Class-Path lists its entries relative to it; a merged jar holds the contents of its entries
 * (only the named ones of an entry with includes; the first of equal names wins), with the
 * Class-Path of the merged jars when the library keeps a classpath. Working on an installed home
 * (deinstall mode, as library regeneration does), a library is written only when
 * LibraryRegenerationHelper finds it must be regenerated.
 */
public class LibraryProcessorManager
{
    private static final Logger _log = Logger.getLogger(LibraryProcessorManager.class.getName());

    /**
     * Insertion-ordered, so libraries are written in the order first queued; put() for a file
     * already present replaces its order but keeps that first position.
     */
    private static final Map<File, WorkOrder> _workOrders = new LinkedHashMap<File, WorkOrder>();

    private LibraryProcessorManager()
    {
    }

    /**
     * @param entries The entry files, each with the names to take from it (null for all).
     * @param owner The component or feature set that defines the library.
     */
    static synchronized void addWorkOrder(File library, LibraryKey key, boolean classpath, Map<File, List<String>> entries,
                                          Object owner, Mode mode)
    {
        // Regeneration applies only when the mode is non-null and in deinstall mode; with a null
        // mode the library is always written.
        _workOrders.put(library.getAbsoluteFile(), new WorkOrder(key.getType(), classpath, entries, owner,
                                                                 mode != null && mode.isDeInstallMode()));
    }

    /**
     * Writes every queued library, then empties the queue.
     */
    public static synchronized void processLibraries() throws LibraryException
    {
        try
        {
            for (Map.Entry<File, WorkOrder> order : _workOrders.entrySet())
            {
                WorkOrder workOrder = order.getValue();
                // Outside regeneration every order is written; during regeneration
                // LibraryRegenerationHelper decides for each library from its file, type name,
                // entry files and owner.
                if (!workOrder._regeneration || LibraryRegenerationHelper.getInstance().regenerate(order.getKey(),
                    workOrder._type.name(), workOrder._entries.keySet(), workOrder._owner))
                {
                    _log.fine("Writing library " + order.getKey());
                    workOrder.write(order.getKey());
                }
            }
        }
        catch (IOException e)
        {
            throw new LibraryException(e);
        }
        finally
        {
            // Runs even when a write fails, so a later call never rewrites stale orders; orders
            // after the failing one are dropped unwritten.
            _workOrders.clear();
        }
    }

    private static class WorkOrder
    {
        private final LibraryType _type;
        private final boolean _merged;
        private final boolean _classpath;
        private final Map<File, List<String>> _entries;
        private final Object _owner;
        private final boolean _regeneration;

        WorkOrder(LibraryType type, boolean classpath, Map<File, List<String>> entries, Object owner, boolean regeneration)
        {
            _type = type;
            // Every type except manifest, including none and runtime, is handled as merged.
            _merged = !type.isManifest();
            _classpath = classpath;
            // The copy keeps the caller's iteration order, which fixes the Class-Path order and
            // decides which duplicate name wins.
            _entries = new LinkedHashMap<File, List<String>>(entries);
            _owner = owner;
            _regeneration = regeneration;
        }

        void write(File library) throws IOException
        {
            Path dir = library.getAbsoluteFile().getParentFile().toPath().normalize();
            Files.createDirectories(dir);
            Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            Set<String> classpath = new LinkedHashSet<String>();
            // For a manifest library lib/a.jar with entry modules/b.jar in the same home, dir is
            // lib and the Class-Path gets ../modules/b.jar.
            if (!_merged)
            {
                for (File entry : _entries.keySet())
                {
                    classpath.add(relative(dir, entry.toPath()));
                }
            }
            else if (_classpath)
            {
                // A merged jar that keeps a classpath carries over each entry's own Class-Path,
                // rebased from the entry's directory onto the library's.
                for (File entry : _entries.keySet())
                {
                    classpath.addAll(getClasspath(dir, entry));
                }
            }
            if (!classpath.isEmpty())
            {
                manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, String.join(" ", classpath));
            }
            // A manifest library ends up as a jar holding only this manifest.
            try (JarOutputStream out = new JarOutputStream(new FileOutputStream(library), manifest))
            {
                if (_merged)
                {
                    Set<String> written = new HashSet<String>();
                    for (Map.Entry<File, List<String>> entry : _entries.entrySet())
                    {
                        merge(entry.getKey(), entry.getValue(), out, written);
                    }
                }
            }
        }

        private static void merge(File file, List<String> includes, JarOutputStream out, Set<String> written)
            throws IOException
        {
            // The IOException ends processLibraries(), which then clears the whole queue.
            if (!file.isFile())
            {
                throw new IOException("Library entry does not exist: " + file);
            }
            try (JarFile jar = new JarFile(file))
            {
                for (JarEntry entry : java.util.Collections.list(jar.entries()))
                {
                    String name = entry.getName();
                    // Skips the entry's own manifest, names missing from a non-null includes list
                    // (exact, case-sensitive match), signature files such as META-INF/CERT.RSA,
                    // and names already written. written.add() is evaluated last, so a name
                    // skipped for another reason is not reserved.
                    if (name.equalsIgnoreCase(JarFile.MANIFEST_NAME) || (includes != null && !includes.contains(name))
                        || name.toUpperCase().matches("META-INF/[^/]+\\.(SF|RSA|DSA|EC)") || !written.add(name))
                    {
                        continue;
                    }
                    out.putNextEntry(new JarEntry(name));
                    try (InputStream in = jar.getInputStream(entry))
                    {
                        in.transferTo(out);
                    }
                    out.closeEntry();
                }
            }
        }

        private static List<String> getClasspath(Path dir, File jarFile) throws IOException
        {
            List<String> paths = new ArrayList<String>();
            try (JarFile jar = new JarFile(jarFile))
            {
                Manifest manifest = jar.getManifest();
                String value = manifest != null ? manifest.getMainAttributes().getValue(Attributes.Name.CLASS_PATH) : null;
                if (value != null)
                {
                    for (String path : value.trim().split("\\s+"))
                    {
                        // Class-Path values are relative to the entry jar: for /h/modules/b.jar
                        // listing c.jar, resolveSibling gives /h/modules/c.jar, which relative()
                        // turns into ../modules/c.jar for a library in /h/lib.
                        paths.add(relative(dir, jarFile.getAbsoluteFile().toPath().resolveSibling(path)));
                    }
                }
            }
            return paths;
        }

        private static String relative(Path dir, Path file)
        {
            // Normalizing first removes . and .. segments before relativize(); separators become /
            // because Class-Path values are URL-style paths.
            return dir.relativize(file.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '/');
        }
    }
}
