package com.oracle.glcm.patch.auto.tracking;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Records the start and the end of an action on its targets: in the log, and in the patch
 * inventory of each instance on this host.
 */
public class PatchTracking {

  private static final Logger _logger = Logger.getLogger(PatchTracking.class.getName());

  /**
   * @param results null when the action starts; the results when it has ended.
   */
  public static void updateActions(PatchAction patchAction, Set<PatchTarget> patchTargets,
                                   Map<PatchTarget, PatchActionResult> results) throws OPatchAutoException {
    for (PatchTarget patchTarget : patchTargets) {
      PatchActionResult result = results != null ? results.get(patchTarget) : null;
      _logger.fine("Action " + patchAction + (results == null ? " started" : " ended with " + result) + " on " + patchTarget);
      if (patchTarget.getInstance() != null && !patchTarget.isRemote()) {
        new InstanceInventory(patchTarget.getInstance())
            .updateDeltaPatchActionStatus(patchAction.getPatchSession().getCurrentGoal().getPhase(), result);
      }
    }
  }
}
