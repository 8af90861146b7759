package com.oracle.cie.gdr.installation;

import static com.oracle.cie.gdr.installation.DistributionInstallerTest.*;
import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.maven.PomException;
import com.oracle.cie.gdr.maven.PomProcessor;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** In a JVM of its own: POM generation keeps its errors and modules for the whole run. */
class PomGenerationTest
{
  @TempDir
  File _dir;

  @Test
  void writesTheHomesPoms() throws Exception
  {
    File ship = shipHome(_dir, 1);
    File home = new File(_dir, "home");
    install(ship, home, Map.of("WHO", "me"));
    String x = Files.readString(new File(home, X_POM).toPath());
    assertTrue(x.contains("<artifactId>y</artifactId>") && x.contains("<name>Oracle Corporation</name>"), x);
    assertEquals("modules/x.jar", Files.readString(new File(home, X_POM.replace(".pom", ".location")).toPath()).trim());
    assertTrue(Files.readString(new File(home, "plugins/maven/com/oracle/comp/1.0.0/comp-1.0.0.pom").toPath()).contains("<artifactId>x</artifactId>"));
    assertTrue(Files.readString(new File(home, "inventory/deinstall-info.xml").toPath()).contains("<file>" + X_POM + "</file>"));

    // a new run: the modules of a run are kept to rename colliding ones
    PomProcessor.moduleCollisionList.clear();
    File other = new File(_dir, "other");
    write(new File(other, X_POM), "old");
    assertThrows(PomException.class, () -> install(ship, other, Map.of("WHO", "me")));
    assertEquals("old", Files.readString(new File(other, X_POM).toPath()));

    // the next run starts without the errors of the last; parentheses in the home path are literal
    PomProcessor.moduleCollisionList.clear();
    File third = new File(_dir, "home(3)");
    install(ship, third, Map.of("WHO", "me"));
    assertTrue(Files.readString(new File(third, X_POM).toPath()).contains("<artifactId>y</artifactId>"));
  }

  private static final String X_POM = "plugins/maven/com/oracle/comp/x/1.0.0/x-1.0.0.pom";
}
