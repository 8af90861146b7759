/*
 * Checks the splitter that turns a staged install tree into component archives (.carb) with POM
 * files. It reads a stage fixture from the test classpath and writes into a fresh temporary folder
 * for each test. Each test builds a splitter, either through main with positional arguments or
 * through the constructor and setters, then calls split and reads the output through the files
 * helper. The cases cover flat qualified names, the repository layout with targeted archives, two
 * refusals, and the carbExists lookup over target chains.
 */
package com.oracle.cie.gdr.utils;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.dependency.mgmt.Artifact;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A stage with component c 1.0 and component p 1.0, whose lib/p.so is for linux64 only (target p_1). */
class ComponentArchiveSplitterTest
{
  /**
   * JUnit gives each test its own folder and removes it afterwards, so files() sees only what that
   * test wrote.
   */
  @TempDir
  File out;

  private File stage() throws Exception
  {
    // The fixture is resolved through a file URI, so it must be a plain folder on the classpath,
    // not an entry inside a jar.
    return new File(getClass().getResource("/gdr/stage").toURI());
  }

  private List<String> files() throws Exception
  {
    try (Stream<java.nio.file.Path> files = Files.walk(out.toPath()))
    {
      // Paths are made relative to out and sorted, which gives stable names such as
      // "p-1.0-q1.carb" and a readable failure message; folders are left out.
      return files.filter(Files::isRegularFile).map(f -> out.toPath().relativize(f).toString()).sorted().collect(Collectors.toList());
    }
  }

  @Test
  void splitsTheStageIntoCarbsWithPoms() throws Exception
  {
    // The arguments are stage, output folder and qualifier; "q1" shows up in the file names
    // (c-1.0-q1.carb) and in the POM version 1.0-q1.
    ComponentArchiveSplitter.main(new String[] { stage().getPath(), out.getPath(), "q1" });
    assertTrue(files().containsAll(List.of("c-1.0-q1.carb", "c-1.0-q1.pom", "p-1.0-q1.carb", "p-1.0-q1.pom")), files().toString());
    JarHelper carb = new JarHelper(new File(out, "p-1.0-q1.carb"));
    // Folder entries are dropped and the rest sorted through a TreeSet, so jar entry order does
    // not matter. The p archive holds both the plain data jar and the p_1 one.
    assertEquals(List.of("META-INF/MANIFEST.MF", "nginstall/stage/Components/p/1.0/DataFiles/ORACLE_HOME.jar",
                         "nginstall/stage/Components/p/1.0/DataFiles/ORACLE_HOME.p_1.jar", "nginstall/stage/Components/p/1.0/compDef.xml"),
                 List.copyOf(new TreeSet<String>(carb.getEntries().stream().filter(e -> !e.endsWith("/")).collect(Collectors.toList()))));
    carb.close();
    assertTrue(Files.readString(new File(out, "p-1.0-q1.pom").toPath()).contains("<version>1.0-q1</version>"));
  }

  @Test
  void emptyStageIsRejected()
  {
    new File(out, "stage/Components").mkdirs();
    // A Components folder with no children already makes the constructor throw, before split is
    // ever called.
    Exception e = assertThrows(IllegalArgumentException.class, () -> new ComponentArchiveSplitter(new File(out, "stage"), out));
    assertEquals("No components were provided.", e.getMessage());
  }

  @Test
  void targetedCarbsHoldOnlyTheirFileMaps() throws Exception
  {
    ComponentArchiveSplitter splitter = new ComponentArchiveSplitter(stage(), out);
    splitter.setCreateTargetedCarbs(true);
    splitter.setOutputDirRepositoryLayout(true);
    Map<Artifact, File> created = splitter.split();
    assertTrue(files().containsAll(List.of("com/oracle/cie/gdr/carb/c/1.0/c-1.0.carb", "com/oracle/cie/gdr/carb/p/1.0/p-1.0.carb",
                                           "com/oracle/cie/gdr/carb/p_1/p/1.0/p-1.0.carb", "com/oracle/cie/gdr/carb/p_1/p/1.0/p-1.0.pom")),
               files().toString());
    assertEquals(6, created.size());
    // The expanded trees stay beside the archives. The targeted p-1.0-p_1 tree keeps lib/p.so in
    // its compDef and has no untargeted data jar, while the base tree's compDef drops that file.
    assertTrue(Files.readString(new File(out, "p-1.0-p_1/nginstall/stage/Components/p/1.0/compDef.xml").toPath()).contains("lib/p.so")
               && !new File(out, "p-1.0-p_1/nginstall/stage/Components/p/1.0/DataFiles/ORACLE_HOME.jar").exists());
    assertFalse(Files.readString(new File(out, "p-1.0/nginstall/stage/Components/p/1.0/compDef.xml").toPath()).contains("lib/p.so"));

    splitter.setCreateCarbPoms(false);
    // A second split(true) over the archives already written creates nothing and returns an empty
    // map.
    assertTrue(splitter.split(true).isEmpty(), "existing carbs kept");
    // An empty file in the p_1/l_2 folder stands for a chained target, so carbExists can be
    // checked without a real split.
    File other = new File(out, "com/oracle/cie/gdr/carb/p_1/l_2/p/1.0/p-1.0.carb");
    other.getParentFile().mkdirs();
    other.createNewFile();
    // The lookup needs the whole dotted chain: p_3.l_2 and a bare l_2 both miss the p_1/l_2
    // folder.
    assertFalse(ComponentArchiveUtils.carbExists("p", "1.0", out, null, true, "p_3.l_2") || ComponentArchiveUtils.carbExists("p", "1.0", out, null, true, "l_2"));
    assertTrue(ComponentArchiveUtils.carbExists("p", "1.0", out, null, true, "p_1.l_2"));
  }

  @Test
  void baseCarbCanOnlyBeDisabledForTargetedCarbs() throws Exception
  {
    ComponentArchiveSplitter splitter = new ComponentArchiveSplitter(stage(), out);
    splitter.setDisableBaseCarb(true);
    // Disabling the base carb without targeted carbs makes split fail, and the next line checks
    // that nothing was written first.
    assertThrows(GdrException.class, splitter::split);
    assertEquals(List.of(), files());
  }
}
