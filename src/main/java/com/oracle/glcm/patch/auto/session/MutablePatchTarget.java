/*
 * A patch target whose home clone can be set after it exists.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.topology.Home;

public interface MutablePatchTarget extends PatchTarget {

  void setHomeClone(Home homeClone);
}
