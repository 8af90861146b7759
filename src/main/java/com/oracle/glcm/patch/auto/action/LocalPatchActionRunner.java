/*
 * Runs one action in this process on one host's targets, in four steps. Tracking records the
 * action with no results, execute runs per target, tracking records the results, and postExecute
 * runs per target. A Throwable from any step is logged and replaces the stored result of every
 * target with a failure carrying it. The caller therefore reads one result per target either way.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.tracking.PatchTracking;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs an action on the targets of this host, tracks it and calls its postExecute per target.
 */
public class LocalPatchActionRunner implements PatchActionRunner {

  private static final Logger _logger = Logger.getLogger(LocalPatchActionRunner.class.getName());

  private final PatchAction _patchAction;
  private final Set<PatchTarget> _patchTargets;
  private final Map<PatchTarget, PatchActionResult> _patchActionResults = new LinkedHashMap<PatchTarget, PatchActionResult>();

  public LocalPatchActionRunner(PatchAction patchAction, Set<PatchTarget> patchTargets) {
    _patchAction = patchAction;
    _patchTargets = patchTargets;
  }

  public Map<PatchTarget, PatchActionResult> getPatchActionResults() {
    return _patchActionResults;
  }

  public void run() {
    try {
      PatchTracking.updateActions(_patchAction, _patchTargets, null);
      for (PatchTarget patchTarget : _patchTargets) {
        // If execute throws, later targets are not run and the catch below records that throwable
        // for every target.
        _patchActionResults.put(patchTarget, _patchAction.execute(patchTarget));
      }
      PatchTracking.updateActions(_patchAction, _patchTargets, _patchActionResults);
      for (PatchTarget patchTarget : _patchTargets) {
        _patchAction.postExecute(patchTarget, _patchActionResults.get(patchTarget));
      }
    } catch (Throwable e) {
      _logger.log(Level.SEVERE, "Failure while executing patch action " + _patchAction + " on " + _patchTargets, e);
      for (PatchTarget patchTarget : _patchTargets) {
        _patchActionResults.put(patchTarget, new PatchActionResult(e));
      }
    }
  }
}
