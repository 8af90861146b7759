package com.oracle.glcm.patch.auto.lifecycle;

/**
 * A lifecycle phase of patching.
 */
public interface Phase {

  Phase offline = new OfflinePhase();

  boolean isOffline();

  boolean isOnline();
}
