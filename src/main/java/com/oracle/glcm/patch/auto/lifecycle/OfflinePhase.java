package com.oracle.glcm.patch.auto.lifecycle;

/**
 * The phase in which the homes are patched while nothing runs from them. Its goals run in the
 * order they are declared.
 */
public class OfflinePhase implements Phase {

  public enum Goal implements com.oracle.glcm.patch.auto.lifecycle.Goal {
    binary_patching,
    finalize_binary_patching;

    public Phase getPhase() {
      return Phase.offline;
    }
  }

  public boolean isOffline() {
    return true;
  }

  public boolean isOnline() {
    return false;
  }

  @Override
  public String toString() {
    return "offline";
  }
}
