package com.oracle.cie.remote;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the handler against a real SSH and SFTP server on 127.0.0.1 that runs commands in a shell. */
public class RemoteConnectionHandlerTest
{
  /**
   * Record accessors take their component names, so naming the components getHost, getPort and so
   * on makes the accessors serve as the RemoteConnectionHost getters; host() leaves both proxy
   * values null.
   */
  record Host(String getHost, Integer getPort, String getUsername, String getPassword,
              String getProxyHost, Integer getProxyPort) implements RemoteConnectionHost {}

  /**
   * Shared by every test in the class: created once in startServer and released in stopServer.
   */
  static SshServer _server;
  static RemoteConnectionHandler _handler;
  /**
   * Fresh for each test method, unlike the static _userHome, which holds the known_hosts file for
   * the whole class.
   */
  @TempDir Path _local;
  @TempDir Path _remote;
  @TempDir static Path _userHome;

  @BeforeAll
  static void startServer() throws Exception
  {
    _server = SshServer.setUpDefaultServer();
    _server.setHost("127.0.0.1");
    // Port 0 lets the system pick a free port; getPort() after start() returns the bound one,
    // which both host() and the known_hosts entry read.
    _server.setPort(0);
    _server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    _server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
    // Each exec command string goes to /bin/sh -c, so $GREETING expansion, the >&2 redirect and
    // exit 3 in runsCommandsWithEnvironment behave as in a shell.
    _server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    _server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    _server.start();
    // Must follow start(), since the known_hosts line needs the bound port, and must precede
    // opening the handler, which is expected to check the key.
    trustHostKey(_server, _userHome);
    _handler = new RemoteConnectionManager().getRemoteConnectionHandler(host("secret"));
  }

  @AfterAll
  static void stopServer() throws Exception
  {
    _handler.close();
    _server.stop(true);
  }

  /** Makes the given folder the user's home, with a known_hosts that holds the server's key. */
  public static void trustHostKey(SshServer server, Path userHome) throws Exception
  {
    String key = PublicKeyEntry.toString(server.getKeyPairProvider().loadKeys(null).iterator().next().getPublic());
    Files.writeString(Files.createDirectories(userHome.resolve(".ssh")).resolve("known_hosts"),
        "[127.0.0.1]:" + server.getPort() + " " + key + "\n");
    // A JVM-wide property, so every later connection in this JVM looks in this folder until it is
    // set again.
    System.setProperty("user.home", userHome.toString());
  }

  static Host host(String password)
  {
    return new Host("127.0.0.1", _server.getPort(), "tester", password, null, null);
  }

  String remote(String name)
  {
    return _remote.resolve(name).toString();
  }

  @Test
  void connectsWithPasswordAndRefusesAWrongOne()
  {
    assertTrue(_handler.isConnected());
    assertEquals("ssh", _handler.getType());
    assertThrows(RemoteConnectionException.class, () -> new RemoteConnectionManager().getRemoteConnectionHandler(host("wrong")));
    // Points user.home at a folder with no .ssh/known_hosts, so the server's key is unknown; the
    // finally block restores it because roundTripsObjectsAndDeletesOnClose opens a new connection
    // that needs the key.
    System.setProperty("user.home", _local.toString());
    try
    {
      assertThrows(RemoteConnectionException.class, () -> new RemoteConnectionManager().getRemoteConnectionHandler(host("secret")),
          "a host whose key is not in known_hosts is refused");
    }
    finally
    {
      System.setProperty("user.home", _userHome.toString());
    }
  }

