package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.Serializable;
import java.util.Map;

/**
 * The results that a run of an action on a remote host writes for the host that sent it.
 */
public class PatchActionResultsContainer implements Serializable {

  private final Map<PatchTarget, PatchActionResult> _results;

  public PatchActionResultsContainer(Map<PatchTarget, PatchActionResult> results) {
    _results = results;
  }

  public Map<PatchTarget, PatchActionResult> getResults() {
    return _results;
  }
}
