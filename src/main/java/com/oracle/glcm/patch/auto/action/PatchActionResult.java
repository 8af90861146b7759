package com.oracle.glcm.patch.auto.action;

import java.io.Serializable;

/**
 * The outcome of an action on one target: success, or the failure that ended it.
 */
public class PatchActionResult implements Serializable {

  private final Throwable _throwable;

  public PatchActionResult() {
    this(null);
  }

  public PatchActionResult(Throwable throwable) {
    _throwable = throwable;
  }

  public boolean isSuccess() {
    return _throwable == null;
  }

  public boolean isFailure() {
    return _throwable != null;
  }

  public Throwable getThrowable() {
    return _throwable;
  }

  @Override
  public String toString() {
    return isSuccess() ? "success" : "failure: " + _throwable;
  }
}
