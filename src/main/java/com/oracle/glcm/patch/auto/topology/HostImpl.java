/*
 * Names a machine by name and port for remote connections, with the credential and the local flag
 * excluded from equality. The username and password are read from the credential on each call. No
 * proxy is ever returned, and the homes set links back to the homes placed on this host.
 */
package com.oracle.glcm.patch.auto.topology;

import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.credential.Credential;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * A host by name and port; equal hosts have the same name and port.
 */
public class HostImpl implements Host {

  private String _host;
  /**
   * An Integer so that null can mean no port, even though setPort takes an int.
   */
  private Integer _port;
  private Credential _credential;
  private boolean _local;
  private Set<Home> _homes = new LinkedHashSet<Home>();

  public String getHost() {
    return _host;
  }

  public void setHost(String host) {
    _host = host;
  }

  public Integer getPort() {
    return _port;
  }

  public void setPort(int port) {
    _port = port;
  }

  public void setCredential(Credential credential) {
    _credential = credential;
  }

  /**
   * Marks the host as the one this process runs on, as on the host an action was sent to.
   */
  public void setLocal(boolean local) {
    _local = local;
  }

  public boolean isRemote() {
    // A host without a name is never remote; a named host is remote unless setLocal(true) was
    // called.
    return _host != null && !_local;
  }

  public String getUsername() {
    return _credential != null ? _credential.getUsername() : null;
  }

  public String getPassword() {
    try {
      // The password's characters become a new String on every call; a credential failure is
      // rethrown as IllegalStateException.
      char[] password = _credential != null ? _credential.getPassword() : null;
      return password != null ? new String(password) : null;
    } catch (OPatchAutoException e) {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  /** A topology names no proxy. */
  public String getProxyHost() {
    return null;
  }

  public Integer getProxyPort() {
    return null;
  }

  public Host getShallowCopy() {
    HostImpl copy = new HostImpl();
    copy._host = _host;
    copy._port = _port;
    copy._credential = _credential;
    // The copy keeps the credential and local flag but starts with an empty homes set.
    copy._local = _local;
    return copy;
  }

  public Set<Home> getHomes() {
    return _homes;
  }

  public void setHomes(Set<Home> homes) {
    _homes = homes;
  }

  public void addHome(Home home) {
    _homes.add(home);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof HostImpl)) {
      return false;
    }
    HostImpl that = (HostImpl) o;
    return Objects.equals(_host, that._host) && Objects.equals(_port, that._port);
  }

  @Override
  public int hashCode() {
    return Objects.hash(_host, _port);
  }

  @Override
  public String toString() {
    // Gives "local host" for a null name, "h1" when no port is set, and "h1:22" with port 22.
    return _host == null ? "local host" : _port == null ? _host : _host + ":" + _port;
  }
}
