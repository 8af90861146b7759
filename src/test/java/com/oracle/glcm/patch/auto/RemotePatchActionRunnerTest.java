package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.reporting.Reporter;
import com.oracle.cie.common.util.reporting.Reporting;
import com.oracle.cie.common.util.reporting.console.ConsoleReporter;
import com.oracle.glcm.patch.auto.action.BinaryPatchAction;
import com.oracle.glcm.patch.auto.action.PatchActionResult;
import com.oracle.glcm.patch.auto.action.RemotePatchActionRunner;
import com.oracle.glcm.patch.auto.lifecycle.OfflinePhase;
import com.oracle.glcm.patch.auto.product.ProductSupportManager;
import com.oracle.glcm.patch.auto.session.PatchSessionImpl;
import com.oracle.glcm.patch.auto.session.PatchTarget;
import com.oracle.glcm.patch.auto.topology.Host;
import com.oracle.glcm.patch.auto.topology.Topology;
import com.oracle.glcm.patch.auto.topology.TopologyFactory;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Set;

import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellFactory;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs an action for a host reached over a real SSH server on 127.0.0.1 that runs the tool's script. */
class RemotePatchActionRunnerTest
{
  @TempDir Path _dir;

  @Test
  void runsAnActionOverSshRelaysItsMessagesAndReadsItsResults() throws Exception
  {
    SshServer server = SshServer.setUpDefaultServer();
    server.setHost("127.0.0.1");
    server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
    server.setPasswordAuthenticator((user, password, session) -> "tester".equals(user) && "secret".equals(password));
    server.setCommandFactory((channel, command) -> new ProcessShellFactory(command, "/bin/sh", "-c", command).createShell(channel));
    server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
    server.start();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    Reporter reporter = new ConsoleReporter(out);
    Reporting.getReporters().add(reporter);
    try
    {
      Path home = OPatchAutoTest.home(_dir, "home");
      Path bin = Files.createDirectories(home.resolve(OPatchAutoHelper.OPATCHAUTO_BIN_PATH));
      Files.copy(Path.of("bin/opatchauto.sh"), bin.resolve("opatchauto.sh"), StandardCopyOption.COPY_ATTRIBUTES);
      Files.writeString(bin.resolve("opatchautoEnv.sh"), "JAVA_HOME='" + System.getProperty("java.home")
          + "'\nOPATCHAUTO_CLASSPATH='" + System.getProperty("java.class.path") + "'\n" + Files.readString(Path.of("bin/opatchautoEnv.sh")));

      OPatchAutoOptions options = new OPatchAutoOptions();
      options.parse(new String[] { "-patch", OPatchAutoTest.patch(_dir, "103", "new").toString() }, 0);
      ProductSupportManager productSupportManager = new ProductSupportManager(options);
      Host host = TopologyFactory.getHost("127.0.0.1:" + server.getPort(), "tester", "secret".toCharArray());
      Topology topology = TopologyFactory.buildBasicTopology(host, home.toString(), null, null);
      topology.getHomes().forEach(h -> h.addProductTypes(Set.of(ProductSupportManager.getDefaultProductType())));
      PatchSessionImpl session = new PatchSessionImpl(OPatchAutoCommand.apply, productSupportManager, topology);
      session.setCurrentGoal(OfflinePhase.Goal.binary_patching);
      BinaryPatchAction action = new BinaryPatchAction();
      action.setPatchSession(session);
      PatchTarget target = TopologyFactory.getPatchTargets(topology).iterator().next();

      RemotePatchActionRunner runner = new RemotePatchActionRunner(action, Set.of(target), host, false, false);
      runner.run();
      PatchActionResult result = runner.getPatchActionResults().get(target);
      assertTrue(result.isSuccess(), String.valueOf(result.getThrowable()));
      assertEquals("new", Files.readString(home.resolve("lib/a.txt")));
      assertTrue(out.toString().contains("<127.0.0.1> : Binary patching is running on"), out.toString());
      assertFalse(Files.exists(home.resolve("opatchauto-tmp/container_127.0.0.1.ser")));
    }
    finally
    {
      Reporting.getReporters().remove(reporter);
      server.stop(true);
    }
  }
}
