/*
 * Runs GdrLabelPromoter over a copy of a label fixture with dev and prod areas, and checks dry
 * runs, real promotions, validation failures and the command-line usage error. Each test copies
 * the fixture afresh into a temporary folder, so edits made through replace stay within that test.
 * The promoter issues ade commands, and the ADE_STATE folder shows whether a transaction was
 * begun. The failure helper expects a thrown exception and checks that dev and prod are left as
 * they were.
 */
package com.oracle.cie.gdr.tools;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.gdr.dao.lbm.ComponentMapping;
import com.oracle.cie.gdr.dao.lbm.LabelMapReference;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.tools.GdrLabelPromoter.GdrLabelPromoterException;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A label with distribution D 1.0 (feature set F 1.0, component c) in dev; ade is stubs/bin/ade. */
class GdrLabelPromoterTest
{
  @TempDir
  File dir;
  private File label;
  /**
   * Read from the ADE_STATE environment variable; if the variable is unset, the File constructor
   * throws, and each test fails when its instance is built.
   */
  private final File adeState = new File(System.getenv("ADE_STATE"));

  @BeforeEach
  void copyLabel() throws Exception
  {
    label = new File(dir, "label");
    // new File(URI) accepts only file URIs, so the /gdr/label resource must sit on the file system
    // rather than inside a jar.
    DirectoryCopy.copy(new File(getClass().getResource("/gdr/label").toURI()), label, null);
  }

  private File file(String area, String path)
  {
    // Area is dev or prod, and path is relative to that area.
    return new File(label, area + "/" + path);
  }

  private void replace(String path, String from, String to) throws Exception
  {
    // Edits the dev copy, replacing every occurrence of from.
    File file = file("dev", path);
    Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(from, to));
  }

  private GdrLabelPromoterException failure(String name)
  {
    // Besides the exception, the helper checks the rollback: the feature set is still in dev and
    // the distribution is absent from prod.
    GdrLabelPromoterException e = assertThrows(GdrLabelPromoterException.class, () -> new GdrLabelPromoter(label, name).promote(false));
    assertTrue(file("dev", "featuresets/F_1.0.xml").isFile(), "moves undone");
    assertFalse(file("prod", "distributions/D_1.0.xml").exists());
    return e;
  }

  @Test
  void dryRunListsTheCommandsWithoutATransaction() throws Exception
  {
    // Deleting the state folder first lets the later check show that a dry run begins no
    // transaction.
    Delete.delete(adeState);
    new GdrLabelPromoter(label, "p1").promote(true);
    assertFalse(adeState.exists());
    String log = Files.readString(file("prod", "promotion/p1.log").toPath());
    // Even in a dry run the log is written under prod, and it lists each skipped command, such as
    // the begintrans of a transaction named after p1.
    assertTrue(log.contains("Result [View: ") && log.contains("Skipping command execution of [ade, begintrans, promote_p1_"), log);
  }

  @Test
  void realRunMovesTheDistributionToProd() throws Exception
  {
    new GdrLabelPromoter(label, "p1").promote(false);
    // Each listed file must move from dev to prod; afterwards c's label-map entry follows x in
    // prod, and the dev map has no mappings left.
    for (String path : new String[] { "distributions/D_1.0.xml", "distributions/info/D_1.0.xml", "featuresets/F_1.0.xml",
                                      "featuresets/resources/modules/F_1.0.jar", "promotion/p1.properties" })
    {
      assertTrue(file("prod", path).isFile(), path);
      assertFalse(file("dev", path).exists(), path);
    }
    List<ComponentMapping> prod = LabelMapHelper.getInstance().getRootWrapper(file("prod", "labelmap/label-map.xml")).getMappings();
    assertEquals(List.of("x", "c"), prod.get(0).getComponents().stream().map(LabelMapReference::getName).collect(Collectors.toList()));
    assertTrue(LabelMapHelper.getInstance().getRootWrapper(file("dev", "labelmap/label-map.xml")).getMappings().isEmpty());
    assertTrue(new File(adeState, "trans").isFile(), "transaction left to merge");
  }

  @Test
  void labelUnderADevFolderPromotesResourcesIntoItsOwnProd() throws Exception
  {
    // With the label under a folder named dev, the property bundles are expected unpacked under
    // the label's own prod area.
    File moved = new File(dir, "dev/label");
    moved.getParentFile().mkdirs();
    assertTrue(label.renameTo(moved));
    label = moved;
    new GdrLabelPromoter(label, "p1").promote(false);
    assertTrue(file("prod", "featuresets/resources/F_1.0/feature-set-def.properties").isFile());
    assertTrue(file("prod", "distributions/resources/D_1.0/distribution.properties").isFile());
  }

  @Test
  void choiceNotPermittedStopsThePromotion()
  {
    // With promotion p2, the feature set fails validation because of its choice constraint, and
    // the exception is flagged as a validation exception.
    GdrLabelPromoterException e = failure("p2");
    assertTrue(e.isValidationException());
    assertTrue(e.getMessage().contains("F_1.0.xml failed validation because it contains choice constraint."), e.getMessage());
  }

  @Test
  void usageWithoutNameExitsWithOne() throws Exception
  {
    // Runs main in a separate JVM with the same class path, because a usage error exits the
    // process with status 1.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                   GdrLabelPromoter.class.getName(), "-dir", label.getPath(), "-dryRun", "true").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor());
    assertTrue(out.startsWith("The \"-name\" argument is required.\nUsage: "), out);
  }

  @Test
  void optionalComponentReferenceFailsValidation() throws Exception
  {
    // Marking the component reference optional adds a second reason to p2's failure, joined into
    // one message for the single failing file.
    replace("featuresets/F_1.0.xml", "version=\"1.0\"/>", "version=\"1.0\" optional=\"true\"/>");
    GdrLabelPromoter promoter = new GdrLabelPromoter(label, "p2");
    assertFalse(promoter.validate());
    assertEquals(List.of("contains choice constraint and contains optional component"), List.copyOf(promoter.getValidationFailures().values()));
  }

  @Test
  void invalidMetaDataStopsThePromotion() throws Exception
  {
    // Adds display-name key F.name; pre-promotion metadata validation rejects the file and names
    // the key in its message.
    replace("featuresets/F_1.0.xml", "version=\"1.0\">", "version=\"1.0\" display-name-key=\"F.name\">");
    GdrLabelPromoterException e = failure("p1");
    assertTrue(e.isValidationException());
    assertTrue(e.getMessage().contains("Pre-promotion GDR meta-data validation failed") && e.getMessage().contains("F.name"), e.getMessage());
  }

  @Test
  void componentMissingFromBothLabelMapsIsReported() throws Exception
  {
    // Renaming c to y in the dev label map leaves c with no entry in either map; the promoter is
    // forced to a dry run, so no state folder appears, and then throws.
    replace("labelmap/label-map.xml", "name=\"c\"", "name=\"y\"");
    Delete.delete(adeState);
    Exception e = assertThrows(GdrLabelPromoterException.class, () -> new GdrLabelPromoter(label, "p1").promote(false));
    assertFalse(adeState.exists(), "forced to a dry run");
    assertTrue(e.getMessage().contains("Unable to locate entry for component c 1.0 in dev or prod label map."), e.getMessage());
  }
}
