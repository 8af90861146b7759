package com.oracle.glcm.patch.auto.action;

import com.oracle.glcm.patch.auto.OPatchAutoException;

/**
 * An error of a patch action, by message id or as the cause it wraps.
 */
public class PatchActionException extends OPatchAutoException {

  public PatchActionException(String id, Object... args) {
    super(id, args);
  }

  public PatchActionException(String id, Throwable cause, Object... args) {
    super(id, cause, args);
  }

  public PatchActionException(OPatchAutoException cause) {
    super(cause.getMessage(), cause);
  }
}
