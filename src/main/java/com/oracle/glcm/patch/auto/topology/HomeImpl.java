/*
 * Mutable home record whose identity is its host and location only; invInventory pointer, product
 * types and instances do not affect equality. Sets are linked so iteration keeps insertion order.
 * Because hashCode follows host and location, changing either while the home sits in a hash set
 * leaves it under its old hash.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A home by host and location; equal homes have equal hosts and the same location.
 */
public class HomeImpl implements Home {

  private String _location;
  private String _invPtrLoc;
  private Host _host;
  private Set<ProductType> _productTypes = new LinkedHashSet<ProductType>();
  private Set<Instance> _instances = new LinkedHashSet<Instance>();

  public String getLocation() {
    return _location;
  }

  public void setLocation(String location) {
    _location = location;
  }

  public String getInvPtrLoc() {
    return _invPtrLoc;
  }

  public void setInvPtrLoc(String invPtrLoc) {
    _invPtrLoc = invPtrLoc;
  }

  public Host getHost() {
    return _host;
  }

  public void setHost(Host host) {
    _host = host;
  }

  public Set<ProductType> getProductTypes() {
    return _productTypes;
  }

  public void addProductTypes(Set<ProductType> productTypes) {
    // A null argument is ignored; types already present are not added twice.
    if (productTypes != null) {
      _productTypes.addAll(productTypes);
    }
  }

  public Set<Instance> getInstances() {
    return _instances;
  }

  public void setInstances(Set<Instance> instances) {
    // Keeps the caller's set itself, so later changes to that set show here.
    _instances = instances;
  }

  public void addInstance(Instance instance) {
    _instances.add(instance);
  }

  public Map<String, String> getRemoteExecEnvVars() {
    Map<String, String> envVars = new LinkedHashMap<String, String>();
    // The environment holds one entry, ORACLE_HOME, set to this home's location.
    envVars.put("ORACLE_HOME", _location);
    return envVars;
  }

  public String getDisplayLocation() {
    // For a remote host "h1" with port 22 and location "/u01/home", the result is
    // "h1:22:/u01/home"; with a null or local host it is just "/u01/home".
    return _host != null && _host.isRemote() ? _host + ":" + _location : _location;
  }

  /**
   * The copy shares the host, gets its own set of product types and starts with no instances; it
   * still equals the original.
   */
  public Home getShallowCopy() {
    HomeImpl copy = new HomeImpl();
    copy._location = _location;
    copy._invPtrLoc = _invPtrLoc;
    copy._host = _host;
    copy.addProductTypes(_productTypes);
    return copy;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof HomeImpl)) {
      return false;
    }
    HomeImpl that = (HomeImpl) o;
    return Objects.equals(_host, that._host) && Objects.equals(_location, that._location);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_host, _location);
  }

  @Override
  public String toString() {
    return getDisplayLocation();
  }
}
