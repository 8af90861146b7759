package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.reporting.Reporter;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.console.ConsoleReporter;
import com.oracle.cie.remote.RemoteConnectionHandlerTest;
import com.oracle.glcm.patch.auto.action.PatchAction;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.PatchSessionImpl;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipFile;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the actions for a host reached over a real SSH server on 127.0.0.1 that runs the tool's script. */
class RemotePatchActionRunnerTest
{
  @TempDir Path _dir;

  @Test
  void runsTheActionsOverSshRelaysTheirMessagesAndReportsTheirResultsForTheHost() throws Exception
  {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
    server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.start();
    RemoteConnectionHandlerTest.trustHostKey(server, Files.createDirectories(_dir.resolve("user")));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Reporter reporter = new ConsoleReporter(out);
    Reporting.getReporters().add(reporter);
    try
    {
      Path home = OPatchAutoTest.home(_dir, "home");
      Path bin = Files.createDirectories(home.resolve(OPatchAutoHelper.OPATCHAUTO_BIN_PATH));
      // COPY_ATTRIBUTES keeps the script's permissions, such as its execute bit, so the shell can
      // run it.
      Files.copy(Path.of("bin/opatchauto.sh"), bin.resolve("opatchauto.sh"), StandardCopyOption.COPY_ATTRIBUTES);
      // This JVM's java.home and class path are placed before the env file's own text, so the
      // script started over SSH runs the classes under test.
      Files.writeString(bin.resolve("opatchautoEnv.sh"), "JAVA_HOME='" + System.getProperty("java.home")
          + "'\nOPATCHAUTO_CLASSPATH='" + System.getProperty("java.class.path") + "'\n" + Files.readString(Path.of("bin/opatchautoEnv.sh")));

      Path image = _dir.resolve("home.zip");
      OPatchAutoOptions options = new OPatchAutoOptions();
      // Creating an image as well checks that the working folder inside the home stays out of it.
      options.parse(new String[] { "-patch", OPatchAutoTest.patch(_dir, "103", "new").toString(), "-createimage", "-image", image.toString() }, 0);
      ProductSupportManager productSupportManager = new ProductSupportManager(options);
      // host:port carries the server's port; tester and secret match the server's password check.
      Host host = TopologyFactory.getHost("127.0.0.1:" + server.getPort(), "tester", "secret".toCharArray());
      Topology topology = TopologyFactory.buildBasicTopology(host, home.toString(), null, null);
      topology.getHomes().forEach(h -> h.addProductTypes(Set.of(ProductSupportManager.getDefaultProductType())));
      PatchSessionImpl session = new PatchSessionImpl(OPatchAutoCommand.apply, productSupportManager, topology);
      List<PatchAction> actions = productSupportManager.getPatchActions(OPatchAutoCommand.apply);
      // Each action gets the session before the plan manager runs them.
      actions.forEach(a -> a.setPatchSession(session));

      // The captured output is the failure message, as it shows what the remote run reported.
      assertTrue(session.getPatchPlanManager().execute(session, actions), out.toString());
      assertEquals("new", Files.readString(home.resolve("lib/a.txt")));
      // Relayed messages carry the host in angle brackets; the result line reads default, then
      // host, port and home joined by colons.
      assertTrue(out.toString().contains("<127.0.0.1> : Binary patching is running on"), out.toString());
      assertTrue(out.toString().contains("Binary patching succeeded on default 127.0.0.1:" + server.getPort() + ":" + home), out.toString());
      // The serialized container sent for the host must be gone after the run.
      assertFalse(Files.exists(home.resolve("opatchauto-tmp/container_127.0.0.1.ser")));
      try (ZipFile zip = new ZipFile(image.toFile()))
      {
        assertTrue(zip.stream().noneMatch(e -> e.getName().startsWith("opatchauto-tmp")), "the image holds the home's own files");
      }
    }
    finally
    {
      Reporting.getReporters().remove(reporter);
      server.stop(true);
    }
  }
}
