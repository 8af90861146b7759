package com.oracle.cie.common.util;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Reads a jar (mode 0), or writes a new one (mode 1) entry by entry.
 */
public class JarHelper
{
    private static final Logger _logger = Logger.getLogger(JarHelper.class.getName());

    private static final int WRITE = 1;

    private File _file;
    private JarFile _jar;
    private JarOutputStream _out;
    private Manifest _manifest;
    private List<String> _entries = new ArrayList<String>();

    /**
     * Opens a jar for reading.
     */
    public JarHelper(File file) throws IOException
    {
        this(file, 0, null);
    }

    public JarHelper(String path) throws IOException
    {
        this(new File(path));
    }

    /**
     * @param mode 0 to read the jar, 1 to create it (an existing file is replaced).
     */
    public JarHelper(File file, int mode) throws IOException
    {
        this(file, mode, null);
    }

    /**
     * @param mode 0 to read the jar, 1 to create it (an existing file is replaced).
     * @param manifest the manifest written first into a created jar, or null for none.
     */
    public JarHelper(File file, int mode, Manifest manifest) throws IOException
    {
        _file = file;
        if (mode == WRITE)
        {
            _manifest = manifest;
            OutputStream os = new FileOutputStream(file);
            _out = manifest == null ? new JarOutputStream(os) : new JarOutputStream(os, manifest);
            if (manifest != null)
            {
                _entries.add(JarFile.MANIFEST_NAME);
            }
        }
        else
        {
            _jar = new JarFile(file);
            for (Enumeration<JarEntry> e = _jar.entries(); e.hasMoreElements();)
            {
                _entries.add(e.nextElement().getName());
            }
        }
    }

    /**
     * @return the entry names in jar order; when writing, the entries written so far.
     */
    public Collection<String> getEntries()
    {
        return Collections.unmodifiableList(_entries);
    }

    /**
     * @return the jar being read, or null when writing.
     */
    public JarFile getJar()
    {
        return _jar;
    }

    public Manifest getManifest() throws IOException
    {
        return _jar != null ? _jar.getManifest() : _manifest;
    }

    /**
     * @return the entry, also found for a directory given without its trailing slash; null if
     * there is none or the jar is being written.
     */
    public JarEntry getJarEntry(String name)
    {
        return _jar == null ? null : _jar.getJarEntry(name);
    }

    public InputStream getInputStream(String name) throws IOException
    {
        JarEntry entry = getJarEntry(name);
        if (entry == null)
        {
            throw new IOException("No entry " + name + " in " + _file);
        }
        return _jar.getInputStream(entry);
    }

    /**
     * Writes the content of an entry to a file.
     */
    public void extract(JarEntry entry, File target) throws IOException
    {
        try (InputStream in = _jar.getInputStream(entry))
        {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Extracts the entries whose target file the filter accepts into a directory.
     */
    public void extract(File dir, FileFilter filter) throws IOException
    {
        String base = dir.getCanonicalPath();
        for (String name : _entries)
        {
            File target = new File(dir, name);
            String path = target.getCanonicalPath();
            if (!path.equals(base) && !path.startsWith(base + File.separator))
            {
                throw new IOException("Entry " + name + " in " + _file + " is outside " + dir);
            }
            if (filter != null && !filter.accept(target))
            {
                continue;
            }
            if (name.endsWith("/"))
            {
                target.mkdirs();
                continue;
            }
            target.getParentFile().mkdirs();
            extract(_jar.getJarEntry(name), target);
        }
    }

    /**
     * Writes a file as an entry.
     */
    public void append(String name, File file) throws IOException
    {
        try (InputStream in = new FileInputStream(file))
        {
            append(name, in);
        }
    }

    /**
     * Writes the stream as an entry and closes it.
     */
    public void append(String name, InputStream in) throws IOException
    {
        try (InputStream is = in)
        {
            _out.putNextEntry(new JarEntry(name));
            is.transferTo(_out);
            _out.closeEntry();
            _entries.add(name);
        }
    }

    /**
     * Writes a directory tree as entries named by their path below dir.
     * @param includeDir true to start the names with the directory's own name.
     */
    public void append(File dir, boolean includeDir) throws IOException
    {
        appendTree(dir, includeDir ? dir.getName() + "/" : "");
    }

    private void appendTree(File dir, String prefix) throws IOException
    {
        if (!prefix.isEmpty())
        {
            _out.putNextEntry(new JarEntry(prefix));
            _out.closeEntry();
            _entries.add(prefix);
        }
        File[] children = dir.listFiles();
        if (children == null)
        {
            return;
        }
        java.util.Arrays.sort(children);
        for (File child : children)
        {
            if (child.isDirectory())
            {
                appendTree(child, prefix + child.getName() + "/");
            }
            else
            {
                append(prefix + child.getName(), child);
            }
        }
    }

    /**
     * Closes the jar; a written jar is finished. A failure is logged.
     */
    public void close()
    {
        try
        {
            if (_jar != null)
            {
                _jar.close();
            }
            if (_out != null)
            {
                _out.close();
            }
        }
        catch (IOException e)
        {
            _logger.log(Level.WARNING, "Unable to close " + _file, e);
        }
    }
}
