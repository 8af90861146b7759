package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.io.Serializable;

/**
 * One unit to patch: a product type of a home, or of an instance of the home. While the target
 * uses a clone of its home, getHome() gives the clone.
 */
public interface PatchTarget extends Serializable {

  ProductType getProductType();

  Home getHome();

  /**
   * @param original true for the home itself, even while the clone is used.
   */
  Home getHome(boolean original);

  Home getHomeClone();

  void setUsingHomeClone(boolean usingHomeClone);

  Instance getInstance();

  Host getHost();

  boolean isRemote();

  /**
   * @return true when the target is a home, not an instance.
   */
  boolean isHome();
}
