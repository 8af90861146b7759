package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Map;

/**
 * Runs one action on the targets of one host; the results are read after run() has finished.
 */
public interface PatchActionRunner extends Runnable {

  Map<PatchTarget, PatchActionResult> getPatchActionResults();
}
