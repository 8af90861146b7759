/*
 * Gives remote file transfer, listing, deletion, permission changes and command execution over one
 * SSH session, using JSch. Each operation first checks its arguments, then goes through
 * getSftpChannel, which connects the session on demand and reuses one SFTP channel; commands
 * instead open a short-lived exec channel on the same session. Before use, each remote path passes
 * through getSftpLocation, which can call isWindows. isWindows runs a probe once, caches the
 * result, and rewrites drive-letter paths for Cygwin or MKS hosts. Library exceptions are wrapped
 * in RemoteConnectionException, and closeInternal tears down the channel and session.
 */
package com.oracle.cie.remote;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.ProxyHTTP;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;
import com.jcraft.jsch.SftpException;
import com.oracle.cie.common.util.StringUtil;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Support for remote filesystem ops over SSH
 */
public class SshConnectionHandlerImpl
    extends CommonConnectionHandlerImpl
{
  private static final Logger _logger = Logger.getLogger(SshConnectionHandlerImpl.class.getName());

  /**
   * Created by connect and shared by the SFTP channel and every exec channel; null until the first
   * connect and again after closeInternal.
   */
  private Session _jschSession;
  private ChannelSftp _sftpChannel;
  /**
   * Null means the host has not been probed yet; after the first isWindows call it holds the
   * cached answer, which closeInternal does not reset.
   */
  private Boolean _windows;
  /**
   * At most one of _cygwin and _mks is set, and only by isWindows when the host is Windows and
   * path conversion is enabled.
   */
  private boolean _cygwin;
  private boolean _mks;

  /**
   * Read once per instance; true only if the system property is the string "true" in any case, and
   * it then turns off both the Cygwin/MKS probe and path rewriting.
   */
  private boolean _disablePathConversions =
      Boolean.getBoolean("SshConnectionHandlerImpl.disable.path.conversions");

  @Override
  public String getType()
  {
    return "ssh";
  }

  @Override
  public void connect()
    throws RemoteConnectionException
  {
    if (!isConnected())
    {
      RemoteConnectionHost hostInfo = getHost();
      String host = hostInfo.getHost();
      String user = hostInfo.getUsername();
      // A null port falls back to the standard SSH port 22; a null proxy port falls back to 80,
      // used only when a proxy host is set.
      int port = (hostInfo.getPort() == null) ? 22 : hostInfo.getPort().intValue();
      String proxyHost = hostInfo.getProxyHost();
      int proxyPort = (hostInfo.getProxyPort() == null) ? 80 : hostInfo.getProxyPort().intValue();
      try
      {
        JSch jsch = new JSch();
        // The host must already appear in the user's ~/.ssh/known_hosts, because strict checking
        // below makes JSch reject unknown or changed host keys, and that failure is wrapped as a
        // connection exception.
        jsch.setKnownHosts(new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts").getPath());
        // JSch.setConfig is static, so these settings apply to every JSch session in the JVM, not
        // just this one.
        JSch.setConfig("StrictHostKeyChecking", "yes");
        JSch.setConfig("PreferredAuthentications", "publickey,password,keyboard-interactive");
        _jschSession = jsch.getSession(user, host, port);
        _jschSession.setPassword(hostInfo.getPassword());
        // The HTTP proxy is used only when StringUtil says the proxy host is neither null nor
        // empty.
        if (!StringUtil.isNullOrEmpty(proxyHost, true))
        {
        	_jschSession.setProxy(new ProxyHTTP(proxyHost, proxyPort));
        }
        _jschSession.connect();
      }
      catch (Exception e)
      {
        throw new RemoteConnectionException("Failed to connect to remote host " + getHost(), e);
      }
    }
  }

  @Override
  public boolean isConnected()
  {
    return ((_jschSession != null) && _jschSession.isConnected());
  }

  @Override
  public void put(String location, File sourceFile, boolean resume)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (sourceFile == null)
    {
      throw new RemoteConnectionException("The source file specified was null.");
    }
    try
    {
      // A local directory is copied by creating the remote directory and recursing into each child
      // as location/name; a failed mkdir, for example because the directory already exists, aborts
      // the whole copy.
      if (sourceFile.isDirectory())
      {
        mkdir(location);
        File[] files = sourceFile.listFiles();
        if (files != null)
        {
          for (File f : files)
          {
            String dest = location+"/"+f.getName();
            put(dest, f);
          }
        }
      }
      else
      {
    	// RESUME continues a partial remote file, while OVERWRITE replaces it.
    	getSftpChannel().put(sourceFile.getAbsolutePath(), getSftpLocation(location), (resume ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE));
      }
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failed to store content via sftp at " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public void put(String location, InputStream is)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (is == null)
    {
      throw new RemoteConnectionException("The input stream specified was null.");
    }
    try
    {
    	getSftpChannel().put(is, getSftpLocation(location));
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failed to store content via sftp at " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public void get(String location, File destination, boolean resume)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }

    if (destination == null)
    {
      throw new RemoteConnectionException("The destination specified was null.");
    }

    get(location, null, destination, resume);
  }

  /**
   * attrs comes from the parent's listing during recursion, so child entries need no extra stat
   * call; a null attrs marks the top-level call, where the location is checked for a wildcard or
   * stat'ed instead.
   */
  private void get(String location, SftpATTRS attrs, File destination, boolean resume)
          throws RemoteConnectionException
  {
    try
    {
      boolean wildcard = false;
      if ((attrs != null && attrs.isDir())
        || (attrs == null
           && ((wildcard = isWildcard(location)) || getSftpChannel().stat(getSftpLocation(location)).isDir())))
      {
        // A directory or wildcard source needs a local directory: an existing non-directory is
        // rejected, and a missing one is created along with its parents.
        if (destination.exists())
        {
          if (!destination.isDirectory())
          {
            throw new RemoteConnectionException("The source location specified was a directory or wildcard however the local destination specified was not a directory.");
          }
        }
        else
        {
          if (!destination.mkdirs())
          {
            throw new RemoteConnectionException("Failed to create local directory " + destination);
          }
        }

        Vector<ChannelSftp.LsEntry> list = getSftpChannel().ls(getSftpLocation(location));
        for(ChannelSftp.LsEntry entry : list)
        {
          String fileName = entry.getFilename();
          if (!fileName.equals(".")
              && !fileName.equals(".."))
          {
            File destFile = new File(destination, fileName);
            String srcLocation = location;
            if (wildcard)
            {
              int index = srcLocation.lastIndexOf("/");
              if (index > -1)
              {
                srcLocation = srcLocation.substring(0, index);
              }
              else
              {
                srcLocation = ".";
              }
            }
            srcLocation = srcLocation+"/"+fileName;
            get(srcLocation, entry.getAttrs(), destFile, resume);
          }
        }
      }
      else
      {
        getFile(location, destination, resume);
      }
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failed to get content via sftp from " + location + " on host " + getHost(), e);
    }
  }

  private void getFile(String location, File destination, boolean resume)
          throws RemoteConnectionException
  {
    try
    {
      // Parent directories are created so a single-file download can target a path whose folders
      // do not exist yet.
      File parent = destination.getParentFile();
      if (parent != null
        && !parent.exists() && !parent.mkdirs())
      {
        throw new RemoteConnectionException("Failed to create parent directory of " + destination);
      }

      getSftpChannel().get(getSftpLocation(location), destination.getAbsolutePath(), null, resume ? ChannelSftp.RESUME : ChannelSftp.OVERWRITE);
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failed to get content via sftp from " + location + " on host " + getHost(), e);
    }
  }

  private boolean isWildcard(String location)
  {
    int index = location.lastIndexOf("/");
    String end = index > -1 ? location.substring(index) : location;
    return (end.contains("?") || end.contains("*"));
  }

  @Override
  public void get(String location, OutputStream os)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (os == null)
    {
      throw new RemoteConnectionException("The output stream specified was null.");
    }
    try
    {
    	getSftpChannel().get(getSftpLocation(location), os);
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failed to get content via sftp from " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public void delete(String location, boolean force, boolean ignoreFailure)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    if (force)
    {
      try
      {
        // escape characters that are special inside double quotes for the remote shell
        exec("rm -rf \"" + location.replaceAll("([\\\\\"$`])", "\\\\$1") + "\"");
      }
      catch (RemoteConnectionException e)
      {
        if (!ignoreFailure)
        {
          throw e;
        }
        else if (_logger.isLoggable(Level.FINEST))
        {
          _logger.log(Level.FINEST, "Ignored -- " + e.getMessage(), e);
        }
      }
    }
    else
    {
      try
      {
        // Without force, removal goes through SFTP rm on the converted path instead of a shell
        // command.
        getSftpChannel().rm(getSftpLocation(location));
      }
      catch (SftpException e)
      {
        String message = "Failed to delete content via sftp from " + location + " on host " + getHost();
        if (!ignoreFailure)
        {
          throw new RemoteConnectionException(message, e);
        }
        else if (_logger.isLoggable(Level.FINEST))
        {
          _logger.log(Level.FINEST, "Ignored -- " + message, e);
        }
      }
    }
  }

  @Override
  public boolean exists(String location)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    try
    {
      getSftpChannel().stat(getSftpLocation(location));
      return true;
    }
    catch (SftpException e)
    {
      // Only "no such file" counts as absence; permission or transport errors still throw, so
      // false really means the path is missing.
      if (e.id == ChannelSftp.SSH_FX_NO_SUCH_FILE)
      {
        return false;
      }
      throw new RemoteConnectionException("Failure occurred while trying to determine existence of " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public long size(String location)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    try
    {
      SftpATTRS attrs = getSftpChannel().stat(getSftpLocation(location));
      // -1 stands for missing paths, directories and null attributes alike, so callers cannot tell
      // these cases apart by the return value.
      if ((attrs == null) || (attrs.isDir()))
      {
        return -1;
      }
      return attrs.getSize();
    }
    catch (SftpException e)
    {
      if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
      {
        throw new RemoteConnectionException("Failure occurred while trying to determine the size of " + location + " on host " + getHost(), e);
      }
      return -1;
    }
  }

  @Override
  public boolean isDirectory(String location)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    try
    {
      SftpATTRS attrs = getSftpChannel().stat(getSftpLocation(location));
      if ((attrs != null) && (attrs.isDir()))
      {
        return true;
      }
      return false;
    }
    catch (SftpException e)
    {
      if (e.id != ChannelSftp.SSH_FX_NO_SUCH_FILE)
      {
        throw new RemoteConnectionException("Failure occurred while trying to determine if " + location + " is a directory on host " + getHost(), e);
      }
      return false;
    }
  }

  @Override
  public void mkdir(String location)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    try
    {
    	// The path is converted twice; after the first pass a converted path starts with
    	// /cygdrive/ or /X=, has no colon at index 1, and so comes back unchanged.
    	getSftpChannel().mkdir(getSftpLocation(getSftpLocation(location)));
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failure occurred while trying to create the directory " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public void exec(String command, OutputStream output, Map<String, String> envVars)
          throws RemoteConnectionException
  {
    if ((command == null) || (command.isEmpty()))
    {
      throw new RemoteConnectionException("The command specified was null or empty.");
    }

    if (output == null)
    {
      throw new RemoteConnectionException("The output stream specified was null.");
    }

    // Exec channels need the session but not the SFTP channel, so only connect is called here.
    connect();

    ChannelExec execChannel = null;
    try
    {
      execChannel = (ChannelExec) _jschSession.openChannel("exec");

      if (envVars != null)
      {
        for (Map.Entry<String, String> entry : envVars.entrySet())
        {
          execChannel.setEnv(entry.getKey(), entry.getValue());
        }
      }

      execChannel.setCommand(command);
      execChannel.setInputStream(null);
      // Stderr is merged into the caller's stream; the true flag keeps JSch from closing that
      // stream when the channel disconnects.
      execChannel.setErrStream(output, true); //redirect any stderr output
      InputStream in = execChannel.getInputStream();
      execChannel.connect();
      byte[] tmp = new byte[1024];
      // Output is polled every 200 ms: available bytes are drained into output, and once the
      // channel closes any bytes still buffered are drained before the exit status is read.
      while (true)
      {
        while (in.available() > 0)
        {
          int i = in.read(tmp, 0, 1024);
          if (i < 0)
          {
            break;
          }
          output.write(tmp, 0, i);
        }
        if (execChannel.isClosed())
        {
          if (in.available() > 0)
          {
            continue;
          }
          // Any nonzero exit status fails the call, even though its output has already been
          // written to the caller's stream.
          int exitStatus = execChannel.getExitStatus();
          if (exitStatus != 0)
          {
            throw new RemoteConnectionException("Command execution of [" + command + "] failed due to exit status " + exitStatus + ".");
          }
          output.flush();
          return;
        }
        try
        {
          Thread.sleep(200L);
        }
        catch (InterruptedException ee)
        {
          Thread.currentThread().interrupt();
          throw new RemoteConnectionException("Interrupted while executing remote command [" + command + "].", ee);
        }
      }
    }
    catch (RemoteConnectionException e)
    {
      throw e;
    }
    catch (Exception e)
    {
      throw new RemoteConnectionException("Failed to exec remote command [" + command + "].", e);
    }
    finally
    {
      // Only the exec channel is closed; the session stays open for later calls.
      if (execChannel != null) {
        execChannel.disconnect();
      }
    }
  }

  @Override
  public void chmod(String location, int mode)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }
    try
    {
      // The decimal digits of mode are read as octal, so 755 becomes 493 (rwxr-xr-x). A mode
      // containing an 8 or 9 makes parseInt throw NumberFormatException, which is not caught here.
      getSftpChannel().chmod(Integer.parseInt(mode+"", 8), getSftpLocation(location));
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failure occurred while trying to chmod the location " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public boolean isWindows()
      throws RemoteConnectionException
  {
    if (_windows == null)
    {
      // Detection order: a forced value from a system property, then a configured probe command
      // whose success alone means Windows, then "uname -s" output containing "windows" or
      // "cygwin". Any exec failure means "not Windows".
      String force = System.getProperty("SshConnectionHandlerImpl.force.isWindows");
      if ((force != null) && (force.length() > 0))
      {
        _windows = Boolean.parseBoolean(force);
      }
      else
      {
        String execCommand = System.getProperty("SshConnectionHandlerImpl.isWindows.exec");
        if ((execCommand != null) && (execCommand.length() > 0))
        {
          try
          {
            String output = exec(execCommand);
            if (_logger.isLoggable(Level.FINE))
              _logger.fine("Exec of " + execCommand + " successful, assuming host " + getHost() + " is windows. Output: " + output);
            _windows = true;
          }
          catch (RemoteConnectionException e)
          {
            _logger.warning("Exec of " + execCommand + " failed, assuming host " + getHost() + " is not windows.");
            if (_logger.isLoggable(Level.FINER)) {
              _logger.log(Level.FINER, "Exec of " + execCommand + " failed, assuming host " + getHost() + " is not windows.", e);
            }
            _windows = false;
          }
        }
        else
        {
          try
          {
            String output = exec("uname -s").toLowerCase();
            _windows = ((output.contains("windows")) || (output.contains("cygwin")));
            if (_logger.isLoggable(Level.FINE))
              _logger.fine("Exec of \"uname -s\" on host " + getHost() + " returned " + output + " isWindows=" + _windows);
          }
          catch (RemoteConnectionException e)
          {
            _logger.warning("Exec of \"uname -s\" failed, assuming host " + getHost() + " is not windows.");
            if (_logger.isLoggable(Level.FINER)) {
              _logger.log(Level.FINER, "Exec of \"uname -s\" failed, assuming host " + getHost() + " is not windows.", e);
            }
            _windows = false;
          }
        }
      }

      // figure out if the windows environment is cygwin or MKS
      if (!_disablePathConversions && _windows)
      {
        // exists goes back through getSftpLocation and so calls isWindows again. By that point
        // _windows is already set and both flags are still false, so the probe paths "/cygdrive"
        // and "/C=" are stat'ed as written, without recursion.
        if (exists("/cygdrive"))
        {
          _cygwin = true;
        }
        else if (exists("/C="))
        {
          _mks = true;
        }
      }
    }

    return _windows;
  }

  @Override
  public List<String> ls(String location)
    throws RemoteConnectionException
  {
    if (location == null)
    {
      throw new RemoteConnectionException("The location specified was null.");
    }

    List<String> listing = new ArrayList<String>();
    try
    {
      Vector<ChannelSftp.LsEntry> list = getSftpChannel().ls(getSftpLocation(location));
      for(ChannelSftp.LsEntry entry : list)
      {
        String fileName = entry.getFilename();
        if (!fileName.equals(".")
            && !fileName.equals(".."))
        {
          listing.add(fileName);
        }
      }
      return listing;
    }
    catch (SftpException e)
    {
      throw new RemoteConnectionException("Failure occurred while trying to list files in the location " + location + " on host " + getHost(), e);
    }
  }

  @Override
  public void closeInternal()
  {
    // Fields are cleared only when the channel or session was still connected; a stale,
    // disconnected channel is left in place and replaced by getSftpChannel on its next use.
    if ((_sftpChannel != null)
        && (_sftpChannel.isConnected()))
    {
      _sftpChannel.disconnect();
      _sftpChannel = null;
    }

    if ((_jschSession != null)
      && (_jschSession.isConnected()))
    {
      _jschSession.disconnect();
      _jschSession = null;
    }
  }

  private ChannelSftp getSftpChannel()
    throws RemoteConnectionException
  {
    connect();
    // A dropped SFTP channel is reopened on the current session, so one long-lived handler
    // survives channel loss without a new session.
    if ((_sftpChannel == null)
      || (!_sftpChannel.isConnected()))
    {
      try
      {
        _sftpChannel = (ChannelSftp) _jschSession.openChannel("sftp");
        _sftpChannel.connect();
      }
      catch (Exception e)
      {
        throw new RemoteConnectionException("Failed to open sftp channel.", e);
      }
    }
    return _sftpChannel;
  }

  private String getSftpLocation(String location)
      throws RemoteConnectionException
  {
    // Rewriting only happens on Cygwin or MKS hosts. Backslashes become slashes, one leading slash
    // is dropped, and a drive letter at index 0 followed by ':' is mapped. For example, "/C:/app"
    // becomes "C:/app", which gives "/cygdrive/c//app" on Cygwin or "/C=/app" on MKS. Paths
    // without a drive letter are returned as they were passed in.
    if (!_disablePathConversions && isWindows() && (_cygwin || _mks))
    {
      String finalLocation = location.replace("\\", "/");
      if (finalLocation.startsWith("/"))
      {
        finalLocation = finalLocation.substring(1);
      }
      if (finalLocation.length() > 1 && finalLocation.charAt(1) == ':')
      {
        if (_cygwin)
        {
          String path = "/cygdrive/"+finalLocation.substring(0, 1).toLowerCase()+"/"+finalLocation.substring(2);
          if (_logger.isLoggable(Level.FINER))
            _logger.finer("Converted path from " + location + " to " + path + " for cygwin environment.");
          return path;
        }
        else if (_mks)
        {
          String path = "/"+finalLocation.substring(0, 1)+"="+finalLocation.substring(2);
          if (_logger.isLoggable(Level.FINER))
            _logger.finer("Converted path from " + location + " to " + path + " for mks environment.");
          return path;
        }
      }
    }

    return location;
  }
}
