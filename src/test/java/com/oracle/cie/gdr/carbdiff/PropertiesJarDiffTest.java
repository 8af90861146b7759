/*
 * Checks that a jar diff with the properties handler compares .properties entries by key and
 * value, while other entries are reported as changed, added or removed.
 */
package com.oracle.cie.gdr.carbdiff;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.DiffReport;
import com.oracle.cie.common.util.JarDiff;
import com.oracle.cie.gdr.carbdiff.handlers.PropertiesDiffHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PropertiesJarDiffTest {

    @TempDir
    File dir;

    /**
     * Entries alternate name and content, written one byte per char.
     */
    private File jar(String name, String... entries) throws Exception {
        File f = new File(dir, name);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry(entries[i]));
                out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return f;
    }

    @Test
    void reportsPropertyAndEntryDifferences() throws Exception {
        File base = jar("base.jar", "a.properties", "# one\nk1=v1\nk2=v2\n", "b.txt", "same", "c.txt", "old", "gone.txt", "x");
        File patched = jar("patched.jar", "a.properties", "k2=v2\nk1=changed\nk3=new\n", "b.txt", "same", "c.txt", "new", "added.txt", "y");
        DiffReport report = new DiffReport();
        // diff returns true when it finds any difference.
        assertTrue(new JarDiff(report, new PropertiesDiffHandler(null)).diff(base, patched));
        String text = report.toString();
        // k3 is new and k1 changed from v1, while k2 and the dropped comment go unreported.
        assertTrue(text.contains("a.properties: Added properties: k3=newDiff properties: k1=changed"), text);
        assertTrue(text.contains("c.txt: changed") && text.contains("added.txt: added") && text.contains("gone.txt: removed"), text);
        // b.txt is identical in both jars, so it is not mentioned.
        assertFalse(text.contains("b.txt"), text);

        // Only comments and order differ: the handler finds the properties equal.
        File reordered = jar("reordered.jar", "a.properties", "k2=v2\n# other\nk1=v1\n", "b.txt", "same", "c.txt", "old", "gone.txt", "x");
        assertFalse(new JarDiff(new DiffReport(), new PropertiesDiffHandler(null)).diff(base, reordered));
    }
}
