/*
 * Gives patch actions a shared base with three parts: the goals fixed at construction, a session
 * the caller sets later, and a logger named after the concrete class. Each hook that a plain local
 * action can skip is empty or returns false here. These cover options updates, remote host
 * preparation, remote session setup, post-run work, local-only requirement checks, remote
 * out-of-place runs, and rollback and analyze support. A subclass overrides only the hooks it
 * needs. The display name, and so toString, is the simple class name unless overridden.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Base of the patch actions: the goals given to the constructor, the session, and the defaults of
 * an action that needs nothing before or after it runs.
 */
public abstract class CommonPatchAction implements PatchAction {

  /**
   * The weight of every action that does not override getOrderingWeight. PatchPlanManager sorts
   * ascending by weight, so an action returning less than 100 runs before these.
   */
  public static final int DEFAULT_ORDERING_WEIGHT = 100;

  /**
   * getClass() resolves to the subclass, so each concrete action logs under its own class name.
   */
  protected final Logger _logger = Logger.getLogger(getClass().getName());

  private final Set<Goal> _goals;
  private PatchSession _patchSession;

  protected CommonPatchAction(Goal... goals) {
    // A LinkedHashSet keeps the goals in the given order and drops duplicates. With no goals given
    // the set is empty, and the action is picked for no goal.
    _goals = new LinkedHashSet<Goal>(Arrays.asList(goals));
  }

  public PatchSession getPatchSession() {
    return _patchSession;
  }

  public void setPatchSession(PatchSession patchSession) {
    _patchSession = patchSession;
  }

  public Set<Goal> getGoals() {
    return _goals;
  }

  public int getOrderingWeight(Goal goal) {
    return DEFAULT_ORDERING_WEIGHT;
  }

  public void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {
  }

  public boolean isActionRequiredLocalOnly() {
    return false;
  }

  public boolean isRemoteOutOfPlaceRequired() {
    return false;
  }

  public boolean isRollbackSupported() {
    return false;
  }

  public boolean isAnalyzeSupported() {
    return false;
  }

  public String getDisplayName() {
    return getClass().getSimpleName();
  }

  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container)
      throws RemoteConnectionException, PatchActionException {
  }

  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                    PatchActionExecutorContainer container) throws PatchActionException {
  }

  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
  }

  @Override
  public String toString() {
    return getDisplayName();
  }
}