  @Test
  void putsAndGetsFilesTreesAndWildcards() throws Exception
  {
    Path tree = Files.createDirectories(_local.resolve("tree/sub"));
    Files.write(_local.resolve("tree/a.log"), new byte[] {1, 2, 3});
    Files.write(tree.resolve("b.txt"), "nested".getBytes());
    Files.write(_local.resolve("tree/c.txt"), new byte[0]);

    // A single file, then a whole tree holding a zero-byte c.txt and a nested sub/b.txt.
    _handler.put(remote("one.log"), _local.resolve("tree/a.log").toFile());
    _handler.put(remote("tree"), _local.resolve("tree").toFile());
    _handler.get(remote("one.log"), _local.resolve("back/one.log").toFile());
    _handler.get(remote("tree"), _local.resolve("back/tree").toFile());
    // The wildcard must match only top-level .txt files: the result holds c.txt alone, with no sub
    // folder or b.txt.
    _handler.get(remote("tree") + "/*.txt", _local.resolve("back/txt").toFile());

    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(_local.resolve("back/one.log")));
    assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(_local.resolve("back/tree/a.log")));
    assertEquals("nested", Files.readString(_local.resolve("back/tree/sub/b.txt")));
    assertEquals(List.of("c.txt"), Arrays.asList(_local.resolve("back/txt").toFile().list()));
  }

  @Test
  void inspectsAndChangesRemoteFiles() throws Exception
  {
    String dir = remote("dir");
    assertFalse(_handler.exists(dir));
    _handler.mkdir(dir);
    // Written straight to disk, since the SFTP server serves this machine's file system.
    Files.write(_remote.resolve("dir/f"), new byte[5]);
    Files.createDirectory(_remote.resolve("dir/g"));

    assertTrue(_handler.isDirectory(dir));
    assertFalse(_handler.isDirectory(dir + "/f"));
    assertEquals(5, _handler.size(dir + "/f"));
    // size gives -1 both for a directory and for a path that does not exist, instead of throwing.
    assertEquals(-1, _handler.size(dir + "/g"));
    assertEquals(-1, _handler.size(dir + "/missing"));
    assertEquals(List.of("f", "g"), _handler.ls(dir).stream().sorted().toList());

    // The mode is the decimal literal 640 read digit by digit as octal: 6 is rw-, 4 is r--, 0 is
    // ---, giving rw-r-----.
    _handler.chmod(dir + "/f", 640);
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(_remote.resolve("dir/f"))));

    // A plain delete of a non-empty directory must fail; the three-argument call with true, false
    // later removes it while g is still inside.
    assertThrows(RemoteConnectionException.class, () -> _handler.delete(dir));
    _handler.delete(dir + "/f");
    assertFalse(_handler.exists(dir + "/f"));
    _handler.delete(dir, true, false);
    assertFalse(Files.exists(_remote.resolve("dir")));
  }

  @Test
  void runsCommandsWithEnvironment() throws Exception
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Map<String, String> env = new TreeMap<String, String>(Map.of("GREETING", "hello there"));
    _handler.exec("echo \"$GREETING\"; echo oops >&2", out, env);
    // stdout and stderr both land in out but may interleave in either order, hence the sort.
    assertEquals(List.of("hello there", "oops"), out.toString().lines().sorted().toList());
    RemoteConnectionException e = assertThrows(RemoteConnectionException.class, () -> _handler.exec("exit 3"));
    assertTrue(e.getMessage().contains("exit status 3"));
    assertFalse(_handler.isWindows());
  }

  @Test
  void roundTripsObjectsAndDeletesOnClose() throws Exception
  {
    String path = remote("tmp") + "/container.ser";
    // A separate handler, so closing it leaves the shared _handler connected for the other tests.
    RemoteConnectionHandler handler = new RemoteConnectionManager().getRemoteConnectionHandler(host("secret"));
    handler.mkdir(remote("tmp"));
    // Registered before close, which must then remove tmp together with container.ser inside it.
    handler.deleteOnClose(remote("tmp"));
    handler.putObject(path, new TreeMap<String, List<Integer>>(Map.of("k", List.of(1, 2))));
    // The TreeMap read back equals the Map.of value because map equality compares entries only.
    assertEquals(Map.of("k", List.of(1, 2)), handler.getObject(path, getClass().getClassLoader()));

    handler.close();
    assertFalse(handler.isConnected());
    assertFalse(Files.exists(_remote.resolve("tmp")));
  }
}
