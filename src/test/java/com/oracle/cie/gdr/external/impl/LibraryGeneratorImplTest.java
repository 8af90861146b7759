/*
 * Checks LibraryGeneratorImpl against a copied home in which lib/a.jar no longer matches the
 * merged library lib/all_1.0.0.jar. A query must report that library without rewriting it.
 * Regeneration, in process or through main, must rebuild it from the current member jars and write
 * a log, and a failed regeneration with a patch id must restore the old bytes. Each test gets a
 * fresh copy from patchHome, so no state passes between tests; the help test runs the class in a
 * separate JVM.
 */
package com.oracle.cie.gdr.external.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.libraries.LibraryException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A home as the install code lays it out: component c with the merged jar lib/all_1.0.0.jar of
 * lib/a.jar (a.txt) and lib/b.jar (b.txt); a patch then replaced lib/a.jar (a2.txt).
 */
class LibraryGeneratorImplTest
{
  @TempDir
  File dir;
  private File home;
  private File library;

  @BeforeEach
  void patchHome() throws Exception
  {
    home = new File(dir, "home");
    // Works on a copy so tests can rewrite jars and create directories without touching the
    // classpath resources.
    DirectoryCopy.copy(new File(getClass().getResource("/gdr/home").toURI()), home, null);
    library = new File(home, "lib/all_1.0.0.jar");
    // Adds a2.txt to lib/a.jar; after regeneration the tests expect a2.txt in the library and
    // a.txt gone.
    JarHelper jar = new JarHelper(new File(home, "lib/a.jar"), 1);
    jar.append("a2.txt", new ByteArrayInputStream("A2".getBytes()));
    // The jar is closed here so the appended entry is on disk before any generator call reads it.
    jar.close();
  }

  private Map<File, Set<String>> modified()
  {
    // Only lib/a.jar is reported as modified, with an empty entry set; each call builds a new set,
    // so no test sees another's changes.
    return Map.of(new File(home, "lib/a.jar"), new LinkedHashSet<String>());
  }

  private Collection<String> entries() throws Exception
  {
    // Opens the merged library fresh on each call and closes it in the finally block, so later
    // rewrites of the file are not blocked by an open handle.
    JarHelper jar = new JarHelper(library);
    try
    {
      return jar.getEntries();
    }
    finally
    {
      jar.close();
    }
  }

  @Test
  void queryListsTheLibraryWithoutWritingIt() throws Exception
  {
    // a.txt still being present shows that the query did not rewrite the library.
    assertEquals(Set.of(library), new LibraryGeneratorImpl(home).queryLibraries(modified()));
    assertTrue(entries().contains("a.txt"));
  }

  @Test
  void regenerationMergesTheChangedFileAndLogs() throws Exception
  {
    // Arguments go in option/value pairs, so this also covers command-line parsing.
    LibraryGeneratorImpl.main("-oracleHome", home.getPath(), "-modifiedFiles", new File(home, "lib/a.jar").getPath(), "-patchID", "77");
    assertTrue(entries().containsAll(List.of("a2.txt", "b.txt")) && !entries().contains("a.txt"), entries().toString());
    // Indexes the first listed name, so the test fails with an exception if no log file was
    // written to cfgtoollogs/oui.
    assertTrue(new File(home, "cfgtoollogs/oui").list()[0].startsWith("libraryRegeneration"));
  }

  @Test
  void failureWithPatchIdRollsBack() throws Exception
  {
    // Takes a snapshot of the bytes to prove the rollback restores the library exactly.
    byte[] before = Files.readAllBytes(library.toPath());
    // Without b.jar the library's members can't all be merged, so regeneration fails.
    Files.delete(new File(home, "lib/b.jar").toPath());
    assertThrows(LibraryException.class, () -> new LibraryGeneratorImpl(home).regenerateLibrary(modified(), "77"));
    assertArrayEquals(before, Files.readAllBytes(library.toPath()));
    // After the automatic rollback, the backup for patch 77 is expected to be gone.
    assertFalse(new File(home, "inventory/library-backup/77").exists());
  }

  @Test
  void rollbackKeepsTheLogOfTheRegeneration() throws Exception
  {
    LibraryGeneratorImpl generator = new LibraryGeneratorImpl(home);
    generator.regenerateLibrary(modified(), "77");
    generator.rollbackLibraries("77");
    // The regeneration log must survive the rollback that follows it.
    assertTrue(Files.readString(new File(generator.getLogFile()).toPath()).contains("Successfully regenerated libraries."));
  }

  @Test
  void failedRollBackKeepsTheBackup() throws Exception
  {
    File backup = new File(home, "inventory/library-backup/77/lib/x.jar");
    backup.getParentFile().mkdirs();
    Files.write(backup.toPath(), "X".getBytes());
    // Makes lib/x.jar a non-empty directory, so restoring the backed-up file over it fails;
    // rollbackLibraries must not throw and must leave the backup in place.
    new File(home, "lib/x.jar/in").mkdirs();
    new LibraryGeneratorImpl(home).rollbackLibraries("77");
    assertTrue(backup.exists());
  }

  @Test
  void libraryOfAnotherTypeIsLeftAlone() throws Exception
  {
    // Asks only for libraries of type "manifest" with an empty patch id; the jar library must keep
    // a.txt, so it was not regenerated.
    new LibraryGeneratorImpl(home).regenerateLibrary(modified(), "", "manifest");
    assertTrue(entries().contains("a.txt"));
  }

  @Test
  void helpOnlyPrintsTheUsage() throws Exception
  {
    // A child JVM with the same classpath, run in the temp dir, lets the test read the exit code
    // and check the working directory without the call ending the test JVM.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                   LibraryGeneratorImpl.class.getName(), "-help").directory(dir).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(0, p.waitFor());
    assertTrue(out.contains("Query example:"), out);
    // The temp dir holds only the copied home, so any file the help run wrote there would show up
    // in this listing.
    assertArrayEquals(new String[] { "home" }, dir.list(), "nothing written in the working directory");
  }
}
