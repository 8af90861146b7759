package com.oracle.glcm.patch.auto.product;

import java.io.Serializable;

/**
 * The type of product a home or instance holds; product supports and actions name the types they
 * handle.
 */
public class ProductType implements Serializable {

  private final String _type;

  public ProductType(String type) {
    _type = type;
  }

  public String getType() {
    return _type;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ProductType && _type.equals(((ProductType) o)._type);
  }

  @Override
  public int hashCode() {
    return _type.hashCode();
  }

  @Override
  public String toString() {
    return _type;
  }
}
