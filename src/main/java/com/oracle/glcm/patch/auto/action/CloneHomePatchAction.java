package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.Delete;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.MutablePatchTarget;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Home;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Patch action to clone the Oracle Home
 */
public class CloneHomePatchAction extends CommonPatchAction {

  /**
   * Default Constructor.
   */
  public CloneHomePatchAction() {
    // Runs twice per target: binary_patching copies the home to a clone, and
    // finalize_binary_patching copies the patched clone back.
    super(OfflinePhase.Goal.binary_patching, OfflinePhase.Goal.finalize_binary_patching);
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public Set<String> getSupportedProductTypes() {
    Set<String> types = new LinkedHashSet<String>();
    types.add(ProductSupportManager.getDefaultProductType().getType());
    return types;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public int getOrderingWeight(Goal goal) {
    // Gives this action a fixed weight of 10 within binary_patching; every other goal uses the
    // inherited weight.
    if (goal == OfflinePhase.Goal.binary_patching) {
      return 10;
    }
    return super.getOrderingWeight(goal);
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException {
    if (getPatchSession().isOutOfPlacePatchingEnabled()) {
      if (getPatchSession().getCurrentGoal() == OfflinePhase.Goal.binary_patching) {
        // A clone location already on the target is kept, so repeated checks do not generate a new
        // timestamped path.
        Home cloneHome = patchTarget.getHomeClone();
        // Check to see if a home clone location is already set on the patch target
        if (cloneHome == null) {
          // Setting the clone home location in the patch target
          cloneHome = patchTarget.getHome().getShallowCopy();
          String location;
          try {
            // On Windows the path is made canonical first; if that fails, the target cannot get a
            // clone location and the check fails.
            location = ComdevHelper.isWindows() ? new File(cloneHome.getLocation()).getCanonicalPath() :
              cloneHome.getLocation();
          } catch (IOException e) {
            throw new PatchActionException("70011", e, cloneHome.getLocation());
          }
          // The trailing separator is removed so the suffix joins the directory name: "/u01/home/"
          // becomes "/u01/home-clone-<stamp>".
          if (location.replace("\\", "/").endsWith("/")) {
            // Strip off final path separator, if applicable
            location = location.substring(0, location.length() - 1);
          }
          cloneHome.setLocation(location + "-clone-" + OPatchAutoHelper.getCurrentDateTimeStamp());
          ((MutablePatchTarget)patchTarget).setHomeClone(cloneHome);
        }

        return true;
      } else if ((getPatchSession().getCurrentGoal() == OfflinePhase.Goal.finalize_binary_patching)
                 && !getPatchSession().isCreateImageEnabled()) {
        // When an image is being created, finalize does not copy the clone back.
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isActionRequiredLocalOnly() {
    return true;
  }

  @Override
  public boolean isRemoteOutOfPlaceRequired() {
    // Only return true when in finalize phase.
    return getPatchSession().getCurrentGoal() == OfflinePhase.Goal.finalize_binary_patching;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public PatchActionResult execute(PatchTarget patchTarget) {
    try {
      // The clone location must already have been set by isActionRequired.
      if (patchTarget.getHomeClone() == null) {
        throw new OPatchAutoException("70012");
      }

      ProductSupport productSupport = getPatchSession().getProductSupportManager().getHomeCloningProductSupport(patchTarget);
      if (productSupport == null) {
        throw new PatchActionException("70013", patchTarget.getHome().getLocation());
      }

      if (getPatchSession().getCurrentGoal() == OfflinePhase.Goal.binary_patching) {
        // In the first phase of execution, we are copying home to its clone location
        File sourceHome = new File(patchTarget.getHome(true).getLocation());
        File destHome = new File(patchTarget.getHomeClone().getLocation());

        productSupport.cloneHome(sourceHome, destHome);
      } else if (getPatchSession().getCurrentGoal() == OfflinePhase.Goal.finalize_binary_patching) {
        // In the final phase of execution, we are cloning home from a clone location to its source
        File sourceHome = new File(patchTarget.getHomeClone().getLocation());
        File destHome = new File(patchTarget.getHome(true).getLocation());

        // Now apply/clone the patched home
        productSupport.applyClonedHome(sourceHome, destHome);

        // The clone is deleted only after applyClonedHome returns; if it throws, the clone stays
        // on disk.
        Delete.delete(sourceHome);
      }
    } catch (Exception e) {
      return new PatchActionResult(e);
    }

    return new PatchActionResult();
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException {
    // The flag changes only on success, so after a failure the target keeps using whichever home
    // it used before.
    if (patchActionResult.isSuccess()) {
      // If we are finished with the creation of out of place home, or if finished applying the
      // copied home to the source home,
      // simply mark the using home clone flag for the patch target appropriately
      if (getPatchSession().getCurrentGoal() == OfflinePhase.Goal.binary_patching) {
        patchTarget.setUsingHomeClone(true);
      } else if (getPatchSession().getCurrentGoal() == OfflinePhase.Goal.finalize_binary_patching) {
        patchTarget.setUsingHomeClone(false);
      }
    }
  }
}
