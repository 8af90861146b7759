/*
 * Exercises the metadata layer by writing small XML definitions into a temporary directory and
 * reading them back through the helpers and loaders. Each test lays out a tree: either a shiphome
 * with Components/<name>/<version>, or a source tree with a gdr folder, a label map and per-label
 * nginstall/stage folders. It then builds a MetaDataHome over that tree and checks what gets
 * resolved, which archive location is recorded, and that saving and re-reading keeps the content.
 * The tests share only the static ComponentHelper instance, and each test writes into its own
 * temporary directory.
 */
package com.oracle.cie.gdr;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetaDataJobsTest
{
  /**
   * One helper instance, fetched once, used by every test to read, locate and save component
   * definitions.
   */
  private static final ComponentHelper CH = ComponentHelper.getInstance();

  /**
   * Temporary root for each test. Every path a test writes or expects is resolved against it, so
   * the File equality checks on archive locations compare dir-based paths.
   */
  @TempDir
  File dir;

  /**
   * Writes xml as UTF-8 to a path under dir, creating parent folders first. It returns the file so
   * a test can overwrite it later, as the extension definition is rewritten below.
   */
  private File write(String path, String xml) throws Exception
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), xml, StandardCharsets.UTF_8);
    return file;
  }

  /**
   * Wraps body in a component-def root in the cpd namespace with the given name and version 1.0.
   * The name is concatenated without escaping, so it must be XML-safe text.
   */
  private static String compDef(String name, String body)
  {
    return "<component-def xmlns='http://xmlns.oracle.com/cie/gdr/cpd' name='" + name + "' version='1.0'>" + body + "</component-def>";
  }

  /**
   * Holds one of each element that assertDefinition checks: an OH file map with a directory and an
   * executable file, a library located in modules, and a stringsubs group g1 with a single change
   * pair.
   */
  private static final String FULL_BODY = "<file-map symbol='OH'><directory source='lib' dest='lib'/><file source='bin/run.sh' dest='bin/run.sh' mode='755'/></file-map>"
    + "<libraries><library name='c1.lib' type='jar' location='modules'/></libraries>"
    + "<stringsubs><group id='g1'><file path='bin/run.sh'/></group><change-pair before='@OH@' after='%ORACLE_HOME%'/></stringsubs>";

  /**
   * Joins names with commas in the set's own iteration order, so an expected string such as f1,f2
   * relies on the order the loader's set yields.
   */
  private static String names(Set<FeatureSet> featureSets)
  {
    return featureSets.stream().map(f -> f.getName()).collect(Collectors.joining(","));
  }

  /**
   * Checks every value FULL_BODY carries, reading the first element of each list. It is applied to
   * both the loaded component and the re-read copy, so a save that dropped content would fail
   * here.
   */
  private static void assertDefinition(Component component)
  {
    FileMap fileMap = component.getFileMaps().get(0);
    assertEquals("OH", fileMap.getSymbol());
    assertEquals("bin/run.sh", fileMap.getFiles().get(0).getDest());
    assertEquals("lib", fileMap.getDirectories().get(0).getSource());
    Library library = component.getLibraries().get(0);
    assertEquals("c1.lib", library.getName());
    // The location comes back as a set, so it is compared with Set.of.
    assertEquals(Set.of("modules"), library.getLocation());
    assertEquals("g1", component.getStringsubs().getGroups().get(0).getId());
    assertEquals("%ORACLE_HOME%", component.getStringsubs().getChangePairs()[0].getAttributeValue("after"));
  }

  @Test
  void readsAndSavesComponentDefinition() throws Exception
  {
    write("ship/Components/c1/1.0/compDef.xml", compDef("c1", FULL_BODY));
    // A home over a plain shiphome folder finds the definition under Components/c1/1.0, and that
    // version folder becomes the archive location.
    MetaDataHome home = new MetaDataHome(new File(dir, "ship"));
    Component component = CH.getComponent(home, new ComponentReference("c1", "1.0"), Mode.INSTALL);
    assertEquals(new File(dir, "ship/Components/c1/1.0"), component.getArchiveLocation());
    assertDefinition(component);

    File out = new File(dir, "out");
    CH.saveComponentsInShipHomeStructure(out, false, List.of(component));
    File saved = new File(out, "Components/c1/1.0/compDef.xml");
    Component again = CH.getRootWrapper(saved);
    assertDefinition(again);
    // Saving the re-read copy must give a byte-identical file, which shows the saved form is
    // stable after one round trip.
    CH.saveComponentsInShipHomeStructure(new File(dir, "again"), false, List.of(again));
    assertEquals(Files.readString(saved.toPath()), Files.readString(new File(dir, "again/Components/c1/1.0/compDef.xml").toPath()));
  }

  @Test
  void loadsDistributionWithItsFeatureSets() throws Exception
  {
    // The distribution lists f2 before f1 and marks ext as external. f2 also requires f1.
    write("src/gdr/distributions/Dist_1.0.xml", "<distribution xmlns='http://xmlns.oracle.com/cie/gdr/dbd' name='Dist' version='1.0'>"
      + "<feature-set-group><feature-set-ref name='f2' version='1.0'/><feature-set-ref name='f1' version='1.0'/>"
      + "<feature-set-ref name='ext' version='1.0' external='true'/></feature-set-group>"
      + "<directory-map><root-mapping><symbol>OH</symbol></root-mapping></directory-map></distribution>");
    write("src/gdr/featuresets/f1_1.0.xml", "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='f1' version='1.0'>"
      + "<components><component-ref name='c1' version='1.0'/><component-ref name='c2' version='1.0'/></components></feature-set-def>");
    write("src/gdr/featuresets/f2_1.0.xml", "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='f2' version='1.0'>"
      + "<components><component-ref name='c3' version='1.0'/></components>"
      + "<dependencies><requires name='f1' version='1.0'/></dependencies></feature-set-def>");
    // The label map puts c1 and c2 under top-level dir base and c3 under other, all in series S.
    write("src/gdr/labelmap/label-map.xml", "<label-map xmlns='http://xmlns.oracle.com/cie/gdr/lbm'><mapping series='S' top-level-dir='base'>"
      + "<component name='c1'/><component name='c2'/></mapping><mapping series='S' top-level-dir='other'><component name='c3'/></mapping></label-map>");
    for (String c : new String[] {"base/c1", "base/c2", "other/c3"})
    {
      String name = c.substring(c.indexOf('/') + 1);
      // For base/c1 the name is c1 and the path becomes
      // src/base/nginstall/stage/Components/c1/1.0/compDef.xml.
      write("src/" + c.replace("/", "/nginstall/stage/Components/") + "/1.0/compDef.xml", compDef(name, "<file-map symbol='OH'><file source='a' dest='a'/></file-map>"));
    }
    // A file under c2's patches/77 folder is what the patch loader later reports as patch 77.
    write("src/base/nginstall/stage/Components/c2/1.0/patches/77/etc/readme.txt", "p");
    File gdr = new File(dir, "src/gdr");
    MetaDataHome home = new MetaDataHome(gdr, new File(dir, "src/base"), false);

    DistributionLoader loader = DistributionLoaderFactory.getDistributionLoader(home, "Dist", "1.0");
    // A second, separately built home over the same folders yields the very same loader instance,
    // so the factory reuses loaders for equal homes with the same distribution name and version.
    assertSame(loader, DistributionLoaderFactory.getDistributionLoader(new MetaDataHome(gdr, new File(dir, "src/base"), false), "Dist", "1.0"));
    // The feature sets come back as f1,f2 although the distribution lists f2 first. The install
    // type keeps the listed order f2, f1. The external ext appears in neither.
    assertEquals("f1,f2", names(loader.getFeatureSets()));
    Set<InstallType> installTypes = loader.getInstallTypes();
    assertEquals(1, installTypes.size());
    InstallType installType = loader.getDefaultInstallType();
    assertTrue(installType.isDefault());
    assertEquals("[f2 1.0, f1 1.0]", installType.getFullFeatures().toString());
    DistributionTarget target = loader.getDistributionTarget();
    // The target's components are the union of the feature sets' references: c1 and c2 from f1, c3
    // from f2.
    assertEquals(Set.of(new ComponentReference("c1", "1.0"), new ComponentReference("c2", "1.0"), new ComponentReference("c3", "1.0")), target.getComponents());
    // External references are kept apart from the loaded feature sets.
    assertEquals("[ext 1.0]", target.getExternalFeatureRefs().toString());
    assertTrue(target.getInstalledFeatureSets().isEmpty());
    assertEquals("c3", target.getFeatureSet("f2", "1.0").getComponentReferences().get(0).getName());
    assertEquals(List.of("77"), new ArrayList<String>(loader.getPatchLoader().getPatches()));

    LabelMap labelMap = LabelMapHelper.getInstance().getLabelMap(gdr);
    ComponentLoader components = new ComponentLoader(home, new ServiceHolder(), Mode.INSTALL, loader.getFeatureSets(), loader.getDirectoryMap(), labelMap);
    Component c3 = CH.getComponent(components.getComponents(), "c3", "1.0");
    // Loading through the label map finds c3 in the other label folder even though the home was
    // built over base.
    assertEquals(new File(dir, "src/other/nginstall/stage/Components/c3/1.0"), c3.getArchiveLocation());
    assertEquals(3, components.getComponents().size());

    File out = new File(dir, "out");
    loader.saveDistribution(out);
    DistributionHelper dh = DistributionHelper.getInstance();
    // Read back, the saved distribution keeps the original reference order, including the external
    // ext.
    assertEquals("[f2 1.0, f1 1.0, ext 1.0]", dh.getFeatureSetReferences(dh.getDistribution(new File(out, "Dist_1.0.xml")), false).toString());
  }

  @Test
  void opensFolderAndArchiveHomes() throws Exception
  {
    File folder = new File(dir, "meta");
    folder.mkdirs();
    // A plain folder home puts its stage at nginstall/stage and takes the folder's parent as its
    // source home.
    MetaDataHome home = new MetaDataHome(folder);
    assertEquals(new File(folder, "nginstall/stage"), home.getStageDir());
    assertEquals(dir, home.getSrchome());
    assertFalse(home.isArchive());
    new File(dir, "ship/Disk1/stage").mkdirs();
    // A folder containing Disk1/stage is found as a shiphome whose gdr metadata home is that stage
    // folder.
    MetaDataHome ship = CH.findMetaDataHome(new File(dir, "ship"));
    assertTrue(ship.isShiphome());
    assertEquals(new File(dir, "ship/Disk1/stage"), ship.getGdrMetaDataHome());
    new File(dir, "src/comp/nginstall/stage").mkdirs();
    new File(dir, "src/gdr/dev").mkdirs();
    // A folder with nginstall/stage beside a sibling gdr folder is found as a label. Its gdr
    // metadata comes from the sibling, and its component metadata from the folder itself.
    MetaDataHome label = CH.findMetaDataHome(new File(dir, "src/comp"));
    assertFalse(label.isShiphome());
    assertEquals(new File(dir, "src/gdr"), label.getGdrMetaDataHome());
    assertEquals(new File(dir, "src/comp"), label.getComponentMetaDataHome());

    File archive = new File(dir, "meta.jar");
    // The jar's single entry is c1's definition under nginstall/stage. The try block closes the
    // stream before the jar is opened.
    try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(archive)))
    {
      jar.putNextEntry(new JarEntry("nginstall/stage/Components/c1/1.0/compDef.xml"));
      jar.write(compDef("c1", FULL_BODY).getBytes(StandardCharsets.UTF_8));
    }
    MetaDataHome archiveHome = new MetaDataHome(archive, true, true);
    assertTrue(archiveHome.isArchive());
    Component component = CH.getComponent(archiveHome, new ComponentReference("c1", "1.0"), Mode.INSTALL);
    assertEquals("c1.lib", component.getLibraries().get(0).getName());
    // Components read from an archive home report the jar file itself as their archive location.
    assertEquals(archive, component.getArchiveLocation());
    assertThrows(FileNotFoundException.class, () -> CH.getComponent(archiveHome, new ComponentReference("c2", "1.0"), Mode.INSTALL));

    // Construction fails for a missing folder, for a folder opened as an archive, and for a jar
    // opened as a folder.
    assertThrows(GdrException.class, () -> new MetaDataHome(new File(dir, "missing")));
    assertThrows(GdrException.class, () -> new MetaDataHome(folder, true, true));
    assertThrows(GdrException.class, () -> new MetaDataHome(archive));
  }

  @Test
  void locatesPatchedBaseAndExtensionDefinitions() throws Exception
  {
    ComponentReference c1 = new ComponentReference("c1", "1.0");
    write("ship/Components/c1/1.0/compDef.xml", compDef("c1", ""));
    write("ship/Components/c1/1.0/patches/compDef.xml", compDef("c1", FULL_BODY));
    // With patches/compDef.xml beside the base definition, the loaded component has the patched
    // content. The base body is empty, yet one file map is found.
    assertEquals(1, CH.getComponent(new MetaDataHome(new File(dir, "ship")), c1, Mode.INSTALL).getFileMaps().size());
    // The definition declares the name c1 but is filed under c2, and loading it is rejected.
    write("ship/Components/c2/1.0/compDef.xml", compDef("c1", ""));
    assertThrows(GdrException.class, () -> CH.getComponent(new MetaDataHome(new File(dir, "ship")), new ComponentReference("c2", "1.0"), Mode.INSTALL));

    // c1 is mapped both in base and, as an extension, in ext.
    write("src/gdr/labelmap/label-map.xml", "<label-map xmlns='http://xmlns.oracle.com/cie/gdr/lbm'><mapping series='S' top-level-dir='base'><component name='c1'/></mapping>"
      + "<mapping series='S' top-level-dir='ext' extension='true'><component name='c1'/></mapping></label-map>");
    write("src/base/nginstall/stage/Components/c1/1.0/compDef.xml", compDef("c1", "<file-map symbol='OH'><file source='a' dest='a'/></file-map>"));
    File ext = write("src/ext/nginstall/stage/Components/c1/1.0/compDef.xml", compDef("c1", "<file-map symbol='OH'><platform name='linux64'/><file source='b' dest='b'/></file-map>"));
    File gdr = new File(dir, "src/gdr");
    MetaDataHome label = new MetaDataHome(gdr, new File(dir, "src/base"), false);
    LabelMap labelMap = LabelMapHelper.getInstance().getLabelMap(gdr);
    // The component keeps its extension apart and has one file map of its own. Saving merges the
    // extension's map in, so the saved file holds two.
    Component component = CH.getComponent(label, labelMap, c1, null, Mode.INSTALL);
    assertTrue(component.getComponentExtensions().iterator().next().isExtension());
    CH.saveComponentsInShipHomeStructure(new File(dir, "merged"), false, List.of(component));
    assertEquals(2, CH.getRootWrapper(new File(dir, "merged/Components/c1/1.0/compDef.xml")).getFileMaps().size());
    assertEquals(1, component.getFileMaps().size());
    // A version with no definition in any label fails with FileNotFoundException.
    assertThrows(FileNotFoundException.class, () -> CH.getComponent(label, labelMap, new ComponentReference("c1", "2.0"), null, Mode.INSTALL));

    // An extension whose file map has no platform element is rejected.
    Files.writeString(ext.toPath(), compDef("c1", "<file-map symbol='OH'><file source='b' dest='b'/></file-map>"));
    assertThrows(GdrException.class, () -> CH.getComponent(label, labelMap, c1, null, Mode.INSTALL));
    // With platform vax, loading in PACKAGE_SHIPHOME mode is rejected as well.
    Files.writeString(ext.toPath(), compDef("c1", "<file-map symbol='OH'><platform name='vax'/><file source='b' dest='b'/></file-map>"));
    assertThrows(GdrException.class, () -> CH.getComponent(label, labelMap, c1, null, Mode.PACKAGE_SHIPHOME));
  }

  /**
   * Writes fs/featuresets/<name>_<version>.xml with one component reference c 1. When requires is
   * not null, it is wrapped in a dependencies element.
   */
  private void feature(String name, String version, String requires) throws Exception
  {
    write("fs/featuresets/" + name + "_" + version + ".xml", "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='" + name + "' version='" + version + "'>"
      + "<components><component-ref name='c' version='1'/></components>" + (requires == null ? "" : "<dependencies>" + requires + "</dependencies>") + "</feature-set-def>");
  }

  @Test
  void ordersAndSelectsFeatureSetsByTheirDependencies() throws Exception
  {
    // top requires lib 1.0.0 and any base from 1.2 to 2.0. lib requires base 2. odd requires gone,
    // which no file defines.
    feature("top", "1.0", "<and><requires name='lib' version='1.0.0'/><requires name='base'><version-range min='1.2' max='2.0'/></requires></and>");
    feature("base", "1.1", null);
    feature("base", "1.10", null);
    feature("base", "2.0", null);
    feature("lib", "1.0", "<requires name='base' version='2'/>");
    feature("odd", "1.0", "<requires name='gone' version='1'/>");
    FeatureLoader loader = new FeatureLoader(new MetaDataHome(new File(dir, "fs")));
    List<String> order = loader.getFeatureSets().stream().map(f -> f.getName() + f.getVersion()).collect(Collectors.toList());
    // The loader orders each requirement before the set that requires it: base1.10 and lib1.0
    // before top1.0, and base2.0 before lib1.0.
    assertTrue(order.indexOf("base1.10") < order.indexOf("top1.0") && order.indexOf("lib1.0") < order.indexOf("top1.0"), order.toString());
    assertTrue(order.indexOf("base2.0") < order.indexOf("lib1.0"), order.toString());

    FeatureSelectionTarget target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(loader.getFeatureSets(), List.of(new FeatureSetReference("top", "1.0")));
    List<String> selection = target.getOrderedSelection().stream().map(f -> f.toString()).collect(Collectors.toList());
    // The selection holds base 1.10 but not base 1.1, so 1.10 falls inside the range starting at
    // 1.2, and version segments compare as numbers, not text. lib 1.0.0 matches the file's 1.0,
    // and base 2 matches 2.0.
    assertEquals(Set.of("base 2.0", "lib 1.0", "base 1.10", "top 1.0"), Set.copyOf(selection));
    // Only the last position is fixed: the selected top comes after all of its requirements.
    assertEquals("top 1.0", selection.get(3));
    // Selecting odd fails because its requirement has no definition. Selecting a version of top
    // that has no file fails too.
    assertThrows(DependencyException.class, () -> target.setSelection(List.of(new FeatureSetReference("odd", "1.0"))));
    assertThrows(DependencyException.class, () -> target.setSelection(List.of(new FeatureSetReference("top", "9"))));
  }
}
