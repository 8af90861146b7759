/*
 * Exercises the archive helpers on archives written into a per-test temporary directory.
 * ArchiveFilter copies a jar through include and exclude rules, recursing into a nested jar.
 * ArchiveIncludeExclude matching is checked for globs and exact names. JarUtils inspects and
 * extracts entries. ZipHelper unzips while keeping Unix execute bits and refusing entries that
 * point outside the destination.
 */
package com.oracle.cie.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ArchiveTest {

    @TempDir
    File _dir;

    /** Writes a jar; names ending in "/" become directory entries, the others hold their name. */
    private static byte[] jar(String... names) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream out = new JarOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new JarEntry(name));
                // Entries named lib…jar instead hold a nested jar with x.txt and y.txt, so filters
                // have something to recurse into.
                if (name.startsWith("lib") && name.endsWith(".jar"))
                    out.write(jar("x.txt", "y.txt"));
                else if (!name.endsWith("/"))
                    out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // The bytes are read only after try-with-resources closes the stream, which writes the
        // jar's central directory.
        return bytes.toByteArray();
    }

    private File write(String name, byte[] content) throws IOException {
        File f = new File(_dir, name);
        Files.write(f.toPath(), content);
        return f;
    }

    private static ArchiveIncludeExclude dest(String dest) {
        // A rule with only a destination name, which the tests use as an exact entry match.
        return new ArchiveIncludeExclude(dest, null, null);
    }

    @Test
    void filtersJarAndNestedJar() throws IOException {
        String inner = "lib/inner.jar";
        // The outer jar holds a.txt, b.txt, the directory lib/ and lib/inner.jar.
        File jar = write("in.jar", jar("a.txt", "b.txt", "lib/", inner));
        ArchiveIncludeExclude innerRule = dest(inner);
        // Within the nested jar only x.txt is to be kept.
        innerRule.getInners().add(dest("x.txt"));

        // the nested jar is filtered into java.io.tmpdir
        String tmp = System.getProperty("java.io.tmpdir");
        // The system temp directory is pointed at the test directory for the filter call and
        // restored in finally, so later tests see the original value.
        System.setProperty("java.io.tmpdir", _dir.getPath());
        File out;
        try {
            out = new ArchiveFilter(jar, new File(_dir, "out/out.jar"), Arrays.asList(dest("a.txt"), innerRule), null).apply();
        } finally {
            System.setProperty("java.io.tmpdir", tmp);
        }

        // Only the two included entries survive; b.txt and the lib/ directory are dropped.
        assertEquals(Arrays.asList("a.txt", inner), JarUtils.getJarEntries(out, null));
        File nested = JarUtils.extractIntoTempFile(out, inner);
        assertEquals(Collections.singletonList("x.txt"), JarUtils.getJarEntries(nested, null));
        nested.delete();
        // Excluding with the pattern ".*" removes every entry, and the test expects apply to
        // return null instead of a file.
        assertNull(new ArchiveFilter(jar, new File(_dir, "none.jar"), null,
                                     Collections.singletonList(new ArchiveIncludeExclude(null, ".*", null))).apply());
    }

    @Test
    void includeExcludeRules() {
        List<ArchiveIncludeExclude> includes = Collections.singletonList(new ArchiveIncludeExclude(null, null, "lib/*.jar"));
        // In the third argument "*" stays within one path segment, so "lib/sub/a.jar" is refused,
        // while "**" below crosses segments.
        assertTrue(ArchiveFilter.accept("lib/a.jar", includes, null, false));
        assertFalse(ArchiveFilter.accept("lib/sub/a.jar", includes, null, false));
        assertTrue(new ArchiveIncludeExclude(null, null, "lib/**").matches("lib/sub/a.jar"));
        // The second argument must match the whole name, so "a" does not match "ab".
        assertFalse(new ArchiveIncludeExclude(null, "a", null).matches("ab"));
        List<ArchiveIncludeExclude> a = Collections.singletonList(dest("a"));
        // When one rule is both include and exclude, the name is accepted with the last argument
        // false and refused with it true.
        assertTrue(ArchiveFilter.accept("a", a, a, false));
        assertFalse(ArchiveFilter.accept("a", a, a, true));
        // With no includes, a name that matches no exclude is accepted.
        assertTrue(ArchiveFilter.accept("b", null, a, false));
    }

    @Test
    void inspectsAndExtractsJarEntries() throws IOException {
        File jar = write("j.jar", jar("dir/", "dir/ab", "dir/c.txt", "lib/n.jar"));
        File text = write("t.txt", "plain".getBytes(StandardCharsets.UTF_8));

        assertTrue(JarUtils.isArchive(jar));
        assertFalse(JarUtils.isArchive(text));
        // Given only "n.jar", this finds the lib/n.jar entry, while contains below needs the full
        // path.
        assertTrue(JarUtils.isArchive(jar, "n.jar"));
        assertFalse(JarUtils.isArchive(jar, "dir/c.txt"));
        assertTrue(JarUtils.contains(jar, "dir/c.txt"));
        assertFalse(JarUtils.contains(jar, "c.txt"));
        // The pattern "dir/.+" skips the "dir/" directory entry itself and lib/n.jar.
        assertEquals(Arrays.asList("dir/ab", "dir/c.txt"), JarUtils.getJarEntries(jar, "dir/.+"));
        File ab = JarUtils.extractIntoTempFile(jar, "dir/ab");
        // The content equals the name because jar() writes each plain entry's name as its bytes.
        assertEquals("dir/ab", new String(Files.readAllBytes(ab.toPath()), StandardCharsets.UTF_8));
        ab.delete();
        // A missing entry yields null rather than an exception.
        assertNull(JarUtils.extractIntoTempFile(jar, "missing.txt"));
    }

    @Test
    void unzipKeepsExecBitAndRefusesEscapes() throws IOException {
        File zip = new File(_dir, "z.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip)) {
            for (String name : new String[] { "bin/run.sh", "doc.txt" }) {
                ZipArchiveEntry e = new ZipArchiveEntry(name);
                // Octal Unix modes: 0100755 is a regular file with rwxr-xr-x, 0100644 one with
                // rw-r--r--.
                e.setUnixMode(name.endsWith(".sh") ? 0100755 : 0100644);
                out.putArchiveEntry(e);
                out.write(name.getBytes(StandardCharsets.UTF_8));
                out.closeArchiveEntry();
            }
        }
        File dest = new File(_dir, "dest");
        ZipHelper.unzip(zip, dest);
        assertTrue(new File(dest, "bin/run.sh").canExecute());
        assertFalse(new File(dest, "doc.txt").canExecute());
        assertTrue(ZipHelper.isZipFile(zip));

        File evil = new File(_dir, "evil.zip");
        try (ZipArchiveOutputStream out = new ZipArchiveOutputStream(evil)) {
            // "../escaped.txt" resolves outside dest2, so unzip must throw and leave no file
            // beside it.
            out.putArchiveEntry(new ZipArchiveEntry("../escaped.txt"));
            out.write(1);
            out.closeArchiveEntry();
        }
        assertThrows(IOException.class, () -> ZipHelper.unzip(evil, new File(_dir, "dest2")));
        assertFalse(new File(_dir, "escaped.txt").exists());
    }
}
