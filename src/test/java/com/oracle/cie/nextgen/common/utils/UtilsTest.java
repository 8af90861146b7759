/*
 * Tests Java home validation and scratch folder setup. Fake Java homes are built in the temporary
 * folder with a bin/java shell script that forwards to the running JVM, so version checks see a
 * real JVM; a bin/javac file marks a JDK. Oraparam settings come from a generated ini file named
 * by a system property. The after-each hook clears that property along with the scratch path and
 * timestamp properties.
 */
package com.oracle.cie.nextgen.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UtilsTest {
    @TempDir
    Path tmp;

    @AfterEach
    void reset() {
        System.clearProperty(DefaultOraparamIni.ORAPARAM_PROPERTY);
        System.clearProperty("oracle.installer.scratchPath");
        System.clearProperty("oracle.installer.timestamp");
    }

    // A Java home laid out as JdkHelper expects, whose bin/java runs the java of this JVM.
    private String javaHome(String name, boolean jdk) throws IOException {
        Path bin = Files.createDirectories(tmp.resolve(name + "/bin"));
        Files.createDirectories(tmp.resolve(name + "/lib"));
        Files.createFile(tmp.resolve(name + "/lib/rt.jar"));
        // The script execs the java of java.home with all of its arguments, so it needs a POSIX
        // shell and the executable bit set next.
        Path java = Files.writeString(bin.resolve("java"),
                "#!/bin/sh\nexec '" + System.getProperty("java.home") + "/bin/java' \"$@\"\n");
        java.toFile().setExecutable(true);
        if (jdk)
            Files.createFile(bin.resolve("javac"));
        return tmp.resolve(name).toString();
    }

    private void oraparam(String oracleSection) throws IOException {
        // The file is named from the section's hash code, so each distinct setting gets its own
        // file.
        Path ini = Files.writeString(tmp.resolve(oracleSection.hashCode() + ".ini"), "[Oracle]\n" + oracleSection);
        System.setProperty(DefaultOraparamIni.ORAPARAM_PROPERTY, ini.toString());
    }

    private static String refusal(String candidate) {
        // Returns the refusal message so it can be compared with the expected NLS text.
        return assertThrows(JavaHomeException.class, () -> JavaHomeHelper.getValidCandidateJavaHome(candidate)).getMessage();
    }

    @Test
    void validatesJavaHomes() throws Exception {
        String jdk = javaHome("jdk", true);
        String jre = javaHome("jre", false);
        // An accepted home comes back as a canonical path.
        assertEquals(new File(jdk).getCanonicalPath(), JavaHomeHelper.getValidCandidateJavaHome(jdk));
        // a Java home variable set for the first time, without an old value
        assertEquals(new File(jdk).getCanonicalPath(),
                     JavaHomeHelper.getValidJavaHomeUpdateCandidate("JAVA_HOME", null, jdk, tmp.toString()));
        // The bin folder is not a Java home itself, so it is refused with S_NOT_JAVA_HOME.
        assertEquals(NLS.getMsg("S_NOT_JAVA_HOME", jdk + "/bin"), refusal(jdk + "/bin"));
        oraparam("USEJDKONLY=TRUE\n");
        // With USEJDKONLY=TRUE, a home without javac is refused as not a JDK.
        assertEquals(NLS.getMsg("S_NOT_JDK", jre), refusal(jre));
        // the version comes from the JVM of the home, checked against JAVA_VERSION
        oraparam("JAVA_VERSION=99.0\n");
        // This oraparam replaces the previous one, so USEJDKONLY no longer applies. The refusal is
        // now the version, and the message names the required 99.0.
        assertEquals(NLS.getMsg("S_INVALID_JAVA_VERSION", jre, "99.0"), refusal(jre));
    }

    @Test
    void createsAndChecksScratchFolder() throws Exception {
        String scratch = Bootstrap.initScratchLoc(tmp.resolve("scratch").toFile());
        assertTrue(new File(scratch).isDirectory());
        assertEquals(scratch, System.getProperty("oracle.installer.scratchPath"));

        // A semicolon in the path is rejected before anything is created, and the message shows
        // the canonical path.
        File bad = tmp.resolve("a;b").toFile();
        IOException e = assertThrows(IOException.class, () -> Bootstrap.initScratchLoc(bad));
        assertEquals(NLS.getMsg("S_INVALID_CHARS_IN_PATH", bad.getCanonicalPath()), e.getMessage());
        assertFalse(bad.exists());

        // without a location, a fresh folder in the temp area, suffixed when the name is taken
        System.clearProperty("oracle.installer.scratchPath");
        // A unique timestamp keeps runs apart. The scratch path property is cleared before each
        // call, because initScratchLoc sets it.
        System.setProperty("oracle.installer.timestamp", "-nextgen-test-" + System.nanoTime());
        File first = new File(Bootstrap.initScratchLoc("Test"));
        System.clearProperty("oracle.installer.scratchPath");
        File second = new File(Bootstrap.initScratchLoc("Test"));
        assertTrue(first.delete() && second.delete());
        // The second call finds the name taken and adds _1, and both folders sit directly in the
        // temp folder.
        assertEquals(first.getPath() + "_1", second.getPath());
        assertEquals(new File(Bootstrap.getTempDir()), first.getParentFile());
    }
}
