/*
 * Checks three small helpers: where the inventory pointer file sits under a home, how dotted
 * version strings compare, and how a directory verifier records a tree and later detects a changed
 * file.
 */
package com.oracle.cie.nextgen.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.nextgen.common.inventory.InventoryUtils;
import com.oracle.cie.nextgen.common.version.VersionHelper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NextgenHelpersTest {
    @TempDir
    Path tmp;

    @Test
    void findsInventoryPointer() {
        // The boolean chooses between oraInst.loc at the home root and inventory/inv.loc below it.
        assertEquals(new File("/oh", "oraInst.loc"), InventoryUtils.getInvPtrFileForOracleHome("/oh", true));
        assertEquals(new File("/oh", "inventory/inv.loc"), InventoryUtils.getInvPtrFileForOracleHome("/oh", false));
    }

    @Test
    void comparesVersions() {
        // Missing trailing parts count as equal, so 1.8 matches 1.8.0. Parts compare as numbers,
        // so 1.10 beats 1.9.9 and 17.0.2 beats 1.8.0.292.
        assertEquals(0, VersionHelper.compare("1.8", "1.8.0"));
        assertEquals(1, VersionHelper.compare("17.0.2", "1.8.0.292"));
        assertEquals(1, VersionHelper.compare("1.10", "1.9.9"));
        // The third argument limits the comparison to the first two parts, so 1.8.1 and 1.8.2 tie.
        assertEquals(0, VersionHelper.compare("1.8.1", "1.8.2", 2));
        assertEquals(1, VersionHelper.compare("11", ""));
        assertTrue(VersionHelper.isValidVersion("12.2.1"));
        assertFalse(VersionHelper.isValidVersion("1.x"));
        assertFalse(VersionHelper.isValidVersion(""));
    }

    @Test
    void verifiesExpandedDirectory() throws Exception {
        Path dir = Files.createDirectories(tmp.resolve("expanded/sub"));
        Files.writeString(dir.resolve("a.txt"), "a");
        DirectoryVerifier verifier = new DirectoryVerifier(tmp.resolve("expanded").toFile());
        // verify fails before save, passes right after it, and fails again once a file's content
        // changes.
        assertFalse(verifier.verify());
        verifier.save();
        assertTrue(verifier.verify());
        Files.writeString(dir.resolve("a.txt"), "changed");
        assertFalse(verifier.verify());
    }
}
