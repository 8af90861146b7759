/*
 * Mutable instance record identified by its home and location, with the host always taken from
 * that home. Since home equality is host plus location, two instances are equal when host, home
 * location and instance location all match. Product types are kept in insertion order.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * An instance by home and location; equal instances have equal homes and the same location.
 */
public class InstanceImpl implements Instance {

  private String _location;
  private Home _home;
  private Set<ProductType> _productTypes = new LinkedHashSet<ProductType>();

  public String getLocation() {
    return _location;
  }

  public void setLocation(String location) {
    _location = location;
  }

  public Home getHome() {
    return _home;
  }

  public void setHome(Home home) {
    _home = home;
  }

  public Host getHost() {
    // Requires a home to be set first; otherwise the call throws.
    return _home.getHost();
  }

  public Set<ProductType> getProductTypes() {
    return _productTypes;
  }

  public void addProductTypes(Set<ProductType> productTypes) {
    if (productTypes != null) {
      _productTypes.addAll(productTypes);
    }
  }

  public String getDisplayLocation() {
    // On a remote host "h1" without a port and location "/domains/d1", this gives
    // "h1:/domains/d1"; for a local host, just the location.
    return getHost() != null && getHost().isRemote() ? getHost() + ":" + _location : _location;
  }

  /**
   * The copy shares the same home object and gets its own product-type set.
   */
  public Instance getShallowCopy() {
    InstanceImpl copy = new InstanceImpl();
    copy._location = _location;
    copy._home = _home;
    copy.addProductTypes(_productTypes);
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof InstanceImpl)) {
      return false;
    }
    InstanceImpl that = (InstanceImpl) o;
    return Objects.equals(_home, that._home) && Objects.equals(_location, that._location);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_home, _location);
  }

  @Override
  public String toString() {
    return getDisplayLocation();
  }
}
