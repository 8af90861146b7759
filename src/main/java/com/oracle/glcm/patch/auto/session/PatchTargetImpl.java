/*
 * Identifies one patch unit by product type, home and optional instance, where a null instance
 * marks a home target. Clone state stays mutable: setHomeClone supplies the clone and
 * setUsingHomeClone switches getHome between clone and original. Neither field takes part in
 * equals or hashCode, so a target keeps its place as a map or set key while the clone changes.
 */
package com.oracle.glcm.patch.auto.session;

import com.oracle.glcm.patch.auto.product.ProductType;
import com.oracle.glcm.patch.auto.topology.Home;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Instance;

import java.util.Objects;

/**
 * Equal targets have the same product type, home and instance, whatever clone they use.
 */
public class PatchTargetImpl implements MutablePatchTarget {

  private final ProductType _productType;
  private final Home _home;
  private final Instance _instance;
  private Home _homeClone;
  private boolean _usingHomeClone;

  public PatchTargetImpl(ProductType productType, Home home) {
    this(productType, home, null);
  }

  public PatchTargetImpl(ProductType productType, Home home, Instance instance) {
    _productType = productType;
    _home = home;
    _instance = instance;
  }

  public ProductType getProductType() {
    return _productType;
  }

  public Home getHome() {
    return getHome(false);
  }

  public Home getHome(boolean original) {
    // The clone is returned only when the original is not requested, the flag is on and a clone
    // exists; with the flag on and no clone set, the original home comes back.
    return !original && _usingHomeClone && _homeClone != null ? _homeClone : _home;
  }

  public Home getHomeClone() {
    return _homeClone;
  }

  public void setHomeClone(Home homeClone) {
    _homeClone = homeClone;
  }

  public void setUsingHomeClone(boolean usingHomeClone) {
    _usingHomeClone = usingHomeClone;
  }

  public Instance getInstance() {
    return _instance;
  }

  /**
   * The host always comes from the original home, even while a clone is in use.
   */
  public Host getHost() {
    return _home.getHost();
  }

  public boolean isRemote() {
    return getHost().isRemote();
  }

  public boolean isHome() {
    return _instance == null;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PatchTargetImpl)) {
      return false;
    }
    PatchTargetImpl that = (PatchTargetImpl) o;
    // The instance is compared with Objects.equals because it is null for home targets.
    return _productType.equals(that._productType) && _home.equals(that._home) && Objects.equals(_instance, that._instance);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_productType, _home, _instance);
  }

  @Override
  public String toString() {
    // Uses getHome(), so while the clone is in use the text shows the clone's location; an
    // instance target shows the instance location instead.
    return _productType + " " + (_instance != null ? _instance.getDisplayLocation() : getHome().getDisplayLocation());
  }
}
