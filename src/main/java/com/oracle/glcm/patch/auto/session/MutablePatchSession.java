package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.lifecycle.Goal;

/**
 * A patch session whose state the run changes, and which an action sent to another host sets up
 * there.
 */
public interface MutablePatchSession extends PatchSession {

  void setCurrentGoal(Goal goal);

  void setImageLocation(String imageLocation);

  /**
   * Sets the patch to apply or roll back: by location, by a directory of patches, or by ids.
   */
  void setPatchInfo(String patchLocation, String patchBaseDirectory, String patchId) throws OPatchAutoException;
}
