/*
 * Checks PatchTrackerService on a folder where a subfolder holding an xdiff file is a patch and a
 * name.applied file marks it applied; an applied marker without a folder reads as REMOVED and is
 * deleted, as is an empty folder, and patchesApplied, a fresh tracker and resetStatuses then add
 * or remove markers.
 */
package com.oracle.cie.gdr.services;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchTrackerServiceTest
{
  @TempDir
  File _dir;

  @Test
  void tracksPatchesByMarkers() throws Exception
  {
    for (String file : new String[] {"p1/a.xdiff", "p2/a.xdiff", "p1.applied", "p3.applied"})
    {
      new File(_dir, file).getParentFile().mkdirs();
      Files.writeString(new File(_dir, file).toPath(), "");
    }
    new File(_dir, "p4").mkdir();
    PatchTrackerService tracker = PatchTrackerService.getPatchApplicationTrackerService(_dir);
    // Copied into a TreeMap so that the map's text has a fixed, sorted order.
    assertEquals("{p1=APPLIED, p2=NOT_APPLIED, p3=REMOVED}", new java.util.TreeMap<>(tracker.getPatchStatuses()).toString());
    assertFalse(new File(_dir, "p3.applied").exists() || new File(_dir, "p4").exists());
    assertTrue(tracker.statusChanged());

    tracker.patchesApplied();
    assertTrue(new File(_dir, "p2.applied").isFile());
    tracker = PatchTrackerService.getPatchApplicationTrackerService(_dir);
    assertEquals("[p1, p2]", tracker.getAppliedPatches().toString());
    assertFalse(tracker.statusChanged());

    tracker.resetStatuses();
    assertEquals("[p1, p2]", tracker.getNotAppliedPatches().toString());
    assertFalse(new File(_dir, "p1.applied").exists());
  }
}
