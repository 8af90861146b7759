/*
 * Builds component archives as zips in memory and checks the patch pipeline around them. The tests
 * diff a base and a patched archive into a delta component plus an xdiff of the definition. They
 * then apply and remove that delta as a component patch inside a home's inventory, and pick patch
 * attachments from zip files by the components they name. Archives nest: the data jar OH.jar is
 * itself a zip, and the jars inside it are zips again.
 */
package com.oracle.cie.gdr.carbdiff;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pai.PatchInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.PatchAttachmentInfoHelper;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CarbPatchTest
{
  /**
   * The four file entries both archive versions share. base adds gone.txt and patched adds b.txt.
   */
  static final String FILES = "<file source='lib/a.txt' dest='lib/a.txt'/><file source='lib/p.jar' dest='lib/p.jar'/>"
    + "<file source='lib/q.jar' dest='lib/q.jar'/><file source='lib/same.txt' dest='lib/same.txt'/>";

  @TempDir
  File dir;

  /** A zip of name-content pairs, the content's chars taken as bytes. */
  static String zip(String... entries) throws Exception
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(bytes))
    {
      // Entries alternate name and content, so an odd count would throw
      // ArrayIndexOutOfBoundsException.
      for (int i = 0; i < entries.length; i += 2)
      {
        zip.putNextEntry(new ZipEntry(entries[i]));
        zip.write(entries[i + 1].getBytes(StandardCharsets.ISO_8859_1));
      }
    }
    // ISO-8859-1 maps each char from 0 to 255 to one byte and back, so the zip bytes survive as a
    // String and can be nested as content of another zip.
    return bytes.toString(StandardCharsets.ISO_8859_1);
  }

  File write(String path, String content) throws Exception
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    // Uses the same one-byte-per-char charset, so a String from zip lands on disk as the exact zip
    // bytes.
    Files.write(file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    return file;
  }

  static String compDef(String extra, String files)
  {
    // Definition of c1 1.0 with extra elements placed before a single expanded OH file map.
    return "<component-def xmlns='http://xmlns.oracle.com/cie/gdr/cpd' name='c1' version='1.0'>" + extra
      + "<file-map symbol='OH' expanded='true'>" + files + "</file-map></component-def>";
  }

  /** A carb of component c1 1.0 whose file map OH holds the files, with their data as name-content pairs. */
  File carb(String name, String extra, String files, String... data) throws Exception
  {
    String stage = "nginstall/stage/Components/c1/1.0/";
    return write(name, zip(stage + "compDef.xml", compDef(extra, files), stage + "DataFiles/OH.jar", zip(data)));
  }

  File base() throws Exception
  {
    // Base data: a.txt is old, p.jar holds k=1, q.jar holds a and b, same.txt is s, and gone.txt
    // exists only here.
    return carb("base.carb", "", FILES + "<file source='lib/gone.txt' dest='lib/gone.txt'/>", "lib/gone.txt", "g", "lib/a.txt", "old", "lib/p.jar", zip("x.properties", "k=1\nj=2\n"),
      "lib/q.jar", zip("y.properties", "a=1\nb=2\n"), "lib/same.txt", "s");
  }

  File patched() throws Exception
  {
    // Adds variable V, changes a.txt to new (3 bytes) and k to 2, reorders q.jar's properties
    // behind a comment, and adds b.txt as added (5 bytes).
    return carb("patched.carb", "<variables><variable name='V' value='2'/></variables>", FILES + "<file source='lib/b.txt' dest='lib/b.txt'/>",
      "lib/a.txt", "new", "lib/p.jar", zip("x.properties", "k=2\nj=2\n"), "lib/q.jar", zip("y.properties", "# c\nb=2\na=1\n"),
      "lib/same.txt", "s", "lib/b.txt", "added");
  }

  @Test
  void diffsComponentArchivesIntoADeltaComponent() throws Exception
  {
    CarbDiff carbDiff = new CarbDiff();
    carbDiff.setXmlDiffEnabled(true);
    File delta = new File(dir, "delta");
    // The strategy is looked up from a padded upper-case name. diff returns true when it finds a
    // change, and tags the delta's file map with P1.
    assertTrue(carbDiff.diff(base(), patched(), delta, Strategy.getStrategy(" REPLACEMENT "), null, false, "P1"));
    assertEquals(new File(delta, "c1_1.0.xdiff"), carbDiff.getCarbXDiff());
    // With XML diff enabled, the definition change (the added variable) goes into c1_1.0.xdiff.
    assertTrue(Files.readString(carbDiff.getCarbXDiff().toPath()).contains("variable"));
    FileMap fileMap = ComponentHelper.getInstance().getRootWrapper(new File(delta, "nginstall/components/c1/1.0/compDef.xml")).getFileMaps().get(0);
    assertEquals("P1", fileMap.getPatch());
    StringBuilder files = new StringBuilder();
    for (com.oracle.cie.gdr.dao.cpd.File file : fileMap.getFiles())
    {
      files.append(file.getDest()).append(':').append(file.getAction()).append(file.getSource() != null ? ":" + new File(file.getSource()).length() : "").append(' ');
    }
    // Only a.txt, p.jar and b.txt are shipped as replacements, with their stored lengths. q.jar is
    // left out because it differs only in comment and order, and same.txt is unchanged. gone.txt
    // becomes a delete with no source.
    assertEquals("lib/a.txt:replacement:3 lib/p.jar:replacement:146 lib/b.txt:replacement:5 lib/gone.txt:delete ", files.toString());

    // Diffing an archive with itself finds nothing and returns false.
    assertFalse(new CarbDiff().diff(base(), base(), new File(dir, "none"), Strategy.Replacement, null, false));
    assertNull(Strategy.getStrategy("other"));
  }

  @Test
  void appliesAndRemovesTheComponentPatchesOfAHome() throws Exception
  {
    CarbDiff carbDiff = new CarbDiff();
    carbDiff.setXmlDiffEnabled(true);
    File delta = new File(dir, "delta");
    carbDiff.diff(base(), patched(), delta, Strategy.Replacement, null, false, "P1");
    // The home's inventory holds c1's base definition. The delta's definition and xdiff are copied
    // into patches/P1 beside it.
    File version = write("home/inventory/Components/c1/1.0/compDef.xml", compDef("", FILES)).getParentFile();
    File patch = new File(version, "patches/P1");
    FileCopy.copy(carbDiff.getCarbXDiff(), new File(patch, "c1_1.0.xdiff"), true);
    FileCopy.copy(new File(delta, "nginstall/components/c1/1.0/compDef.xml"), new File(patch, "compDef.xml"), true);
    Home home = new Home(new File(dir, "home"));
    ComponentHelper helper = ComponentHelper.getInstance();
    ComponentReference c1 = new ComponentReference("c1", "1.0");

    Map<String, Set<Component>> affected = helper.processComponentPatches(home);
    assertEquals(Set.of("P1"), affected.keySet());
    // Both the returned component and a fresh load show the patch: V is added, and a second file
    // map tagged P1 follows the original untagged one.
    for (Component component : List.of(affected.get("P1").iterator().next(), helper.getComponent(home.getMetaDataHome(), c1, Mode.DEINSTALL)))
    {
      assertEquals("V", component.getVariables().get(0).getName());
      assertEquals("[null, P1]", component.getFileMaps().stream().map(FileMap::getPatch).toList().toString());
    }
    // Applying leaves a P1.applied marker, and a second run finds nothing to apply.
    assertTrue(new File(version, "patches/P1.applied").isFile());
    assertTrue(helper.processComponentPatches(home).isEmpty());

    // Removing deletes the patch folder, and loading again gives the original definition.
    helper.removeComponentPatch(home, "P1");
    assertFalse(patch.exists());
    Component original = helper.getComponent(home.getMetaDataHome(), c1, Mode.DEINSTALL);
    assertTrue(original.getVariables().isEmpty());
    assertEquals(1, original.getFileMaps().size());
  }

  @Test
  void attachesThePatchesThatApplyToTheComponents() throws Exception
  {
    // Each row holds a patch id, the component it names besides c9, and that component's required
    // flag.
    String[][] patches = {{"11", "c1", "true"}, {"12", "c2", "true"}, {"13", "c1", "false"}, {"14", "c9", "false"}};
    for (String[] p : patches)
    {
      write("patches/p" + p[0] + ".zip", zip(p[0] + "/etc/config/inventory.xml", "<patch-inventory patch-id='" + p[0] + "'>"
        + "<component name='c9' version='1.0'/><component name='" + p[1] + "' version='1.0' required='" + p[2] + "'/></patch-inventory>"));
    }
    Map<String, String> variables = new HashMap<>(Map.of(PatchAttachmentInfoHelper.STAGER_ARG_PATCH_ATTACHMENTS_LOCATION,
      new File(dir, "patches").getPath(), PatchAttachmentInfoHelper.STOP_ON_FAILURE, "false"));
    PatchAttachmentInfoHelper helper = PatchAttachmentInfoHelper.getInstance();
    File stage = new File(dir, "ship/stage");
    Set<Component> components = Set.of(new Component("c1", "1.0"));
    List<PatchInfo> infos = helper.getPatchInfos(new RepositoryService(VariableResolverService.getVariableResolverService(variables)), dir, stage, "D", "1.0", components);
    // Only patches naming c1, the one component passed in, are picked, whatever their required
    // flag.
    assertEquals("[11, 13]", infos.stream().map(PatchInfo::getId).sorted().toList().toString());
    assertEquals("[c9 1.0, c1 1.0]", infos.stream().filter(i -> i.getId().equals("11")).findFirst().get().getComponents().toString());
    // The picked zips are copied to swflib, a sibling of the stage folder.
    assertEquals(Set.of("p11.zip", "p13.zip"), Set.of(new File(dir, "ship/swflib").list()));

    // With STOP_ON_FAILURE on, the same call fails. Pointing the location at a missing folder
    // fails while it stays on, and gives an empty list once it is off.
    variables.put(PatchAttachmentInfoHelper.STOP_ON_FAILURE, "true");
    assertThrows(GdrException.class, () -> helper.getPatchInfos(new RepositoryService(VariableResolverService.getVariableResolverService(variables)), dir, stage, "D", "1.0", components));
    variables.put(PatchAttachmentInfoHelper.STAGER_ARG_PATCH_ATTACHMENTS_LOCATION, new File(dir, "none").getPath());
    assertThrows(GdrException.class, () -> helper.getPatchInfos(new RepositoryService(VariableResolverService.getVariableResolverService(variables)), dir, stage, "D", "1.0", components));
    variables.put(PatchAttachmentInfoHelper.STOP_ON_FAILURE, "false");
    assertEquals(List.of(), helper.getPatchInfos(new RepositoryService(VariableResolverService.getVariableResolverService(variables)), dir, stage, "D", "1.0", components));
  }
}
