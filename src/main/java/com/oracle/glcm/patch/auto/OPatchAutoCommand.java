package com.oracle.glcm.patch.auto;

/**
 * The commands of a patching run; "action" runs one serialized patch action on the host it was
 * sent to.
 */
public enum OPatchAutoCommand {
  apply,
  rollback,
  action
}
