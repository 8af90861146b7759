/*
 * Applies the binary patching goal for the default product type in one of two ways. If image apply
 * is on, it applies a prebuilt home image through the product support that clones homes. Otherwise
 * it hands a patch location, a patch base directory or a list of patch IDs to the OPatchAuto
 * binary engine for apply or rollback. When apply.image is true, updateOptions makes
 * image.location mandatory. For remote targets, prepareRemoteActionExecutionHost copies the image
 * or patch into the remote temp directory and records the remote path under parameter keys, and
 * setupRemoteActionExecutionEnvironment reads those same keys back into a session. Exceptions
 * raised in execute come back wrapped in a result instead of being thrown.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.OPatchAutoOption;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;

import oracle.opatch.opatchsdk.OPatchContext;
import oracle.opatch.opatchsdk.OPatchException;
import oracle.opatchauto.core.binary.OPatchAutoBinary;
import oracle.opatchauto.core.binary.OracleTarget;
import oracle.opatchauto.core.binary.PatchResult;
import oracle.opatchauto.core.binary.PatchingSessionOptions;
import oracle.opatchauto.core.binary.SessionPatches;
import oracle.opatchauto.core.binary.SessionResults;

/**
 * Patch action to do binary patching
 */
public class BinaryPatchAction extends CommonPatchAction {

