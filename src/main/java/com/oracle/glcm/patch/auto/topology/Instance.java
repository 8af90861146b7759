package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.product.ProductType;

import java.io.Serializable;
import java.util.Set;

/**
 * An instance (such as a domain) that runs from a home.
 */
public interface Instance extends Serializable {

  String getLocation();

  Home getHome();

  void setHome(Home home);

  Host getHost();

  Set<ProductType> getProductTypes();

  void addProductTypes(Set<ProductType> productTypes);

  String getDisplayLocation();

  Instance getShallowCopy();
}
