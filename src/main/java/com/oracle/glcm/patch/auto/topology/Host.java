package com.oracle.glcm.patch.auto.topology;

import com.oracle.cie.remote.RemoteConnectionHost;

import java.io.Serializable;
import java.util.Set;

/**
 * A machine of the topology. A host with a name is reached over a remote connection, unless it
 * is the host an action was sent to.
 */
public interface Host extends RemoteConnectionHost, Serializable {

  boolean isRemote();

  Host getShallowCopy();

  Set<Home> getHomes();

  void setHomes(Set<Home> homes);

  void addHome(Home home);
}
