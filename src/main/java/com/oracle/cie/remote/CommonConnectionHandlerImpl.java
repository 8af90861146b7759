/*
 * Builds the simpler remote-connection calls on top of fuller overloads that concrete handlers
 * supply. Two-argument put, get and delete pass default flags, exec gathers output into a string,
 * and objects travel as Java-serialized bytes. Locations registered for deletion are kept in
 * insertion order and removed when close runs, just before closeInternal shuts the connection
 * itself.
 */
package com.oracle.cie.remote;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Logic shared by the remote connection handlers
 */
public abstract class CommonConnectionHandlerImpl
    implements RemoteConnectionHandler
{
  private static final Logger _logger = Logger.getLogger(CommonConnectionHandlerImpl.class.getName());

  /**
   * Null until setHost is called; it is read only through getHost, which also feeds the error and
   * log messages.
   */
  private RemoteConnectionHost _host;
  /**
   * Guarded by this object's lock through the synchronized deleteOnClose and close. A location
   * registered twice is kept once.
   */
  private final Set<String> _deleteOnClose = new LinkedHashSet<String>();

  public void setHost(RemoteConnectionHost host)
  {
    _host = host;
  }

  @Override
  public RemoteConnectionHost getHost()
  {
    return _host;
  }

  @Override
  public void put(String location, File sourceFile)
    throws RemoteConnectionException
  {
    put(location, sourceFile, false);
  }

  @Override
  public void get(String location, File destination)
    throws RemoteConnectionException
  {
    get(location, destination, false);
  }

  @Override
  public void delete(String location)
    throws RemoteConnectionException
  {
    delete(location, false, false);
  }

  @Override
  public String exec(String command)
    throws RemoteConnectionException
  {
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    // The collected bytes are decoded with the platform's default charset by
    // ByteArrayOutputStream.toString().
    exec(command, output, null);
    return output.toString();
  }

  @Override
  public void putObject(String location, Object object)
    throws RemoteConnectionException
  {
    // The whole object is serialized into memory first. The try-with-resources block closes the
    // stream, flushing buffered bytes into the array before toByteArray copies it for the upload.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream os = new ObjectOutputStream(bytes))
    {
      os.writeObject(object);
    }
    catch (IOException e)
    {
      throw new RemoteConnectionException("Failed to serialize the object for " + location + " on host " + getHost(), e);
    }
    put(location, new ByteArrayInputStream(bytes.toByteArray()));
  }

  @Override
  public Object getObject(String location, final ClassLoader classLoader)
    throws RemoteConnectionException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    get(location, bytes);
    try (ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))
    {
      @Override
      protected Class<?> resolveClass(ObjectStreamClass desc)
        throws IOException, ClassNotFoundException
      {
        try
        {
          // Looks the class up in the caller's loader without initialising it. If that fails,
          // ObjectInputStream's default resolution is tried.
          return Class.forName(desc.getName(), false, classLoader);
        }
        catch (ClassNotFoundException e)
        {
          return super.resolveClass(desc);
        }
      }
    })
    {
      return is.readObject();
    }
    catch (IOException | ClassNotFoundException e)
    {
      throw new RemoteConnectionException("Failed to deserialize the object at " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public synchronized void deleteOnClose(String location)
  {
    _deleteOnClose.add(location);
  }

  @Override
  public synchronized void close()
  {
    for (String location : _deleteOnClose)
    {
      try
      {
        // Both flags are true here, unlike in the one-argument delete. A failure is only logged,
        // so one bad location neither stops the others nor skips closeInternal.
        delete(location, true, true);
      }
      catch (RemoteConnectionException e)
      {
        _logger.log(Level.WARNING, "Failed to delete " + location + " on host " + getHost(), e);
      }
    }
    _deleteOnClose.clear();
    closeInternal();
  }

  /** Closes the connection itself. */
  public abstract void closeInternal();
}
