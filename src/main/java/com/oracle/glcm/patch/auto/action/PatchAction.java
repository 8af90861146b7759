package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.util.Set;

/**
 * A step of patching that runs in its goals on the targets of the product types it supports.
 */
public interface PatchAction {

  PatchSession getPatchSession();

  void setPatchSession(PatchSession patchSession);

  Set<Goal> getGoals();

  /**
   * @return the place of the action among the actions of the goal; lower runs first.
   */
  int getOrderingWeight(Goal goal);

  Set<String> getSupportedProductTypes();

  void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException;

  boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException;

  /**
   * @return true when isActionRequired is asked here, also for a target on another host.
   */
  boolean isActionRequiredLocalOnly();

  /**
   * @return true when a remote run needs a writable copy of the tool beside the home.
   */
  boolean isRemoteOutOfPlaceRequired();

  boolean isRollbackSupported();

  boolean isAnalyzeSupported();

  String getDisplayName();

  PatchActionResult execute(PatchTarget patchTarget);

  /**
   * Puts what the action needs on the remote host and in the container sent there.
   */
  void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler, PatchActionExecutorContainer container)
      throws RemoteConnectionException, PatchActionException;

  /**
   * Sets up the session on the remote host from the container.
   */
  void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession, PatchActionExecutorContainer container)
      throws PatchActionException;

  void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException;
}
