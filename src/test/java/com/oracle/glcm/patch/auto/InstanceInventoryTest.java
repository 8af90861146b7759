/*
 * Applies patch 104, which declares an offline configuration action, to a made home, then checks
 * through an InstanceInventory for a domain instance that the offline delta lists 104 until a
 * successful action result is recorded. A failed result is recorded under the Turkish default
 * locale, and a new inventory must still see 104 pending, so the status is stored and read back
 * correctly in that locale too. It ends by reading the ROLLING uptime option of patch 105, which
 * is passed in directly and never applied.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.credential.Credential;
import com.oracle.glcm.patch.auto.lifecycle.Phase;
import com.oracle.glcm.patch.auto.topology.Instance;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;
import com.oracle.glcm.patch.auto.tracking.InstanceInventory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.helpers.PatchHelper;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceInventoryTest
{
  @TempDir Path _dir;

  @Test
  void givesTheOfflinePatchDeltaOfAnInstanceAndRecordsActionStatus() throws Exception
  {
    Path home = OPatchAutoTest.home(_dir, "home");
    Path patch = OPatchAutoTest.patch(_dir, "104", "new");
    Files.writeString(patch.resolve("etc/config/patchDeploy.xml"),
        "<patch-deploy><patch-config-action id=\"c1\"><category>offline</category></patch-config-action></patch-deploy>");
    assertEquals(0, OPatchAuto.run(new String[] { "apply", "-oh", home.toString(), "-patch", patch.toString() }));
    Instance instance = TopologyFactory.getInstance(_dir.resolve("domain").toString(),
        TopologyFactory.getHome(home.toString(), null, TopologyFactory.getHost(null, (Credential) null)));
    InstanceInventory inventory = new InstanceInventory(instance);
    assertEquals(List.of("104"), PatchHelper.getPatchIds(inventory.getInstancePatchDelta(Phase.offline)));

    Locale locale = Locale.getDefault();
    // In Turkish, lower-case i upper-cases to a dotted capital İ, so any locale-dependent case
    // change of status text would differ here; the finally block restores the locale for the tests
    // that follow.
    Locale.setDefault(Locale.forLanguageTag("tr"));
    try
    {
      inventory.updateDeltaPatchActionStatus(Phase.offline, new PatchActionResult(new Exception("failed")));
    }
    finally
    {
      Locale.setDefault(locale);
    }
    // A new inventory reads what was stored, not what the first one holds in memory.
    assertEquals(List.of("104"), PatchHelper.getPatchIds(new InstanceInventory(instance).getInstancePatchDelta(Phase.offline)));
    inventory.updateDeltaPatchActionStatus(Phase.offline, new PatchActionResult());
    assertTrue(new InstanceInventory(instance).getInstancePatchDelta(Phase.offline).isEmpty());

    Path next = OPatchAutoTest.patch(_dir, "105", "x");
    Files.writeString(next.resolve("etc/config/patchDeploy.xml"),
        "<patch-deploy><patch-uptime-option>ROLLING</patch-uptime-option></patch-deploy>");
    Patch current = BasePatchFactory.instance().createPatch(next.toString());
    assertEquals(Map.of("105", "ROLLING"), inventory.getDeltaPatchUptimeOptions(List.of(current)));
  }
}
