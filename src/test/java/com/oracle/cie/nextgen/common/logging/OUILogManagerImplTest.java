/*
 * Sets up installer logging in a scratch folder and writes one message. It then registers an
 * inventory as the permanent location and copies the log there twice. The three system properties
 * are in place only while the singleton is first obtained and are cleared right after.
 */
package com.oracle.cie.nextgen.common.logging;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.logging.Logger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OUILogManagerImplTest {
    @TempDir
    Path tmp;

    @Test
    void logsSessionAndCopiesLogsToPermanentLocation() throws Exception {
        System.setProperty("oracle.installer.scratchPath", tmp.resolve("scratch").toString());
        System.setProperty("oracle.installer.timestamp", "2024-01-02_03-04-05PM");
        System.setProperty("oracle.installer.logPrefix", "session");
        OUILogManager manager;
        try {
            // The log name is built from the prefix and the timestamp plus .log inside the scratch
            // folder, as the path check below shows.
            manager = OUILogManagerImpl.getInstance();
        } finally {
            System.clearProperty("oracle.installer.scratchPath");
            System.clearProperty("oracle.installer.timestamp");
            System.clearProperty("oracle.installer.logPrefix");
        }
        manager.setupLogging();
        Logger.getLogger("com.oracle.cie.nextgen.test").info("session message");
        File log = manager.getLogPath(false);
        assertEquals(tmp.resolve("scratch/session2024-01-02_03-04-05PM.log").toFile(), log);
        assertTrue(log.isFile());

        File inventory = Files.createDirectories(tmp.resolve("inventory")).toFile();
        // Records the permanent location in permLog.properties in the scratch folder. The
        // permanent log path becomes logs/ plus the same file name under the inventory.
        manager.populatePermLogProperties("CENTRAL_INVENTORY", inventory.getPath());
        assertTrue(new File(tmp.toFile(), "scratch/permLog.properties").isFile());
        assertEquals(new File(inventory, "logs/" + log.getName()), manager.getLogPath(true));

        manager.copyToPermanentLocation();
        manager.copyToPermanentLocation();
        Path copy = manager.getLogPath(true).toPath();
        // The copy gets mode rw-r-----. The second copy lands beside it with the suffix .1, and
        // the first keeps the logged message.
        assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
        // a second copy never overwrites the first
        assertTrue(new File(copy + ".1").isFile());
        assertTrue(Files.readString(copy).contains("session message"));
    }
}
