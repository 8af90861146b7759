/*
 * Writes three oraparam ini files and an old merged output into a temporary folder. It then runs
 * the merger over that folder and checks, key by key, how conflicting values are resolved in the
 * merged file.
 */
package com.oracle.cie.nextgen.common.iniMerger;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OraparamIniMergerTest {
    @TempDir
    Path tmp;

    @Test
    void mergesOraparamFiles() throws Exception {
        Files.writeString(tmp.resolve("a.ini"), "[Oracle]\nJAVA_VERSION=1.7\nUMASK=027\nEXT_CLASSPATH=a.jar,b.jar\n"
                + "USEJDKONLY=false\nDISTRIBUTION=x\nINSTALL_CLASS=a.Installer\n[Generic Prereqs]\nP=1\nQ=1\n");
        Files.writeString(tmp.resolve("b.ini"), "[Oracle]\n# comment\nJAVA_VERSION=1.8\nUMASK=22\nEXT_CLASSPATH=b.jar,c.jar\n"
                + "USEJDKONLY=TRUE\nDISTRIBUTION=y\nINSTALL_CLASS=b.Installer\n[Generic Prereqs]\nP=2\nQ=1\n");
        Files.writeString(tmp.resolve("c.ini"), "[Oracle]\nJAVA_VERSION=1.6.0\nLOG_LOCATION=ORACLE_HOME\nFEATURESET_UNINSTALL_SUPPORTED=true\n");
        // An old output file with a STALE key is there from the start. The key count below shows
        // that the key does not survive the merge.
        Files.writeString(tmp.resolve(OraparamIniMerger.DEFAULT_INI_FILE_NAME), "[Oracle]\nSTALE=1\n");
        OraparamIniMerger merger = new OraparamIniMerger(tmp.toString());
        merger.merge();

        List<String> merged = Files.readAllLines(Path.of(merger.getFileLocation()));
        // The lines before the Generic Prereqs header make up the Oracle section.
        List<String> oracle = merged.subList(0, merged.indexOf("[Generic Prereqs]"));
        List<String> prereqs = merged.subList(merged.indexOf("[Generic Prereqs]"), merged.size());
        // Each expected line appears exactly once. The higher JAVA_VERSION wins and UMASK is
        // padded to four digits. Classpath entries are joined in order without duplicates, and
        // TRUE beats false. LOG_LOCATION becomes CENTRAL_INVENTORY, the differing DISTRIBUTION
        // values become one comment, and INSTALL_CLASS is replaced by a fixed controller.
        for (String line : new String[] { "JAVA_VERSION=1.8", "UMASK=0022", "EXT_CLASSPATH=a.jar,b.jar,c.jar", "USEJDKONLY=TRUE",
                                          "LOG_LOCATION=CENTRAL_INVENTORY", "#DISTRIBUTION=x,y",
                                          "INSTALL_CLASS=com.oracle.cie.wizard.WizardController" })
            assertEquals(1, oracle.stream().filter(line::equals).count(), line + " in " + merged);
        // Eight keyed lines: the seven above plus FEATURESET_UNINSTALL_SUPPORTED. STALE is gone,
        // and so is the comment line from b.ini.
        assertEquals(8, oracle.stream().filter(l -> l.contains("=")).count(), merged.toString());
        // In other sections an agreed value stays as is, while differing values become a comment
        // listing both. The file ends with an empty line.
        assertEquals(List.of("[Generic Prereqs]", "Q=1", "#P=1,2", ""), prereqs);
    }
}
