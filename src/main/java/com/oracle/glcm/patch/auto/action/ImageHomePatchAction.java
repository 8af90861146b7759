/*
 * Creates an image file of a target's home during finalize_binary_patching, for the default
 * product type, whenever the session has image creation on. execute hands the home, the image path
 * and the inventory pointer location to the product support that clones homes. It then clears the
 * target's clone flag and, with out-of-place patching on, deletes the home it imaged. For a remote
 * target, prepareRemoteActionExecutionHost picks a path in the remote temp directory, storing it
 * as the image.location parameter and in a field. setupRemoteActionExecutionEnvironment points the
 * remote session at that path, and after success postExecute fetches the file from it into the
 * local image location.
 */
package com.oracle.glcm.patch.auto.action;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.remote.RemoteConnectionException;
import com.oracle.cie.remote.RemoteConnectionHandler;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.lifecycle.Goal;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.ProductSupport;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.MutablePatchSession;
import com.oracle.glcm.patch.auto.session.PatchTarget;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Patch action for creating an Oracle Home image
 */
public class ImageHomePatchAction extends CommonPatchAction
{

  /**
   * Written by prepareRemoteActionExecutionHost and read by postExecute, so fetching the image
   * needs both calls on the same instance; otherwise it stays null.
   */
  private String _remoteImageLocation;

  /**
   * Default constructor.
   */
  public ImageHomePatchAction()
  {
    super(OfflinePhase.Goal.finalize_binary_patching);
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public Set<String> getSupportedProductTypes()
  {
    Set<String> types = new LinkedHashSet<String>();
    types.add(ProductSupportManager.getDefaultProductType().getType());
    return types;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isActionRequired(PatchTarget patchTarget) throws PatchActionException
  {
    // Needed exactly when image creation is on, whatever the target.
    return getPatchSession().isCreateImageEnabled();
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public boolean isActionRequiredLocalOnly()
  {
    return true;
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public PatchActionResult execute(PatchTarget patchTarget)
  {
    try
    {
      ProductSupport productSupport =
          getPatchSession().getProductSupportManager().getHomeCloningProductSupport(patchTarget);
      // Without a home-cloning product support no image can be made; the home location is put in
      // the error.
      if (productSupport == null)
      {
        throw new PatchActionException("70014", patchTarget.getHome().getLocation());
      }

      File sourceHome = new File(patchTarget.getHome().getLocation());
      String imageFilePath = getPatchSession().getImageLocation();

      if (StringUtil.isNullOrEmpty(imageFilePath, true))
      {
        throw new OPatchAutoException("70015");
      }
      File imageFile = new File(imageFilePath);

      productSupport.imageHome(sourceHome, imageFile, patchTarget.getHome().getInvPtrLoc());

      // The flag is cleared whether or not out-of-place patching is on; an exception thrown
      // earlier leaves it untouched.
      patchTarget.setUsingHomeClone(false);
      if (getPatchSession().isOutOfPlacePatchingEnabled())
      {
        // Delete the cloned out-of-place home, as it is no longer needed.
        Delete.delete(sourceHome);
      }
      Reporting.report(OPatchAutoHelper.getLocalizedString("ImageHomePatchAction.created.home.image", imageFile));
    }
    catch (Exception e)
    {
      return new PatchActionResult(e);
    }

    return new PatchActionResult();
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public void prepareRemoteActionExecutionHost(RemoteConnectionHandler handler,
                                               PatchActionExecutorContainer container) throws RemoteConnectionException,
                                                                                              PatchActionException
  {

    String opatchAutoTmp = container.getTempLocation();
    File localImageLocation = new File(getPatchSession().getImageLocation());
    // Only a path is chosen and nothing is pushed, since the image is made remotely and pulled
    // back in postExecute; temp /tmp/oa and image /x/home.zip give /tmp/oa/home.zip.
    _remoteImageLocation = opatchAutoTmp + "/" + localImageLocation.getName();
    container.addPatchActionParameter("image.location", _remoteImageLocation);
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public void setupRemoteActionExecutionEnvironment(MutablePatchSession patchSession,
                                                    PatchActionExecutorContainer container) throws PatchActionException
  {

    // Reads back the key that prepareRemoteActionExecutionHost wrote; a null or empty value is
    // rejected.
    String imageLocation = (String)container.getPatchActionParameterValue("image.location");
    if (StringUtil.isNullOrEmpty(imageLocation, true))
    {
      throw new PatchActionException("70016");
    }

    patchSession.setImageLocation(imageLocation);
  }

  /**
   * @{inheritDoc}
   */
  @Override
  public void postExecute(PatchTarget patchTarget, PatchActionResult patchActionResult) throws OPatchAutoException
  {
    if (patchActionResult.isSuccess())
    {
      // After a successful creation of the image on a remote host, copy it from the remote
      // "tmp" directory to the session's image location.
      if (patchTarget.isRemote())
      {
        try
        {
          RemoteConnectionHandler handler =
              OPatchAutoHelper.getRemoteConnectionManager().getRemoteConnectionHandler(patchTarget.getHost());
          Reporting.report(OPatchAutoHelper.getLocalizedString(
            "ImageHomePatchAction.retrieving.remote.image",
            patchTarget.getHost().getHost(),
            getPatchSession().getImageLocation()));

          // The get runs before the delete, so a failed copy leaves the remote file in place;
          // either failure is reported with the host and the local image path.
          handler.get(_remoteImageLocation, new File(getPatchSession().getImageLocation()));
          handler.delete(_remoteImageLocation);
        }
        catch (RemoteConnectionException e)
        {
          throw new OPatchAutoException("70017", patchTarget.getHost().getHost(), getPatchSession().getImageLocation());
        }
      }
    }
  }

}
