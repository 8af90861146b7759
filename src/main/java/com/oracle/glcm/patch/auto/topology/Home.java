package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.io.Serializable;
import java.util.Map;
import java.util.Set;

/**
 * A product home on a host, with the product types it holds and its instances.
 */
public interface Home extends Serializable {

  String getLocation();

  void setLocation(String location);

  String getInvPtrLoc();

  Host getHost();

  void setHost(Host host);

  Set<ProductType> getProductTypes();

  void addProductTypes(Set<ProductType> productTypes);

  Set<Instance> getInstances();

  void setInstances(Set<Instance> instances);

  /**
   * @return the environment commands run with on the home's host.
   */
  Map<String, String> getRemoteExecEnvVars();

  /**
   * @return the location prefixed with its host when that is remote.
   */
  String getDisplayLocation();

  Home getShallowCopy();
}
