package com.oracle.glcm.patch.auto;

/**
 * An error of a patching run. The text is a message id resolved through the registered bundles
 * (formatted with the arguments), or a plain text that is passed through as it is.
 */
public class OPatchAutoException extends Exception {

  public OPatchAutoException(String idOrMessage, Object... args) {
    super(OPatchAutoHelper.getPublishedMessage(idOrMessage, args));
  }

  public OPatchAutoException(String idOrMessage, Throwable cause, Object... args) {
    super(OPatchAutoHelper.getPublishedMessage(idOrMessage, args), cause);
  }
}
