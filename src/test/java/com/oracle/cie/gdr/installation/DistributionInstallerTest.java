/*
 * Builds a minimal ship home on disk, installs it into a temporary home and checks the result. The
 * checks cover file contents and modes, string substitution, inventory copies and what the
 * inventory API lists. shipHome writes the metadata and data jars, jar builds each archive, and
 * install runs a session with the default install type; all three are static so PomGenerationTest
 * can reuse them. Other tests cover a missing disk, an unknown feature, and an installer run in
 * update mode.
 */
package com.oracle.cie.gdr.installation;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.DummyHome;
import com.oracle.cie.gdr.external.Component;
import com.oracle.cie.gdr.external.Distribution;
import com.oracle.cie.gdr.external.FeatureSet;
import com.oracle.cie.gdr.external.InstallerConfig;
import com.oracle.cie.gdr.external.OracleHomeInventory;
import com.oracle.cie.gdr.external.impl.OracleHomeInventoryFactory;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Map;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionInstallerTest
{
  @TempDir
  File _dir;

  /**
   * A ship home (Disk1/stage) of distribution dist 1.0: feature set fs holds component comp, whose
   * files go to the home (lib/a.txt, modules/x.jar with Class-Path y.jar, modules/y.jar) and to bin
   * (run.sh, with strings substituted); installer-info puts comp on the given disk.
   */
  static File shipHome(File root, int disk) throws IOException
  {
    // Only Disk1 is ever created, so passing disk 2 makes the install ask for a disk that doesn't
    // exist.
    File stage = new File(root, "ship/Disk1/stage");
    // The root symbol ORACLE_HOME maps to the home and BIN to bin; Typical is the default install
    // type and installs fs in full.
    write(new File(stage, "distributions/dist_1.0.xml"), "<distribution xmlns='http://xmlns.oracle.com/cie/gdr/dbd' name='dist' version='1.0'>"
      + "<directory-map><root-mapping><symbol>ORACLE_HOME</symbol></root-mapping><mapping directory='bin'><symbol>BIN</symbol></mapping></directory-map>"
      + "<feature-set-group><feature-set-ref name='fs' version='1.0'/></feature-set-group>"
      + "<install-type name='Typical' default='true'><full-feature name='fs' version='1.0'/></install-type></distribution>");
    write(new File(stage, "featuresets/fs_1.0.xml"), "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='fs' version='1.0'>"
      + "<components><component-ref name='comp' version='1.0'/></components></feature-set-def>");
    write(new File(stage, "info/installer-info.xml"), "<installer-info xmlns='http://xmlns.oracle.com/cie/gdr/nfo'><distribution name='dist' version='1.0'>"
      + "<feature-set name='fs' version='1.0'><component name='comp' version='1.0' packaged='true' disk='" + disk + "'/></feature-set></distribution></installer-info>");
    File comp = new File(stage, "Components/comp/1.0");
    // The strings group applies to run.sh in BIN. @OH@ becomes the home path and @WHO@ the WHO
    // entry of the variables map; the modes 640 and 750 are checked after install.
    write(new File(comp, "compDef.xml"), "<component-def xmlns='http://xmlns.oracle.com/cie/gdr/cpd' name='comp' version='1.0' pom-gen='true'>"
      + "<file-map symbol='ORACLE_HOME' expanded='true' pom-gen='true'><directory dest='lib'><file dest='a.txt' mode='640'/></directory>"
      + "<directory dest='modules'><file dest='x.jar'/><file dest='y.jar'/></directory></file-map>"
      + "<file-map symbol='BIN' expanded='true'><file dest='run.sh' mode='750'/></file-map>"
      + "<stringsubs><group id='g'><file path='%BIN.path%/run.sh'/></group><change-pair before='@OH@' after='%ORACLE_HOME%'/>"
      + "<change-pair before='@WHO@' after='%WHO%'/></stringsubs></component-def>");
    // x.jar and y.jar are built first and their bytes passed as entry text. Because ISO-8859-1
    // maps each byte to one char and back, they arrive byte for byte, and x.jar's manifest lists
    // y.jar in Class-Path.
    jar(new File(comp, "DataFiles/ORACLE_HOME.jar"), null, "lib/a.txt", "A", "modules/x.jar", jar(new File(root, "x.jar"), "y.jar", "x", "X"),
        "modules/y.jar", jar(new File(root, "y.jar"), null, "y", "Y"));
    jar(new File(comp, "DataFiles/BIN.jar"), null, "run.sh", "home=@OH@ by @WHO@");
    return new File(root, "ship");
  }

  static DistributionInstaller install(File ship, File home, Map<String, String> variables) throws Exception
  {
    DistributionInstallationSession session = new DistributionInstallationSession(ship, home, null, null);
    // Picks the install type before building the installer; here that is Typical, which covers fs.
    session.setInstallType(session.getDefaultInstallType());
    DistributionInstaller installer = new DistributionInstaller(session, variables);
    installer.install();
    return installer;
  }

  static void write(File file, String text) throws IOException
  {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  /** Writes a jar of name/content pairs, with a Class-Path when given; returns its bytes as text. */
  static String jar(File file, String classPath, String... entries) throws IOException
  {
    file.getParentFile().mkdirs();
    Manifest manifest = new Manifest();
    manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
    if (classPath != null)
    {
      manifest.getMainAttributes().put(Attributes.Name.CLASS_PATH, classPath);
    }
    try (JarOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest))
    {
      // Entries come in name/content pairs, so an odd count throws ArrayIndexOutOfBoundsException
      // on the missing content.
      for (int i = 0; i < entries.length; i += 2)
      {
        out.putNextEntry(new JarEntry(entries[i]));
        out.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    // The stream is closed by now, so the bytes read back are the complete jar.
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
  }

  @Test
  void installsTheDistributionIntoTheHome() throws Exception
  {
    File home = new File(_dir, "home");
    DistributionInstaller installer = install(shipHome(_dir, 1), home, Map.of("WHO", "me"));

    assertEquals("A", Files.readString(new File(home, "lib/a.txt").toPath()));
    // @OH@ became the absolute home path and @WHO@ the value "me".
    assertEquals("home=" + home.getAbsolutePath() + " by me", Files.readString(new File(home, "bin/run.sh").toPath()));
    // Mode 750 gives rwxr-x--- and 640 gives rw-r-----; getPosixFilePermissions works only on
    // POSIX file systems.
    assertEquals("rwxr-x---", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home, "bin/run.sh").toPath())));
    assertEquals("rw-r-----", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(home, "lib/a.txt").toPath())));
    File inventory = new File(home, "inventory");
    // The inventory holds copies of the distribution, feature set and component metadata, plus a
    // generated ini for dist 1.0.
    for (String file : new String[] {"distributions/dist_1.0.xml", "featuresets/fs_1.0.xml", "inis/dist_1.0.ini", "Components/comp/1.0/compDef.xml"})
    {
      assertTrue(new File(inventory, file).isFile(), file);
    }
    assertEquals("[fs 1.0]", installer.getInstalledFeatureSets().toString());
  }

  @Test
  void substitutesNonAsciiValuesAsUtf8() throws Exception
  {
    File home = new File(_dir, "home");
    install(shipHome(_dir, 1), home, Map.of("WHO", "Jos\u00e9 \u0141\u00f3d\u017a"));
    // Files.readString decodes UTF-8 and throws on malformed input, so equality shows the
    // substituted value was written as UTF-8.
    assertEquals("home=" + home.getAbsolutePath() + " by Jos\u00e9 \u0141\u00f3d\u017a", Files.readString(new File(home, "bin/run.sh").toPath()));
  }

  @Test
  void reportsAMissingDiskAndAnUnknownFeature() throws Exception
  {
    File ship = shipHome(_dir, 2);
    File home = new File(_dir, "home");
    GdrException e = assertThrows(GdrException.class, () -> install(ship, home, Map.of("WHO", "me")));
    // The disk check is expected to fail before install completes, with a message naming Disk2.
    assertTrue(e.getMessage().contains("requires Disk2"), e.getMessage());

    DistributionInstallationSession session = new DistributionInstallationSession(ship, home, null, null);
    // No feature set other 1.0 exists in the distribution, so selecting it fails dependency
    // resolution.
    assertThrows(DependencyException.class, () -> session.setSelectedFeatures(Set.of(InstallerConfig.createReference("other", "1.0"))));
  }

  @Test
  void listsTheHomesInventory() throws Exception
  {
    File home = new File(_dir, "home");
    install(shipHome(_dir, 1), home, Map.of("WHO", "me"));
    // Clears the cache so createInventory reads the home as the install left it.
    OracleHomeInventoryFactory.clearCache();
    OracleHomeInventory inventory = new OracleHomeInventoryFactory().createInventory(home);
    StringBuilder listed = new StringBuilder();
    for (Distribution distribution : inventory.getInstalledDistributions())
    {
      for (FeatureSet featureSet : distribution.getFeatureSets())
      {
        for (Component component : featureSet.getComponents())
        {
          // Names are appended without separators between components, so the expected string
          // allows exactly one component.
          listed.append(distribution.getName()).append('/').append(featureSet.getName()).append('/').append(component.getName());
        }
      }
    }
    assertEquals("dist/fs/comp", listed.toString());
    // Both the feature set and the component are found at version 1.0.
    assertTrue(inventory.isFeatureSetinstalled("fs", "1.0") && inventory.isComponentInstalled("comp", "1.0"));
    // A version that was not installed is not reported.
    assertFalse(inventory.isComponentInstalled("comp", "2.0"));

    // while the installer updates itself, what is installed comes from the simulated home's registry
    DummyHome.getInstance().setRegistry(home, Home.RegistryHelper.getInstance().getRootWrapper());
    InputHandler.getInputs().parseCommandLineArgs(new String[] {"-updateInstaller"}, false);
    // Cleared again so the new inventory is built in update mode.
    OracleHomeInventoryFactory.clearCache();
    inventory = new OracleHomeInventoryFactory().createInventory(home);
    // The simulated registry is an empty root wrapper, so nothing is reported as installed even
    // though the home holds the install.
    assertTrue(inventory.getInstalledDistributions().isEmpty());
    assertFalse(inventory.isComponentInstalled("comp", "1.0"));
  }
}
