/*
 * Runs the command-line entry point OPatchAuto.run on homes and patches built in a temporary
 * folder and checks the files and inventories it leaves. home() makes a home whose lib/a.txt reads
 * old; patch() makes a patch whose metadata names its id and whose files/lib/a.txt is laid over a
 * home on apply, so that file's text shows which patch is in effect. run() returns the exit code,
 * while bad input is expected as an OPatchAutoException whose message starts with an OPATCHAUTO
 * code.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.glcm.opatch.common.helpers.PatchHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Patches made homes through the start, as its README line does. */
class OPatchAutoTest
{
  @TempDir Path _dir;

  /** A patch folder: its metadata, and lib/a.txt to lay over a home. */
  static Path patch(Path dir, String id, String content) throws Exception
  {
    Path patch = Files.createDirectories(dir.resolve(id + "/etc/config"));
    Files.writeString(patch.resolve("inventory.xml"), "<patch-inventory patch-id=\"" + id + "\"/>");
    Files.createDirectories(dir.resolve(id + "/files/lib"));
    Files.writeString(dir.resolve(id + "/files/lib/a.txt"), content);
    return dir.resolve(id);
  }

  static Path home(Path dir, String name) throws Exception
  {
    Files.createDirectories(dir.resolve(name + "/lib"));
    Files.writeString(dir.resolve(name + "/lib/a.txt"), "old");
    return dir.resolve(name);
  }

  static int run(String... args) throws Exception
  {
    return OPatchAuto.run(args);
  }

  @Test
  void appliesAnalyzesAndRollsBackAPatchAndRefusesANonPatch() throws Exception
  {
    Path home = home(_dir, "home");
    String patch = patch(_dir, "101", "new").toString();
    String instance = Files.createDirectories(_dir.resolve("domain")).toString();
    assertEquals(0, run("apply", "-oh", home.toString(), "-instance", instance, "-patch", patch));
    assertEquals("new", Files.readString(home.resolve("lib/a.txt")));
    assertTrue(Files.isDirectory(home.resolve("inventory/patches/101")));
    // With -instance given, the instance's result is recorded as 101.OFFLINE=SUCCESS in its config
    // inventory file.
    assertTrue(Files.readString(Path.of(PatchHelper.getPatchConfigInventoryFileLocation(instance))).contains("101.OFFLINE=SUCCESS"));

    // -analyze must leave the home untouched; only the rollback by -id restores old and drops the
    // inventory entry.
    assertEquals(0, run("rollback", "-oh", home.toString(), "-patch", patch, "-analyze"));
    assertEquals("new", Files.readString(home.resolve("lib/a.txt")));
    assertEquals(0, run("rollback", "-oh", home.toString(), "-id", "101"));
    assertEquals("old", Files.readString(home.resolve("lib/a.txt")));
    assertFalse(Files.exists(home.resolve("inventory/patches/101")));

    OPatchAutoException e = assertThrows(OPatchAutoException.class,
        () -> run("apply", "-oh", home.toString(), "-patch", _dir.resolve("none").toString()));
    assertTrue(e.getMessage().startsWith("OPATCHAUTO-70018: "), e.getMessage());
  }

  @Test
  void patchesOutOfPlaceAndCreatesAndAppliesAHomeImage() throws Exception
  {
    Path home = home(_dir, "home");
    String patch = patch(_dir, "102", "new").toString();
    assertEquals(0, run("apply", "-oh", home.toString(), "-patch", patch, "-outofplace"));
    assertEquals("new", Files.readString(home.resolve("lib/a.txt")));
    String[] left = _dir.toFile().list();
    Arrays.sort(left);
    // Only the patch and the home may remain in the temp folder, so the out-of-place clone must be
    // removed by the end of the run.
    assertArrayEquals(new String[] { "102", "home" }, left, "the clone is gone");

    Path other = home(_dir, "other");
    // A relative link and a dangling one, which the image must carry as links with the same
    // targets.
    Files.createSymbolicLink(other.resolve("lib/link.txt"), Path.of("a.txt"));
    Files.createSymbolicLink(other.resolve("gone"), Path.of("missing"));
    // The image is written inside the home being imaged, so it must leave itself out, as the last
    // assertion checks.
    File image = other.resolve("images/home.zip").toFile();
    assertEquals(0, run("apply", "-oh", other.toString(), "-patch", patch, "-createimage", "-image", image.toString()));
    assertTrue(image.isFile());
    Path target = home(_dir, "target");
    assertEquals(0, run("apply", "-oh", target.toString(), "-applyimage", "-image", image.toString()));
    assertEquals("new", Files.readString(target.resolve("lib/a.txt")));
    assertTrue(Files.isDirectory(target.resolve("inventory/patches/102")));
    assertEquals(Path.of("a.txt"), Files.readSymbolicLink(target.resolve("lib/link.txt")));
    assertEquals(Path.of("missing"), Files.readSymbolicLink(target.resolve("gone")));
    assertFalse(Files.exists(target.resolve("images/home.zip")), "the image holds no copy of itself");
  }

  @Test
  void stopsAtAConflictUnlessForcedAndRefusesBadInput() throws Exception
  {
    Path home = home(_dir, "home");
    assertEquals(0, run("apply", "-oh", home.toString(), "-patch", patch(_dir, "106", "a").toString()));
    String conflicting = patch(_dir, "107", "b").toString();
    // Patch 107 changes the lib/a.txt already changed by 106, so without -force_conflict the run
    // returns 1 and the home keeps a.
    assertEquals(1, run("apply", "-oh", home.toString(), "-patch", conflicting));
    assertEquals("a", Files.readString(home.resolve("lib/a.txt")));
    assertEquals(0, run("apply", "-oh", home.toString(), "-patch", conflicting, "-force_conflict"));
    assertEquals("b", Files.readString(home.resolve("lib/a.txt")));

    Files.createDirectories(_dir.resolve("empty"));
    // Each row lists extra arguments followed by the code the message must start with; e.g. the
    // -image row runs apply -oh home -image with no value and expects OPATCHAUTO-68001.
    String[][] bad = { { "-phBaseDir", _dir.resolve("empty").toString(), "70019" },
                       { "-applyimage", "-image", _dir.resolve("none.zip").toString(), "70022" },
                       { "-image", "68001" }, { "-nope", "68002" } };
    for (String[] args : bad)
    {
      List<String> command = new ArrayList<String>(List.of("apply", "-oh", home.toString()));
      command.addAll(List.of(args).subList(0, args.length - 1));
      OPatchAutoException e = assertThrows(OPatchAutoException.class, () -> run(command.toArray(new String[0])));
      assertTrue(e.getMessage().startsWith("OPATCHAUTO-" + args[args.length - 1]), e.getMessage());
    }
  }
}
