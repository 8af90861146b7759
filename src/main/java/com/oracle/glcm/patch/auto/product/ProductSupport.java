package com.oracle.glcm.patch.auto.product;

import com.oracle.glcm.patch.auto.OPatchAutoCommand;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoOptions;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.session.PatchSession;

import java.io.File;
import java.util.Set;

/**
 * The support of one product: its types, bundles, plans, actions and session validation, and the
 * copying and imaging of its homes.
 */
public interface ProductSupport {

  String getId();

  Set<String> getResourceBundles();

  Set<ProductType> getProductTypes();

  /**
   * @return the product types of the homes of a topology given by the options.
   */
  Set<ProductType> getExternalOPatchAutoProductTypes();

  Set<String> getPatchPlans();

  String getPatchPlanDescription(String patchPlan);

  void validatePatchSession(PatchSession patchSession) throws OPatchAutoException;

  Set<Class<? extends PatchAction>> getPatchActions(OPatchAutoCommand command, OPatchAutoOptions options);

  /**
   * Copies a home to a new location.
   */
  void cloneHome(File sourceHome, File destHome) throws OPatchAutoException;

  /**
   * Replaces the content of a home with that of its clone.
   */
  void applyClonedHome(File clonedHome, File destHome) throws OPatchAutoException;

  /**
   * Writes an image file of a home.
   */
  void imageHome(File sourceHome, File imageFile, String invPtrLoc) throws OPatchAutoException;

  /**
   * Replaces the content of a home with that of an image file.
   */
  void applyHomeImage(File imageFile, File destHome, String invPtrLoc) throws OPatchAutoException;
}
