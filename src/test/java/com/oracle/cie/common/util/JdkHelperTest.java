/*
 * Checks that JdkHelper recognizes a JDK home and reports its vendor, version and VM type, using a
 * fake JDK built in a JUnit temporary directory. A second test checks how the running Java version
 * is parsed from the java.version system property.
 */
package com.oracle.cie.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JdkHelperTest {

    @TempDir
    File _dir;

    @Test
    void javaHomeChecks() throws IOException {
        File home = new File(_dir, "jdk");
        new File(home, "jre/lib").mkdirs();
        // The empty rt.jar carries only a manifest. Its vendor and version attributes are the only
        // place the fake home records the values asserted below.
        Manifest mf = new Manifest();
        mf.getMainAttributes().putValue("Manifest-Version", "1.0");
        mf.getMainAttributes().putValue("Implementation-Vendor", "Sun Microsystems Inc.");
        mf.getMainAttributes().putValue("Implementation-Version", "1.8.0_202");
        try (OutputStream os = new FileOutputStream(new File(home, "jre/lib/rt.jar"))) {
            new JarOutputStream(os, mf).close();
        }
        assertTrue(JdkHelper.isJavaHome(home.getPath()));
        assertEquals("Sun", JdkHelper.getJdkVendor(home));
        assertEquals("1.8.0_202", JdkHelper.getJdkVersion(home.getPath()));
        assertEquals(JdkHelper.HOTSPOT, JdkHelper.getVMType(home));

        // _dir holds the JDK only one level down and has no jre/lib/rt.jar of its own, so the
        // lookups fall back to "Unknown" and an empty version.
        assertFalse(JdkHelper.isJavaHome(_dir));
        assertEquals("Unknown", JdkHelper.getJdkVendor(_dir));
        assertEquals("", JdkHelper.getJdkVersion(_dir));

        // Adding a jre/lib/amd64/jrockit directory turns the same home into a JRockit one, and the
        // vendor then reads Oracle although the manifest still says Sun.
        new File(home, "jre/lib/amd64/jrockit").mkdirs();
        assertEquals("Oracle", JdkHelper.getJdkVendor(home));
        assertEquals(JdkHelper.JROCKIT, JdkHelper.getVMType(home));
    }

    @Test
    void currentJavaVersionForms() {
        // java.version is a JVM-wide property, so it is restored in finally for any later test in
        // the same JVM.
        String saved = System.getProperty("java.version");
        try {
            // The expected mapping is "1.8.0_181" to 1.8, "17" to 17.0, and "17-ea" to 17.0 with
            // the early-access suffix dropped.
            String[] forms = { "1.8.0_181", "17", "17-ea" };
            double[] values = new double[forms.length];
            for (int i = 0; i < forms.length; i++) {
                System.setProperty("java.version", forms[i]);
                values[i] = JdkHelper.getCurrentJavaVersion();
            }
            assertArrayEquals(new double[] { 1.8, 17.0, 17.0 }, values);
            // This runs while java.version is still "17-ea", the last form set, so MaxPermSize is
            // reported unsupported for Java 17.
            assertFalse(JdkHelper.isMaxPermSizeSupported());
        } finally {
            System.setProperty("java.version", saved);
        }
    }
}
