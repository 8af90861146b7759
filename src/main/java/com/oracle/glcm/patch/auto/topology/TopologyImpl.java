/*
 * Holds the run's hosts in insertion order. getHomes builds a new set on each call from every
 * host's homes, merging homes that are equal, so changes to that result do not reach the topology.
 */
package com.oracle.glcm.patch.auto.topology;

import java.util.LinkedHashSet;
import java.util.Set;

public class TopologyImpl implements Topology {

  private Set<Host> _hosts = new LinkedHashSet<Host>();

  public Set<Host> getHosts() {
    return _hosts;
  }

  public void setHosts(Set<Host> hosts) {
    _hosts = hosts;
  }

  public void addHost(Host host) {
    _hosts.add(host);
  }

  public Set<Home> getHomes() {
    Set<Home> homes = new LinkedHashSet<Home>();
    for (Host host : _hosts) {
      homes.addAll(host.getHomes());
    }
    return homes;
  }

  @Override
  public String toString() {
    return "Topology" + _hosts;
  }
}