  /**
   * Default Constructor.
   */
  public BinaryPatchAction() {
    // Registers the action for the single goal binary_patching; the clone-home action passes two
    // goals to the same constructor.
    super(OfflinePhase.Goal.binary_patching);
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public Set<String> getSupportedProductTypes() {
    // Only the default product type is supported, so the ordered set holds exactly one entry.
    Set<String> types = new LinkedHashSet<String>();
    types.add(ProductSupportManager.getDefaultProductType().getType());
    return types;
  }

  @Override
  public void updateOptions(OPatchAutoOptions options, Set<Goal> goals) throws OPatchAutoException {
    // The value is parsed only when one was given, and Boolean.parseBoolean accepts only "true" in
    // any case: apply.image=TRUE makes image.location required, while apply.image=yes leaves it
    // optional.
    OPatchAutoOption applyImageOption = options.getOption("apply.image");

    if (applyImageOption.hasValue() && Boolean.parseBoolean(applyImageOption.getValue())) {
      OPatchAutoOption imageLocationOption = options.getOption("image.location");
      imageLocationOption.setRequired(true);
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    // Image apply needs the action even when no patch location, directory or ID was given.
    if (getPatchSession().isApplyImageEnabled()) {
      return true;
    }

    PatchSession patchSession = getPatchSession();

    // Without image apply, the action is skipped only when all three patch inputs are null; an
    // empty string counts as present here, whereas execute tests lengths and emptiness.
    if (patchSession.getPatchLocation() == null && patchSession.getPatchBaseDirectory() == null
        && patchSession.getPatchId() == null) {
      return false;
    }

    return true;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isRollbackSupported() {
    // Rollback and analyze are reported as supported, though the image branch of execute rejects
    // both with an exception.
    return true;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isAnalyzeSupported() {
    return true;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public String getDisplayName() {
    return OPatchAutoHelper.getLocalizedString("BinaryPatchAction.display.name");
  }

  /**
   * Out-of-place remote execution is required when applying an image.
   */
  @Override
  public boolean isRemoteOutOfPlaceRequired() {
    // Return whether we are doing apply image, if so we do out of place, regardless of the current
    // "out of place" setting in the patch session.
    return getPatchSession().isApplyImageEnabled();
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public PatchActionResult execute(PatchTarget patchTarget) {
    PatchSession patchSession = getPatchSession();

    if (getPatchSession().isApplyImageEnabled()) {
      try {
        // Rollback and analyze are refused before any product support lookup, so neither ever
        // reaches applyHomeImage.
        if (patchSession.isRollback()) {
          throw new OPatchAutoException("70001");
        }
        if (patchSession.isAnalyze()) {
          throw new OPatchAutoException("70002");
        }

        // Only a product support able to clone homes for this target can apply an image; null
        // means none exists and the target's home location is put in the error.
        ProductSupport productSupport = getPatchSession().getProductSupportManager().getHomeCloningProductSupport(patchTarget);
        if (productSupport == null) {
          throw new PatchActionException("70003", patchTarget.getHome().getLocation());
        }

        File destHome = new File(patchTarget.getHome().getLocation());
        String imageFilePath = getPatchSession().getImageLocation();
        
        // A null or empty image path is rejected before a File is built from it.
        if (StringUtil.isNullOrEmpty(imageFilePath, true)) {
          throw new OPatchAutoException("70004");
        }
        File imageFile = new File(imageFilePath);
        Reporting.report(OPatchAutoHelper.getLocalizedString("BinaryPatchAction.applying.home.image", imageFile, destHome));
        // The image is laid onto the target's current home location, passing the home's inventory
        // pointer location along.
        productSupport.applyHomeImage(imageFile, destHome, patchTarget.getHome().getInvPtrLoc());
      } catch (Exception e) {
        return new PatchActionResult(e);
      }
    } else {
      // Get the Oracle Home location from the patch target
      String oracleHomePath = patchTarget.getHome().getLocation();
      String invPtrLoc = patchTarget.getHome().getInvPtrLoc();

      // Get the patch location and analyze flag from patch session
      String patchLocation = getPatchSession().getPatchLocation();
      String patchBaseDir = getPatchSession().getPatchBaseDirectory();
      boolean analyze = patchSession.isAnalyze();

      // The home path is published as a JVM-wide system property for the run; the finally block
      // clears it so a later target does not see this value.
      System.setProperty("OPatch.ORACLE_HOME", oracleHomePath);

      try {
        // Get target
        OracleTarget ot = new OracleTarget(oracleHomePath);

        // Get options
        PatchingSessionOptions options = new PatchingSessionOptions(ot);
        // Only non-empty strings set these flags, and the flags, not the raw strings, decide below
        // which patch source is used.
        if (patchLocation != null && patchLocation.length() > 0) {
          options.setHasPatchLocn(true);
        }
        if (patchBaseDir != null && patchBaseDir.length() > 0) {
          options.setHasPatchDir(true);
        }

        // Get the set of patches
        SessionPatches patches = new SessionPatches();
        SessionResults addPatchResults = new SessionResults();
        // Rollback by ID takes precedence: with a rollback and a non-empty patch ID, the patch
        // location and base directory are ignored.
        boolean patchIdRollback =
            patchSession.isRollback() && !StringUtil.isNullOrEmpty(patchSession.getPatchId(), true);
        if (patchIdRollback) {
          ArrayList<String> patchIds = new ArrayList<String>();
          String id = patchSession.getPatchId();
          // IDs are comma-separated, trimmed, and blanks are dropped; for example " 123, ,456 "
          // yields [123, 456].
          String[] split = id.split(",");
          for (String token : split) {
            token = token.trim();
            if (!token.isEmpty()) {
              patchIds.add(token);
            }
          }
          patches.registerRollbackPatchIDs(patchIds);
        } else if (options.getHasPatchLocn()) {
          addPatchResults = patches.addPatch(patchLocation);
        } else if (options.getHasPatchDir()) {
          addPatchResults = patches.addParentLocn(patchBaseDir);
        }
        // Outside ID rollback, zero successfully added patches aborts the run, and the adder's
        // session summary is put into the message.
        if (!patchIdRollback && addPatchResults.getSuccessfulPatches().size() < 1) {
          if (options.getHasPatchLocn()) {
            throw new OPatchAutoException("70005", patchLocation, addPatchResults.collectSessionSummary());
          } else if (options.getHasPatchDir()) {
            throw new OPatchAutoException("70006", patchBaseDir, addPatchResults.collectSessionSummary());
          }
        }

        // The inventory pointer is passed only when the home has one.
        if (invPtrLoc != null) {
          options.setInvPtrLocn(invPtrLoc);
        }
        if (analyze) {
          // If running in analyze mode, we want to set the OPatch analyze flag
          options.setAnalyze(true);
        }

        // force.conflict is read from the product support manager's options, which
        // setupRemoteActionExecutionEnvironment fills on a remote host from the pushed parameter.
        if (getPatchSession().getProductSupportManager().getOptions().getOption("force.conflict").isSwitchEnabled()) {
          options.setForceConflict(true);
        }

        // Discard any OPatchContext left from a previous run before patching this home.
        OPatchContext.destroyContextReference();

        SessionResults binaryPatchingResults;
        // One engine is built per execution from the finished options; the same patch set serves
        // rollback and apply, holding registered IDs for ID rollback and added patches otherwise.
        OPatchAutoBinary binaryPatching = new OPatchAutoBinary(options);
        if (patchSession.isRollback()) {
          binaryPatchingResults = binaryPatching.rollback(patches);
        } else {
          binaryPatchingResults = binaryPatching.apply(patches);
        }

        ArrayList<PatchResult> failed = binaryPatchingResults.getFailedPatches();
        // Any failed patch fails the whole action; the published message is joined with the full
        // session summary.
        if (failed != null && !failed.isEmpty()) {
          String operation = patchSession.isRollback() ? "rollback" : "apply";
          _logger.warning("Binary patching failed to " + operation + " the following patches " + failed);
          throw new OPatchAutoException(OPatchAutoHelper.getPublishedMessage("70007") + "\n"
              + binaryPatchingResults.collectSessionSummary());
        }

        if (patchSession.isRollback()) {
          // Skipped patches are reported only on rollback; on apply they show up only in the FINE
          // summary below.
          ArrayList<PatchResult> skipped = binaryPatchingResults.getSkippedPatches();
          if (skipped != null) {
            for (PatchResult result : skipped) {
              Reporting.report(OPatchAutoHelper.getLocalizedString("BinaryPatchAction.rollback.patch.skipped", result.getPatchID(), result.getReason()));
            }
          }
        }

        if (_logger.isLoggable(Level.FINE)) {
          _logger.fine("Binary patching summary:\n" + binaryPatchingResults.collectSessionSummary());
        }

      } catch (Throwable e) {
        _logger.log(Level.SEVERE, "Binary patching failed.", e);
        return new PatchActionResult(e);
      } finally {
        System.clearProperty("OPatch.ORACLE_HOME");

        // Destroy the context for every execution so that the next
        // run will (re)create it
        try {
          // A failure to destroy the context is only logged, so it cannot replace the result
          // already chosen in the try or catch.
          OPatchContext.destroyContextReference();
        } catch (OPatchException e) {
          _logger.log(Level.WARNING, "Failed to OPatch destroy context reference");
        }
      }
    }

    // Reached when either branch succeeds, since both return early on failure.
    return new PatchActionResult();
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
                                               PatchActionExecutorContainer container) throws RemoteConnectionException,
                                                                                              PatchActionException {

    String opatchAutoTmp = container.getTempLocation();

    if (getPatchSession().isApplyImageEnabled()) {
      File localImageLocation = new File(getPatchSession().getImageLocation());
      // The remote path is the temp directory plus the local file name; temp /tmp/oa and image
      // /x/img.zip give /tmp/oa/img.zip.
      String remoteImageLocation = opatchAutoTmp + "/" + localImageLocation.getName();
      container.addPatchActionParameter("image.location", remoteImageLocation);
      // The image is copied only if nothing exists at the remote path yet, so an existing file
      // there is reused.
      if (!handler.exists(remoteImageLocation)) {
        _logger.info("Pushing local image " + localImageLocation + " to location " + remoteImageLocation
            + " on remote host " + handler.getHost());
        Reporting.report(OPatchAutoHelper.getLocalizedString("BinaryPatchAction.pushing.remote.image", handler.getHost().getHost(), remoteImageLocation));
        handler.put(remoteImageLocation, localImageLocation);
      }
    } else {
      // An ID rollback sends only the ID string and copies nothing.
      if (getPatchSession().isRollback() && (getPatchSession().getPatchId() != null)) {
        container.addPatchActionParameter("id", getPatchSession().getPatchId());
      } else {
        // Push the patch location to the remote host as a sub-directory under the OPatchAuto tmp dir.
        String patchLocation = getPatchSession().getPatchLocation();
        String parameterKey = "patch.location";
        // The patch location is preferred and the base directory is the fallback; the parameter
        // key records which one was sent so the remote side fills the same session field.
        if (StringUtil.isNullOrEmpty(patchLocation, true)) {
          patchLocation = getPatchSession().getPatchBaseDirectory();
          parameterKey = "patch.base.directory";
        }

        if (StringUtil.isNullOrEmpty(patchLocation, true)) {
          throw new PatchActionException("70008");
        }

        File localPatchLocation = new File(patchLocation);

        String remotePatchLocation = opatchAutoTmp + "/" + localPatchLocation.getName();
        container.addPatchActionParameter(parameterKey, remotePatchLocation);

        // As with the image, an existing remote path is reused rather than copied again.
        if (!handler.exists(remotePatchLocation)) {
          if (_logger.isLoggable(Level.FINER)) {
            _logger.finer("Pushing local patch " + localPatchLocation + " to location "
                + remotePatchLocation + " on remote host " + handler.getHost());
          }

          handler.put(remotePatchLocation, localPatchLocation);
        }
        // force.conflict is passed only when enabled, as the string "true"; an OPatchAutoException
        // from the lookup is rewrapped to fit this method's declared exceptions.
        try {
          if (getPatchSession().getProductSupportManager().getOptions().getOption("force.conflict").isSwitchEnabled()) {
            container.addPatchActionParameter("force.conflict", Boolean.TRUE.toString());
          }
        } catch (OPatchAutoException e) {
          throw new PatchActionException(e);
        }
      }
    }
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                    PatchActionExecutorContainer container) throws PatchActionException {

    if (patchSession.isApplyImageEnabled()) {
      String imageLocation = (String)container.getPatchActionParameterValue("image.location");
      if (StringUtil.isNullOrEmpty(imageLocation, true)) {
        throw new PatchActionException("70009");
      }

      patchSession.setImageLocation(imageLocation);
    } else {
      String patchId = null;
      // The ID is looked up only during rollback, matching the sender, which adds "id" only in
      // that case.
      if (getPatchSession().isRollback()) {
        patchId = (String)container.getPatchActionParameterValue("id");
      }
      try {
        // One of the three patch fields is set, checked in the order ID, patch location, base
        // directory, mirroring the keys chosen by prepareRemoteActionExecutionHost.
        if (!StringUtil.isNullOrEmpty(patchId, true)) {
          patchSession.setPatchInfo(null, null, patchId);
        } else {
          String patchLocation = (String)container.getPatchActionParameterValue("patch.location");
          if (StringUtil.isNullOrEmpty(patchLocation, true)) {
            patchLocation = (String)container.getPatchActionParameterValue("patch.base.directory");
            if (StringUtil.isNullOrEmpty(patchLocation, true)) {
              throw new PatchActionException("70010");
            }
            patchSession.setPatchInfo(null, patchLocation, null);
          } else {
            patchSession.setPatchInfo(patchLocation, null, null);
          }
        }
        // force.conflict is copied into this session's options only when it was sent, so an absent
        // parameter leaves the option as it was.
        String forceConflictVal = (String)container.getPatchActionParameterValue("force.conflict");
        if (!StringUtil.isNullOrEmpty(forceConflictVal, true)) {
          patchSession.getProductSupportManager().getOptions().getOption("force.conflict").setValue(forceConflictVal);
        }
      } catch (OPatchAutoException e) {
        // Rewrapped so callers see only PatchActionException.
        throw new PatchActionException(e);
      }
    }
  }
}
