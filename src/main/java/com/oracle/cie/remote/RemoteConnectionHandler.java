package com.oracle.cie.remote;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

/**
 * Files and commands on a remote host
 */
public interface RemoteConnectionHandler
{
  String getType();

  RemoteConnectionHost getHost();

  void connect()
    throws RemoteConnectionException;

  boolean isConnected();

  /** Stores a local file or directory tree at the remote location. */
  void put(String location, File sourceFile)
    throws RemoteConnectionException;

  void put(String location, File sourceFile, boolean resume)
    throws RemoteConnectionException;

  void put(String location, InputStream is)
    throws RemoteConnectionException;

  /** Stores the Java serialized form of the object at the remote location. */
  void putObject(String location, Object object)
    throws RemoteConnectionException;

  /** Gets a remote file, directory tree or wildcard set (in the last path segment). */
  void get(String location, File destination)
    throws RemoteConnectionException;

  void get(String location, File destination, boolean resume)
    throws RemoteConnectionException;

  void get(String location, OutputStream os)
    throws RemoteConnectionException;

  /** Reads back an object stored by putObject, resolving its classes with the given loader. */
  Object getObject(String location, ClassLoader classLoader)
    throws RemoteConnectionException;

  void delete(String location)
    throws RemoteConnectionException;

  /** @param force delete recursively through the remote shell */
  void delete(String location, boolean force, boolean ignoreFailure)
    throws RemoteConnectionException;

  /** Registers a remote path to delete (recursively) when the connection is closed. */
  void deleteOnClose(String location);

  boolean exists(String location)
    throws RemoteConnectionException;

  /** @return the size of a file, or -1 for a directory or a missing file */
  long size(String location)
    throws RemoteConnectionException;

  boolean isDirectory(String location)
    throws RemoteConnectionException;

  void mkdir(String location)
    throws RemoteConnectionException;

  /** @param mode the octal mode written in decimal digits, e.g. 700 */
  void chmod(String location, int mode)
    throws RemoteConnectionException;

  List<String> ls(String location)
    throws RemoteConnectionException;

  /** Runs a command; a non-zero exit status throws. @return its output */
  String exec(String command)
    throws RemoteConnectionException;

  void exec(String command, OutputStream output, Map<String, String> envVars)
    throws RemoteConnectionException;

  boolean isWindows()
    throws RemoteConnectionException;

  /** Deletes the paths registered with deleteOnClose and closes the connection. */
  void close();
}
