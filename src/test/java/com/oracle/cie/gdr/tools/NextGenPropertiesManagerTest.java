/*
 * Tests adding, reading and deleting home variables kept in oui/.globalEnv.properties, write
 * failures that surface as UncheckedIOException, and JAVA_HOME updates that refuse to replace a
 * JDK with a JRE unless forced. A single instance from getInstance serves every test through a
 * static field.
 */
package com.oracle.cie.gdr.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.nextgen.common.utils.JavaHomeException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NextGenPropertiesManagerTest
{
  private static final NextGenPropertiesManager NPM = NextGenPropertiesManager.getInstance();

  @TempDir
  File dir;

  @Test
  void addsGetsAndDeletesVariablesOfAHome() throws Exception
  {
    String home = new File(dir, "home").getPath();
    File file = new File(home, "oui/.globalEnv.properties");
    // Values containing = or a line break are refused before anything is written, so no properties
    // file is created.
    assertThrows(NextGenPropertiesManager.UnsupportedCharacterException.class, () -> NPM.addVariable("A", "x=y", home));
    assertThrows(NextGenPropertiesManager.UnsupportedCharacterException.class, () -> NPM.addVariable("A", "x\ny", home));
    assertFalse(file.exists());

    NPM.addVariable("A", "1", home);
    NPM.addVariable("B", "2", home);
    assertTrue(file.isFile());
    // A deleted variable reads back as an empty string, and deleting the last variable removes the
    // file.
    NPM.deleteVariable("A", home);
    assertEquals("", NPM.getVariable("A", home));
    assertEquals("2", NPM.getVariable("B", home));
    NPM.deleteVariable("B", home);
    assertFalse(file.exists());
  }

  @Test
  void failsWhenThePropertiesFileCannotBeWritten() throws Exception
  {
    String home = new File(dir, "home").getPath();
    NPM.addVariable("A", "1", home);
    File file = new File(home, "oui/.globalEnv.properties");
    // Replacing the file with a folder of the same name makes both add and delete fail to write.
    file.delete();
    file.mkdir();
    assertThrows(UncheckedIOException.class, () -> NPM.addVariable("B", "2", home));
    assertThrows(UncheckedIOException.class, () -> NPM.deleteVariable("A", home));

    String other = new File(dir, "other").getPath();
    new File(other).mkdir();
    // A plain file named oui, where the folder would go, makes the very first add fail.
    new File(other, "oui").createNewFile();
    assertThrows(UncheckedIOException.class, () -> NPM.addVariable("A", "1", other));
  }

  /**
   * Fakes a Java home with lib and bin folders and a lib/rt.jar whose manifest carries the given
   * Implementation-Version; a JDK also gets bin/javac, and the canonical path is returned for
   * comparison with the manager's results.
   */
  private File javaHome(String name, String version, boolean jdk) throws Exception
  {
    File home = new File(dir, name);
    new File(home, "lib").mkdirs();
    new File(home, "bin").mkdirs();
    if (jdk)
    {
      new File(home, "bin/javac").createNewFile();
    }
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
    new JarOutputStream(new FileOutputStream(new File(home, "lib/rt.jar")), manifest).close();
    return home.getCanonicalFile();
  }

  @Test
  void updatesJavaHomeButKeepsAJdk() throws Exception
  {
    String jdk = javaHome("jdk", "1.8.0_181", true).getPath();
    String jre = javaHome("jre", "1.8.0_191", false).getPath();
    // The result is ignored; the call reads with a home before the later getVariable calls that
    // name none.
    NPM.getVariable("JAVA_HOME", new File(dir, "home").getPath());
    assertEquals(jdk, NPM.updateJavaHome("JAVA_HOME", jdk, false));
    assertEquals(jdk, NPM.getVariable("JAVA_HOME"));
    // Replacing the JDK with a JRE throws and keeps the JDK value, unless the last argument is
    // true.
    assertThrows(JavaHomeException.class, () -> NPM.updateJavaHome("JAVA_HOME", jre, false));
    assertEquals(jdk, NPM.getVariable("JAVA_HOME"));
    NPM.updateJavaHome("JAVA_HOME", jre, true);
    assertEquals(jre, NPM.getVariable("JAVA_HOME"));
  }
}
