package com.oracle.cie.remote;

/**
 * Where and as whom a remote connection is made
 */
public interface RemoteConnectionHost
{
  String getHost();

  /** @return the port, or null for the protocol's default */
  Integer getPort();

  String getUsername();

  String getPassword();

  /** @return the HTTP proxy host, or null or empty for none */
  String getProxyHost();

  /** @return the HTTP proxy port, or null for the default */
  Integer getProxyPort();
}
