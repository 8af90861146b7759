package com.oracle.glcm.patch.auto.topology;

import java.io.Serializable;
import java.util.Set;

/**
 * The hosts of a patching run with their homes and instances.
 */
public interface Topology extends Serializable {

  Set<Host> getHosts();

  void setHosts(Set<Host> hosts);

  /**
   * @return the homes of all hosts.
   */
  Set<Home> getHomes();
}
