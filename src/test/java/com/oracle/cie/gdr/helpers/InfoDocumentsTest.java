/*
 * Checks DistributionInfoHelper, ComponentInfoHelper and LocaleInfoHelper. A distribution-info
 * document is read, saved to a directory and into a RandomAccessFile, and reread, and every read
 * must pass assertInfo. Validation must reject empty property values and a name that differs from
 * the file name, and lookups across the prod, dev and look-aside layers must pick the expected
 * copy. Component-info locale and target checks and the locale listings are tested last.
 */
package com.oracle.cie.gdr.helpers;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.di.Property;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.OraparamException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InfoDocumentsTest
{
  private static final DistributionInfoHelper DIH = DistributionInfoHelper.getInstance();

  @TempDir
  File dir;

  private File write(String path, String xml) throws Exception
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    // The UTF-8 declaration and encoding let the non-ASCII TITLE value survive both writing and
    // parsing.
    Files.writeString(file.toPath(), "<?xml version='1.0' encoding='UTF-8'?>" + xml, StandardCharsets.UTF_8);
    return file;
  }

  private static String info(String name, String version, String properties)
  {
    // Patch 11 carries oui-platform 46 and auto-update; patch 12 has no attributes. assertInfo
    // tells the two apart by these.
    return "<distribution-info xmlns='http://xmlns.oracle.com/cie/gdr/di' name='" + name + "' version='" + version + "'><oraparam>"
      + "<platforms generate-default-oraparam='true'><platform name='linux64'/><platform name='windows64'/></platforms>"
      + "<sections><section name='Generic'><property name='TITLE' valueAttribute='Müller Édition ✓'/>"
      + "<platform-specific platform='windows64'><property name='X' valueAttribute='y'/></platform-specific></section></sections>"
      + "</oraparam><shiphomeproperties>" + properties + "</shiphomeproperties>"
      + "<patches><patch id='11' release='1.2' aru-platform='226' oui-platform='46' auto-update='true'/><patch id='12'/></patches></distribution-info>";
  }

  private static void assertInfo(DistributionInfo info) throws GdrException
  {
    assertEquals("My Dist", info.getName());
    assertTrue(info.getPlatforms().get(0).getGenerateDefaultOraparam());
    assertEquals(List.of("linux64", "windows64"), info.getPlatforms().get(0).getPlatforms().stream().map(p -> p.getName()).collect(Collectors.toList()));
    Property title = info.getSections().get(0).getSections().get(0).getProperties().get(0);
    assertEquals("Müller Édition ✓", title.getValue());
    // The values "\n\ta\nb " and "c" become "a b" and "c", joined by a comma: "a b,c".
    assertEquals("a b,c", info.getProperties().get(0).getValue());
    // For platform 46, true yields patch 11, the auto-update one, and false yields patch 12 first.
    assertEquals("11", DIH.getPatchesFromDistributionInfo(info, Set.of(46), true).get(0).getId());
    assertEquals("12", DIH.getPatchesFromDistributionInfo(info, Set.of(46), false).get(0).getId());
  }

  @Test
  void readsSavesAndRereadsDistributionInfo() throws Exception
  {
    File file = write("My_Dist_1.0.xml", info("My Dist", "1.0", "<property name='LIST'><value>\n\ta\nb </value><value>c</value></property>"));
    DistributionInfo info = DIH.getDistributionInfo(file);
    assertInfo(info);

    File out = new File(dir, "out/info");
    DIH.saveDistributionInfo(info, out);
    assertInfo(DIH.getDistributionInfo(new File(out, "My_Dist_1.0.xml")));

    try(RandomAccessFile raf = new RandomAccessFile(new File(dir, "raf.xml"), "rw"))
    {
      // Fills the file with 20000 zero bytes first, so save writes into a file longer than its
      // output; reading it back must still pass assertInfo.
      raf.write(new byte[20000]);
      DIH.save(info, raf);
      assertInfo(DIH.getRootWrapper(raf));
    }
  }

  @Test
  void validatesDistributionInfo() throws Exception
  {
    // The second value of LIST is empty, which validation must reject with the property's name in
    // the message.
    File empty = write("D_2.xml", info("D", "2", "<property name='LIST'><value>a</value><value></value></property>"));
    OraparamException ex = assertThrows(OraparamException.class, () -> DIH.getDistributionInfo(empty));
    assertTrue(ex.getMessage().contains("Property value must be set for LIST"), ex.getMessage());

    File renamed = write("Other_1.0.xml", info("My Dist", "1.0", ""));
    // The file name Other_1.0 does not match the document's My Dist 1.0, so the default read
    // fails; passing false skips that check.
    assertThrows(OraparamException.class, () -> DIH.getDistributionInfo(renamed));
    assertEquals("My Dist", DIH.getDistributionInfo(renamed, false).getName());
  }

  @Test
  void locatesFilesAcrossLayers() throws Exception
  {
    // A exists in prod and dev, and B in dev and the look-aside layer p1; the lookups below expect
    // prod to win for A and look-aside for B.
    write("prod/distributions/info/A_1.xml", info("A", "1", ""));
    write("dev/distributions/info/A_1.xml", info("A", "1", ""));
    write("dev/distributions/info/B_1.xml", info("B", "1", ""));
    write("look-aside/p1/distributions/info/B_1.xml", info("B", "1", ""));
    // The property is global to the JVM, so it is cleared in the finally block to keep it from
    // leaking into other tests.
    System.setProperty(DaoHelper.LOOKASIDE_DIRS_PROPERTY, "p1");
    try
    {
      assertEquals(new File(dir, "prod/distributions/info/A_1.xml"), DIH.getDistributionInfoFile(dir, "A", "1"));
      assertEquals(new File(dir, "look-aside/p1/distributions/info/B_1.xml"), DIH.getDistributionInfoFile(dir, "B", "1"));
      // Two files, one per name and version, even though four copies exist across the layers.
      assertEquals(2, DIH.getDistributionInfoFiles(dir).size());
      assertEquals("A", DIH.getDistributionInfo(dir, "A", "1").getName());
      OraparamException ex = assertThrows(OraparamException.class, () -> DIH.getDistributionInfo(dir, "C", "1"));
      // A missing distribution is reported as an OraparamException whose cause is
      // FileNotFoundException.
      assertInstanceOf(java.io.FileNotFoundException.class, ex.getCause());
    }
    finally
    {
      System.clearProperty(DaoHelper.LOOKASIDE_DIRS_PROPERTY);
    }
  }

  @Test
  void checksComponentInfoAndLocales() throws Exception
  {
    String head = "<component-info xmlns='http://xmlns.oracle.com/cie/gdr/cpi' name='core' version='1.0' generic='false'><file-map-targets>";
    write("components/info/core_1.0.xml", head + "<file-map-target><platform name='linux64'/><locale name='ja'/></file-map-target></file-map-targets></component-info>");
    ComponentInfo info = ComponentInfoHelper.getInstance().getComponentInfo(dir, "core", "1.0");
    assertEquals(Set.of("ja"), info.getFileMapTargets().get(0).getLocales());

    // An unknown locale and a file-map-target with neither platform nor locale must both be
    // rejected.
    File badLocale = write("c1/core_1.0.xml", head + "<file-map-target><locale name='xx'/></file-map-target></file-map-targets></component-info>");
    assertThrows(GdrException.class, () -> ComponentInfoHelper.getInstance().getComponentInfo(badLocale));
    File noTarget = write("c2/core_1.0.xml", head + "<file-map-target/></file-map-targets></component-info>");
    assertThrows(GdrException.class, () -> ComponentInfoHelper.getInstance().getComponentInfo(noTarget));

    LocaleInfoHelper lih = LocaleInfoHelper.getInstance();
    assertTrue(lih.getSupportedLanguages().containsAll(Set.of(Locale.ENGLISH, Locale.JAPANESE, Locale.SIMPLIFIED_CHINESE)));
    assertTrue(lih.isSupportedLocale("zh_cn"));
    // The target string yields en, zh_CN and fr in that order; an unmatched target yields an empty
    // set.
    assertEquals("[en, zh_CN, fr]", lih.getLocaleInfoHoldersFromTarget("l_1_9.fr").stream().map(h -> h.getLocale()).collect(Collectors.toList()).toString());
    assertEquals(Set.of(), lih.getLocaleInfoHoldersFromTarget("l_999"));
  }
}
