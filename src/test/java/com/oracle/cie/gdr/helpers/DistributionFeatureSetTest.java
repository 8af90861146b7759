/*
 * Checks DistributionHelper, FeatureSetHelper and LabelMapHelper on XML written into a per-test
 * temporary directory. A meta tree is read and listed, documents are saved and reread with equal
 * results, files whose name or contents don't fit are rejected, directory-map symbols are resolved
 * and merged, and label-map component mappings are found and moved from one map to another. The
 * helpers are shared singletons, but each test writes its own files.
 */
package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.ComponentMapping;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.lbm.LabelMapReference;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DistributionFeatureSetTest
{
  private static final DistributionHelper DH = DistributionHelper.getInstance();
  private static final FeatureSetHelper FSH = FeatureSetHelper.getInstance();

  /**
   * Shared distribution: core is referenced directly and ext as external inside a nested group.
   * The directory map maps the root symbol OH to the home, the literal BIN to bin, and any other
   * symbol to lib through the regex.
   */
  private static final String DIST = "<distribution xmlns='http://xmlns.oracle.com/cie/gdr/dbd' name='My Dist' version='1.0'>"
    + "<feature-set-group><feature-set-ref name='core' version='1.0'/><feature-set-group>"
    + "<feature-set-ref name='ext' version='2.0' external='true'/></feature-set-group></feature-set-group>"
    + "<install-type name='Full' default='true'/><directory-map><root-mapping><symbol>OH</symbol></root-mapping>"
    + "<mapping directory='bin' mode='755'><symbol>BIN</symbol></mapping>"
    + "<mapping directory='lib'><symbol regex='true'>.*</symbol></mapping></directory-map></distribution>";

  @TempDir
  File dir;

  /**
   * Creates missing parent directories, so callers can pass nested paths such as
   * meta/distributions/... directly.
   */
  private File write(String path, String xml) throws Exception
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
    return file;
  }

  private static String text(File file) throws Exception
  {
    return Files.readString(file.toPath(), StandardCharsets.UTF_8);
  }

  @Test
  void readsSavesAndListsDistributionsAndFeatureSets() throws Exception
  {
    // The file name joins name and version with spaces turned into underscores (My Dist 1.0 gives
    // My_Dist_1.0.xml), the same name saveDistribution produces below.
    write("meta/distributions/My_Dist_1.0.xml", DIST);
    write("meta/featuresets/core_1.0.xml", "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='core' version='1.0'>"
      + "<components constraint='choice'><component-ref name='c1' version='1.0'/></components>"
      + "<dependencies><requires name='base' version='1.0'/></dependencies></feature-set-def>");
    File meta = new File(dir, "meta");

    assertEquals(1, DH.getDistributions(meta).size());
    Distribution distribution = DH.getDistribution(meta, "My Dist", "1.0");
    // With true, only core is listed; the external ext comes from getExternalFeatureSetReferences
    // instead.
    assertEquals("[core 1.0]", DH.getFeatureSetReferences(distribution, true).toString());
    assertEquals("[ext 2.0]", DH.getExternalFeatureSetReferences(distribution).toString());
    assertTrue(distribution.getInstallType().get(0).isDefault());
    File out = new File(dir, "out");
    DH.saveDistribution(distribution, out);
    File saved = new File(out, "My_Dist_1.0.xml");
    // Saving a reread copy must give the same text, so a save followed by a read loses nothing.
    DH.saveDistribution(DH.getDistribution(saved), new File(dir, "again"));
    assertEquals(text(saved), text(new File(dir, "again/My_Dist_1.0.xml")));

    FeatureSet core = FSH.getFeatureSet(meta, "core", "1.0");
    assertEquals("choice", core.getComponents().get(0).getConstraint());
    assertEquals("[base 1.0]", FSH.getFeatureDependencies(core).toString());
    File savedFeature = new File(out, FSH.getFeatureSetFileName(core));
    FSH.save(core, savedFeature);
    FeatureSet again = FSH.getFeatureSet(savedFeature);
    assertEquals(core.getComponentReferences(), again.getComponentReferences());
    // The resource bundle location is taken from the meta directory:
    // meta/featuresets/resources/modules/core_1.0.jar.
    assertEquals(new File(meta, "featuresets/resources/modules/core_1.0.jar"), core.getResourceBundleInfo().getResourceLocation());

    // The contents name core 1.0 but the file name says wrong_1.0, so the read must fail.
    write("meta/featuresets/wrong_1.0.xml", text(new File(meta, "featuresets/core_1.0.xml")));
    assertThrows(GdrException.class, () -> FSH.getFeatureSet(new File(meta, "featuresets/wrong_1.0.xml")));
    // Changes the bin mapping to the directory a/b; reading that distribution must throw.
    write("bad/distributions/B_1.xml", DIST.replace("'My Dist' version='1.0'", "'B' version='1'").replace("'bin'", "'a/b'"));
    assertThrows(GdrException.class, () -> DH.getDistribution(new File(dir, "bad"), "B", "1"));
    // With true, listing the bad tree gives an empty result instead of an exception.
    assertEquals(0, DH.getDistributions(new File(dir, "bad"), true).size());
  }

  @Test
  void resolvesSymbolsLiteralBeforeRegexAndMergesMaps() throws Exception
  {
    DirectoryMap map = DH.getDistribution(write("distributions/My_Dist_1.0.xml", DIST)).getDirectoryMap();
    // BIN matches its literal symbol; OTHER has no literal, so it falls to the regex and gets lib;
    // OH is the root and gives the empty path.
    assertEquals(Set.of("bin"), DH.getRootDirsForSymbol(map, "BIN"));
    assertEquals(Set.of("lib"), DH.getRootDirsForSymbol(map, "OTHER"));
    assertEquals(Set.of(""), DH.getRootDirsForSymbol(map, "OH"));

    // The created map's ORACLE_HOME key resolves to the home root (HOME gives ""), and bin gains
    // TOOLS; the symbols of the first map still resolve after merging.
    DirectoryMap merged = DH.mergeDirectoryMaps(List.of(map, DH.createDirectoryMap(Map.of("bin", Set.of("TOOLS"), "ORACLE_HOME", Set.of("HOME")))));
    assertEquals(Set.of("bin"), DH.getRootDirsForSymbol(merged, "TOOLS"));
    assertEquals(Set.of(""), DH.getRootDirsForSymbol(merged, "HOME"));
    assertEquals(Set.of(""), DH.getRootDirsForSymbol(merged, "OH"));
    // A regex map answers bin for any symbol.
    assertEquals(Set.of("bin"), DH.getRootDirsForSymbol(DH.createRegexDirectoryMap("bin", "700"), "ANY"));
    Distribution noMap = DH.getDistribution(write("distributions/N_1.xml", "<distribution xmlns='http://xmlns.oracle.com/cie/gdr/dbd' name='N' version='1'/>"));
    // A distribution without a directory-map merges with the fallback map given as the second
    // argument, so BIN still resolves.
    assertEquals(Set.of("bin"), DH.getRootDirsForSymbol(DH.mergeDirectoryMaps(List.of(noMap), map), "BIN"));
  }

  @Test
  void findsLabelMapDirectoriesAndMovesReferences() throws Exception
  {
    LabelMapHelper helper = LabelMapHelper.getInstance();
    // A directory without labelmap/label-map.xml gives null instead of an exception.
    assertNull(helper.getLabelMap(dir));
    // The base mapping lists c1 with no version and c2 only at version 2; the extension mapping
    // lists c1 at version 1. c1 1.0 therefore matches both, and c2 1 matches neither.
    write("labelmap/label-map.xml", "<label-map xmlns='http://xmlns.oracle.com/cie/gdr/lbm'>"
      + "<mapping series='S' top-level-dir='base'><component name='c1'/><component name='c2' version='2'/></mapping>"
      + "<mapping series='S' top-level-dir='ext' extension='true'><component name='c1' version='1'/></mapping></label-map>");
    LabelMap dev = helper.getLabelMap(dir);
    ComponentReference c1 = new ComponentReference("c1", "1");
    File src = new File("src");
    assertEquals(List.of(new File(src, "base")), new ArrayList<File>(helper.getBaseTopLevelDir(src, dev, c1)));
    assertEquals(List.of(new File(src, "ext")), new ArrayList<File>(helper.getExtensionTopLevelDirs(src, dev, c1)));
    assertNull(helper.getBaseTopLevelDir(src, dev, new ComponentReference("c2", "1")));

    // Moves c1's base mapping into the root wrapper: copy the mapping, add c1's reference to the
    // copy, remove it from dev, then store the list back.
    LabelMap prod = helper.getRootWrapper();
    ComponentMapping mapping = helper.getMappingsForComponent(dev, c1).iterator().next();
    List<ComponentMapping> prodMappings = prod.getMappings();
    assertNull(helper.getMatchingComponentMapping(mapping, prodMappings));
    ComponentMapping matching = new ComponentMapping(mapping);
    prodMappings.add(matching);
    LabelMapReference ref = helper.getLabelMapReference(mapping, c1);
    matching.addComponent(ref);
    mapping.removeComponent(ref);
    prod.setMappings(prodMappings);
    assertEquals("[S:base]", helper.getMappingsForComponent(prod, c1).toString());
    // After the move, dev keeps only c1's extension mapping.
    assertEquals("[S:ext (extension)]", helper.getMappingsForComponent(dev, c1).toString());
    // The moved copy is now found as the match for the dev mapping.
    assertNotNull(helper.getMatchingComponentMapping(mapping, prod.getMappings()));
  }
}
