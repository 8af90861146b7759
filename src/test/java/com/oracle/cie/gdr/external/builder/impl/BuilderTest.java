/*
 * Checks that the builder API saves component and feature set definitions that the helpers read
 * back, and that a directory's exclude pattern carries through to packaging. Builders save
 * components under nginstall/components/<name>/<version>/compDef.xml and feature sets under
 * featuresets/<name>_<version>.xml, relative to the folder given to save.
 */
package com.oracle.cie.gdr.external.builder.impl;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.builder.ComponentBuilder;
import com.oracle.cie.gdr.external.builder.FeatureSetBuilder;
import com.oracle.cie.gdr.external.builder.FileMapBuilder;
import com.oracle.cie.gdr.external.builder.IncludeExcludeBuilder;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.packaging.ComponentArchivePackager;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuilderTest
{
  @TempDir
  File _dir;

  @Test
  void savesDefinitionsTheHelpersRead() throws Exception
  {
    ComponentBuilder component = new ComponentBuilderImpl("comp", "1.0");
    component.setPomGen(true);
    component.addLibrary("comp.jar", "manifest");
    FileMapBuilder fileMap = component.addFileMap("ORACLE_HOME");
    fileMap.addFile("%SRCHOME%/x.jar", "lib/x.jar");
    // The directory gets mode 750 from the file map's permission builder.
    fileMap.addDirectory("%SRCHOME%/bin", "bin", List.of(fileMap.getPermissionBuilder("750")));
    component.save(_dir);

    Component read = ComponentHelper.getInstance().getRootWrapper(new File(_dir, "nginstall/components/comp/1.0/compDef.xml"));
    FileMap map = read.getFileMaps().get(0);
    assertEquals("ORACLE_HOME lib/x.jar %SRCHOME%/x.jar", map.getSymbol() + " " + map.getFiles().get(0).getDest() + " " + map.getFiles().get(0).getSource());
    assertEquals("750", map.getDirectories().get(0).getPermissions().get(0).getMode());
    // The file map itself carries a mode 640 permission, though the test sets none on it.
    assertEquals("640", map.getPermissions().get(0).getMode());
    assertEquals("comp.jar manifest", read.getLibraries().get(0).getName() + " " + read.getLibraries().get(0).getType());

    FeatureSetBuilder feature = new FeatureSetBuilderImpl("fs", "1.0");
    feature.setDisplayName("fs");
    feature.setDisplayNameKey("fs.name");
    feature.addLocalizedProperty("fs.name", "Feature");
    feature.addComponent("comp", "1.0");
    feature.addAndDependency("base", "1.0");
    feature.save(_dir);

    FeatureSet fs = FeatureSetHelper.getInstance().getFeatureSet(new File(_dir, "featuresets/fs_1.0.xml"), true);
    assertEquals("[comp 1.0]", fs.getComponentReferences().toString());
    // A single and-dependency is read back as a plain requires element.
    assertEquals("base", fs.getDependency().getRequires().getName());
    // The display name key fs.name resolves through the localized property to Feature.
    assertEquals("Feature", fs.getLocalizedDisplayName());

    FeatureSetBuilder and = new FeatureSetBuilderImpl("and", "1.0");
    for (String name : new String[] {"a", "b", "c"})
    {
      and.addAndDependency(name, "1.0");
    }
    and.save(_dir);
    FeatureSet andFs = FeatureSetHelper.getInstance().getFeatureSet(new File(_dir, "featuresets/and_1.0.xml"), true);
    // With three and-dependencies, they are grouped under an and element and there is no top-level
    // requires.
    assertFalse(andFs.getDependency().isSetRequires());
    assertEquals(3, andFs.getDependency().getAnd().getRequires().size());
  }

  @Test
  void packagesADirectoryByItsExcludePattern() throws Exception
  {
    ComponentBuilder component = new ComponentBuilderImpl("web", "1.0");
    FileMapBuilder fileMap = component.addFileMap("ORACLE_HOME");
    IncludeExcludeBuilder exclude = fileMap.getIncludeExcludeBuilder();
    exclude.setWildcard("*.bak");
    fileMap.addDirectory("%SRCHOME%/html", "html", null, List.of(exclude));
    component.save(new File(_dir, "label"));
    String def = Files.readString(new File(_dir, "label/nginstall/components/web/1.0/compDef.xml").toPath());
    // The exclude is saved on the directory as an exclude element with the wildcard.
    assertTrue(def.contains("<exclude wildcard=\"*.bak\"/>"), def);

    new File(_dir, "stage/html").mkdirs();
    for (String name : new String[] {"index.html", "app.js", "old.bak"})
    {
      Files.writeString(new File(_dir, "stage/html/" + name).toPath(), name);
    }
    // The packager resolves SRCHOME through the map to the stage folder.
    new ComponentArchivePackager(new File(_dir, "label"), null, null, Map.of("SRCHOME", new File(_dir, "stage").getPath())).saveShiphomeMetadata(new File(_dir, "out"));
    String packaged = Files.readString(new File(_dir, "out/Components/web/1.0/compDef.xml").toPath());
    // The directory is packaged as file entries for each staged file, and old.bak is left out by
    // the exclude pattern.
    assertTrue(packaged.contains("<file dest=\"app.js\"") && packaged.contains("<file dest=\"index.html\"") && !packaged.contains("old.bak"), packaged);
  }
}
