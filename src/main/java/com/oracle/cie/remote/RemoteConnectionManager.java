/*
 * Keeps one handler per remote host, creating an SSH handler the first time a host is asked for. A
 * shutdown hook closes all the stored handlers when the program ends.
 */
package com.oracle.cie.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands out one connected handler per remote host; the handlers are closed when the program ends
 */
public class RemoteConnectionManager
{
  private final Map<RemoteConnectionHost, RemoteConnectionHandler> _handlers =
      new HashMap<RemoteConnectionHost, RemoteConnectionHandler>();

  public RemoteConnectionManager()
  {
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      List<RemoteConnectionHandler> handlers;
      // The map is copied while holding the manager's lock, so each close runs outside it and
      // cannot block a concurrent getRemoteConnectionHandler.
      synchronized (this)
      {
        handlers = new ArrayList<RemoteConnectionHandler>(_handlers.values());
      }
      for (RemoteConnectionHandler handler : handlers)
      {
        handler.close();
      }
    }));
  }

  public synchronized RemoteConnectionHandler getRemoteConnectionHandler(RemoteConnectionHost host)
    throws RemoteConnectionException
  {
    RemoteConnectionHandler handler = _handlers.get(host);
    if (handler == null)
    {
      SshConnectionHandlerImpl ssh = new SshConnectionHandlerImpl();
      ssh.setHost(host);
      handler = ssh;
    }
    // connect() runs on every request, also for a handler already stored. If it throws, a newly
    // created handler is never stored.
    handler.connect();
    _handlers.put(host, handler);
    return handler;
  }
}
