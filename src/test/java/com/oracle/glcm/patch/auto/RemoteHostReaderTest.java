/*
 * Starts RemoteHostReader in a child JVM with this JVM's java binary and class path and
 * OPatchAuto.HOME pointed at _dir/tool. Given -oh and a home, it must exit 0 and leave exactly one
 * opatch_remote_..._config.xml with a system-instance element in the home's opatchauto/dbtmp, none
 * in the tool home; -oh without a value must exit 1 and print the usage.
 */
package com.oracle.glcm.patch.auto;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.glcm.patch.auto.db.util.RemoteHostReader;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs the program in its own JVM, as it ends with System.exit. */
class RemoteHostReaderTest
{
  @TempDir Path _dir;

  Process start(String... args) throws Exception
  {
    List<String> command = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "-DOPatchAuto.HOME=" + _dir.resolve("tool"), RemoteHostReader.class.getName()));
    command.addAll(List.of(args));
    // stderr is merged into stdout so one read collects all output for the failure message.
    return new ProcessBuilder(command).redirectErrorStream(true).start();
  }

  @Test
  void writesTheSystemModelOfThisHostToTheHomeAndReportsAMissingHome() throws Exception
  {
    Path home = Files.createDirectories(_dir.resolve("home"));
    Process process = start("-oh", home.toString());
    // Read to the end before waitFor, so the child cannot block on a full pipe.
    String output = new String(process.getInputStream().readAllBytes());
    assertEquals(0, process.waitFor(), output);
    File[] models = home.resolve("opatchauto/dbtmp").toFile().listFiles();
    assertEquals(1, models.length);
    assertTrue(models[0].getName().matches("opatch_remote_[^.]+_config\\.xml"), models[0].getName());
    assertTrue(Files.readString(models[0].toPath()).contains("<system-instance host="));
    assertFalse(new File(_dir.resolve("tool/opatchauto/dbtmp").toFile(), models[0].getName()).exists());

    process = start("-oh");
    output = new String(process.getInputStream().readAllBytes());
    assertEquals(1, process.waitFor());
    assertTrue(output.contains("-oh <Oracle home>"), output);
  }
}
