/*
 * Tests GdrMetaDataValidator on a copy of a consistent metadata tree that is edited to add faults,
 * and tests NextGenMetadataGenerator on a jar with manifest sections and on a plain jar from the
 * home fixture. validate runs a fresh validator and returns it for queries. report prints the
 * validator's findings into a string that serves as the assertion message or is searched for
 * expected text. DATA is also used by HomeToolsTest.
 */
package com.oracle.cie.gdr.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDataToolsTest
{
  /** Shared data: meta (a consistent metadata tree), home (an installed home), foo.jar (with component and featureSet sections). */
  static final File DATA = new File(MetaDataToolsTest.class.getResource("/gdr/tools").getPath());

  @TempDir
  File dir;

  /**
   * Creates parent folders first and overwrites any existing file; the tests use it to replace
   * definitions in the fixture.
   */
  static File write(File file, String text) throws Exception
  {
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
    return file;
  }

  private File tree() throws Exception
  {
    // Copies the meta fixture straight into the temporary folder, which then serves as the home
    // that the validator scans.
    DirectoryCopy.copy(new File(DATA, "meta"), dir, null);
    return dir;
  }

  private static GdrMetaDataValidator validate(File home) throws GdrException
  {
    GdrMetaDataValidator validator = new GdrMetaDataValidator(home);
    validator.validate();
    return validator;
  }

  private static String report(GdrMetaDataValidator validator)
  {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    GdrMetaDataValidator.printReport(validator, new PrintStream(out, true));
    return out.toString();
  }

  @Test
  void validatorPassesConsistentTreeAndReportsDistributionFaults() throws Exception
  {
    File home = tree();
    GdrMetaDataValidator validator = validate(home);
    // The untouched tree must give neither a failure nor a warning, and the report is shown as the
    // message if it does.
    assertFalse(validator.hasFailure() || validator.hasWarning(), report(validator));

    File dist = new File(home, "distributions/D_1.0.xml");
    // Adds description key d.desc, which has no resource, and an external reference to feature set
    // gone, which is not in the tree.
    write(dist, Files.readString(dist.toPath()).replace("'d.name'", "'d.name' description-key='d.desc'")
      .replace("</feature-set-group>", "<feature-set-ref name='gone' version='1.0' external='true'/></feature-set-group>"));
    // An info record for distribution E with no matching definition is expected among the orphaned
    // infos.
    write(new File(home, "distributions/info/E_1.0.xml"), "<distribution-info xmlns='http://xmlns.oracle.com/cie/gdr/di' name='E' version='1.0'/>");
    validator = validate(home);
    assertTrue(validator.hasFailure());
    String report = report(validator);
    assertTrue(report.contains("referenced in distribution " + dist + ":\n[gone 1.0]"), report);
    assertTrue(report.contains("[<distribution description-key=\"d.desc\"]"), report);
    assertEquals(List.of(new File(home, "distributions/info/E_1.0.xml")), validator.getOrphanedDistributionInfos());

    // Passing a definition file instead of a home folder makes validate throw.
    assertThrows(GdrException.class, () -> validate(dist));
  }

  @Test
  void featureSetFaultsFailButAMissingLabelMappingOnlyWarns() throws Exception
  {
    File home = tree();
    // A feature set whose component c2 has no label mapping only adds to the missing-mapping
    // warnings and causes no failure.
    write(new File(home, "featuresets/core_1.0.xml"), "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='core' version='1.0' display-name-key='core.name'>"
      + "<components><component-ref name='c2' version='1.0'/></components></feature-set-def>");
    GdrMetaDataValidator validator = validate(home);
    assertFalse(validator.hasFailure(), report(validator));
    assertEquals("[c2 1.0]", validator.getMissingComponentMappings().values().iterator().next().toString());

    // This version drops the display-name key and adds description key core.desc plus a dependency
    // on base 2.0, so core becomes non-consumable and both faults are listed.
    write(new File(home, "featuresets/core_1.0.xml"), "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='core' version='1.0' description-key='core.desc'>"
      + "<dependencies><requires name='base' version='2.0'/></dependencies><components><component-ref name='c1' version='1.0'/></components></feature-set-def>");
    validator = validate(home);
    assertEquals("[core 1.0]", validator.getNonConsumableFeatures().toString());
    assertEquals("[[base 2.0]]", validator.getMissingFeatureDependencies().values().toString());
    assertEquals("[[<feature-set-def description-key=\"core.desc\"]]", validator.getMissingFeatureResourceKeys().values().toString());
  }

  @Test
  void generatorWritesDefinitionsFromManifestSectionsOrFileName() throws Exception
  {
    // main takes a jar and an output folder; generateMetada does the same for b.jar, which is
    // expected to produce component and feature set b at 1.0.0.0.0 with an ORACLE_HOME file map.
    NextGenMetadataGenerator.main(new String[] { new File(DATA, "foo.jar").getPath(), dir.getPath() });
    NextGenMetadataGenerator.generateMetada(new File(DATA, "home/lib/b.jar"), dir);

    Component foo = ComponentHelper.getInstance().getRootWrapper(new File(dir, "nginstall/components/foo.core/12.2.1.0.0/compDef.xml"));
    assertEquals("FOO_HOME", foo.getFileMaps().get(0).getSymbol());
    assertEquals("bar", foo.getVariables().get(0).getValue());
    assertEquals("mergedJar", foo.getLibraries().get(0).getType());
    FeatureSet fs = FeatureSetHelper.getInstance().getFeatureSet(new File(dir, "featuresets/foo.fs_12.2.1.0.0.xml"));
    assertEquals("[foo.core 12.2.1.0.0]", fs.getComponentReferences().toString());
    assertEquals("[core 1.0]", FeatureSetHelper.getInstance().getFeatureDependencies(fs).toString());
    FeatureLibrary library = fs.getLibraries().get(0);
    assertEquals("FOO_HOME foo.lib", library.getSymbol() + " " + library.getIncludes().get(0).getName());
    assertEquals("[b 1.0.0.0.0]", FeatureSetHelper.getInstance().getFeatureSet(new File(dir, "featuresets/b_1.0.0.0.0.xml")).getComponentReferences().toString());
    assertEquals("ORACLE_HOME", ComponentHelper.getInstance().getRootWrapper(new File(dir, "nginstall/components/b/1.0.0.0.0/compDef.xml")).getFileMaps().get(0).getSymbol());

    // The generated tree has no failed features, and its only missing dependency is core 1.0,
    // which foo.fs requires.
    GdrMetaDataValidator validator = validate(dir);
    assertTrue(validator.getFailedFeatures().isEmpty());
    assertEquals("[[core 1.0]]", validator.getMissingFeatureDependencies().values().toString());

    // A jar that doesn't exist makes the generator print an error naming the file and exit with 1,
    // so it runs in a child JVM.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                   NextGenMetadataGenerator.class.getName(), new File(dir, "none.jar").getPath(), dir.getPath()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor(), out);
    assertTrue(out.contains("none.jar is not a valid jar file"), out);
  }
}
