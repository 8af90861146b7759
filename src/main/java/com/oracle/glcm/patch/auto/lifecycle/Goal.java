package com.oracle.glcm.patch.auto.lifecycle;

import java.io.Serializable;

/**
 * One goal of a lifecycle phase; the patch actions run goal by goal.
 */
public interface Goal extends Serializable {

  Phase getPhase();
}
