/*
 * Drives RepositoryProcessor, RepositoryReleaseVersionResolver, RepositoryService and
 * PatchDeployProcessor against a local HTTP repository server that is started fresh for each test
 * on a temporary folder. Each test first lays out artifacts with serve in the group/name/version
 * layout under the served folder. It then calls the code under test through the server URL and
 * checks the files written, the artifacts chosen and the lists the processor keeps. The start and
 * stop hooks share the server, its URL, a one-entry remote repository list and a cache folder, all
 * under the per-test temporary directory.
 */
package com.oracle.cie.gdr.repository;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.gdr.carbdiff.PatchDeployProcessor;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.RepoFile;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.pad.PatchArtifactDefinition;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.common.NextGenHelperFactory;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestFactory;
import com.oracle.cie.rest.RestHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import repo.server.RepositoryServer;

class RepositoryConsumptionTest
{
  /**
   * Group prefix in path form with slashes; serve turns the dots of a group into slashes, and the
   * patch test turns these slashes back into dots for the group attribute of its definition.
   */
  static final String GDR = "com/oracle/cie/gdr/";

  /**
   * JUnit creates this folder before each test and removes it afterwards; the served, cache, meta
   * and output folders all live under it.
   */
  @TempDir
  File dir;
  File served;
  HttpServer server;
  String url;
  List<Repository> remote;
  RestHandler handler = RestFactory.getRestHandler();

  @BeforeEach
  void start() throws Exception
  {
    served = new File(dir, "served");
    // Port 0 lets the system pick a free port, which is read back from the bound address to build
    // the URL.
    server = RepositoryServer.start(0, served, null, null);
    url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    // The processor built by processor and the patch merge both read from this single remote
    // repository.
    remote = List.of(RestFactory.getRepository(null, url, null, null));
    // Points the default cache repository of the handler configuration at a folder under this
    // test's temporary directory.
    RestFactory.getRestHandlerConfig().setDefaultCacheRepository(new File(dir, "cache"));
  }

  @AfterEach
  void stop()
  {
    // Stops with no delay so the port is released before the next test starts its own server.
    server.stop(0);
  }

  /** Serves group/name/version/name-version.ext (dots of the group as folders) holding the text, or a zip of name-content pairs. */
  File serve(String group, String name, String version, String ext, String... content) throws Exception
  {
    // For example, group org.x, name lib, version 2.0-1 and ext jar give
    // org/x/lib/2.0-1/lib-2.0-1.jar under served.
    File file = new File(served, group.replace('.', '/') + "/" + name + "/" + version + "/" + name + "-" + version + "." + ext);
    file.getParentFile().mkdirs();
    // Exactly one content string means a plain text file; any other count must be even, pairing
    // entry names with bodies.
    if (content.length == 1)
    {
      Files.writeString(file.toPath(), content[0], StandardCharsets.UTF_8);
      return file;
    }
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file)))
    {
      // Steps by two: content[i] is the entry name and content[i + 1] is its UTF-8 body, so
      // "a.txt", "1" makes one entry a.txt holding 1.
      for (int i = 0; i < content.length; i += 2)
      {
        zip.putNextEntry(new ZipEntry(content[i]));
        zip.write(content[i + 1].getBytes(StandardCharsets.UTF_8));
      }
    }
    return file;
  }

  /**
   * Wraps the body in a version 1.0 component-def root in the cpd namespace, the form that
   * ComponentHelper parses back in these tests.
   */
  static String compDef(String name, String body)
  {
    return "<component-def xmlns='http://xmlns.oracle.com/cie/gdr/cpd' name='" + name + "' version='1.0'>" + body + "</component-def>";
  }

  /**
   * Folder inside a carb archive that holds a component's 1.0 definition; extraction reproduces it
   * under the output folder, where the tests read compDef.xml back.
   */
  static String carbPath(String name)
  {
    return "nginstall/stage/Components/" + name + "/1.0/";
  }

  /**
   * Resolves versions only against the test server and writes downloaded metadata under meta; the
   * artifact-choice test passes null because it reads no metadata files.
   */
  RepositoryProcessor processor(File meta)
  {
    RepositoryVersionResolver resolver = new RepositoryVersionResolver(NextGenHelperFactory.getNextGenHelper(handler), remote.toArray(new Repository[0]), null, false);
    return new RepositoryProcessor(handler, resolver, meta, remote, false);
  }

  @Test
  void consumesDistributionFeatureSetsAndComponents() throws Exception
  {
    // Distribution D lists feature set fs, which refers to c1, optional c2 and c3; c1 gets two
    // carb builds, c2 gets nothing and c3 gets only an info record.
    serve(GDR + "distribution", "D", "1.0-1", "xml", "<distribution xmlns='http://xmlns.oracle.com/cie/gdr/dbd' name='D' version='1.0'>"
      + "<feature-set-group><feature-set-ref name='fs' version='1.0'/></feature-set-group></distribution>");
    serve(GDR + "distribution.info", "D", "1.0-1", "xml", "<distribution-info xmlns='http://xmlns.oracle.com/cie/gdr/di' name='D' version='1.0'/>");
    serve(GDR + "featureset", "fs", "1.0-1", "xml", "<feature-set-def xmlns='http://xmlns.oracle.com/cie/gdr/ftr' name='fs' version='1.0'><components>"
      + "<component-ref name='c1' version='1.0'/><component-ref name='c2' version='1.0' optional='true'/><component-ref name='c3' version='1.0'/>"
      + "</components></feature-set-def>");
    // Build 1.0-1 of c1 has an empty definition and build 1.0-2 adds file-map OH, so the later OH
    // check shows that the newer build was extracted.
    serve(GDR + "carb", "c1", "1.0-1", "carb", carbPath("c1") + "compDef.xml", compDef("c1", ""), "META-INF/x", "");
    serve(GDR + "carb", "c1", "1.0-2", "carb", carbPath("c1") + "compDef.xml", compDef("c1", "<file-map symbol='OH'/>"));
    // c3 is non-generic with a windows64 target and has no carb; the processor is expected to
    // report it among the empty components.
    serve(GDR + "carb.info", "c3", "1.0-1", "xml", "<component-info xmlns='http://xmlns.oracle.com/cie/gdr/cpi' name='c3' version='1.0' generic='false'>"
      + "<file-map-targets><file-map-target><platform name='windows64'/></file-map-target></file-map-targets></component-info>");

    // Resource jars for D and fs; the test expects each bundle's resource location to be an
    // existing file after the distribution and the feature sets are fetched.
    serve(GDR + "distribution.resources", "D", "1.0-1", "jar", "D.properties", "k=v", "x", "");
    serve(GDR + "featureset.resources", "fs", "1.0-1", "jar", "fs.properties", "k=v", "x", "");
    File meta = new File(dir, "meta");
    RepositoryProcessor processor = processor(meta);
    // The base version 1.0 resolves to build 1.0-1, and both the definition and its info are
    // written into the meta tree as D_1.0.xml.
    Distribution distribution = processor.getDistribution("D", "1.0");
    assertTrue(new File(meta, "distributions/D_1.0.xml").isFile());
    assertTrue(new File(meta, "distributions/info/D_1.0.xml").isFile());

    Set<FeatureSet> featureSets = processor.getFeatures(distribution);
    assertEquals("[fs]", featureSets.stream().map(FeatureSet::getName).toList().toString());
    assertTrue(new File(meta, "featuresets/fs_1.0.xml").isFile());
    assertTrue(distribution.getResourceBundleInfo().getResourceLocation().isFile());
    assertTrue(featureSets.iterator().next().getResourceBundleInfo().getResourceLocation().isFile());

    // Platform holders are set before the artifacts are chosen; the chosen set, the skipped list
    // and the empty list checked next all come from the following call.
    processor.setTargetPlatforms(PlatformInfoHelper.getInstance().getPlatformInfoHolders(1));
    Set<Artifact> carbs = processor.getComponentArtifactsFromFeature(featureSets.iterator().next());
    // Only c1 yields an artifact, at its latest build 1.0-2; optional c2, which has nothing
    // served, goes to the skipped list and c3 to the empty list.
    assertEquals("[com.oracle.cie.gdr.carb:c1:1.0-2:carb]", carbs.toString());
    assertEquals("[c2 1.0]", processor.getSkippedComponents().toString());
    assertEquals("[c3 1.0]", processor.getEmptyComponents().toString());

    // Downloads the chosen carbs so that the extraction step that follows can read them.
    processor.retrieveComponents(carbs, 2);
    File out = new File(dir, "out");
    processor.extractComponentArchives(carbs, out);
    // Empty components get a generated definition under out, and the c3 check below expects it to
    // have no file maps.
    processor.createEmptyComponents(processor.getEmptyComponents(), out);
    Component c1 = ComponentHelper.getInstance().getRootWrapper(new File(out, carbPath("c1") + "compDef.xml"));
    assertEquals("OH", c1.getFileMaps().get(0).getSymbol());
    assertEquals(0, ComponentHelper.getInstance().getRootWrapper(new File(out, carbPath("c3") + "compDef.xml")).getFileMaps().size());
    assertEquals("c1", processor.getComponents(carbs).iterator().next().getName());
    // The consumed-artifact list records what the processor read, including the feature set
    // definition at its resolved build 1.0-1.
    assertTrue(processor.getConsumedArtifacts().toString().contains("com.oracle.cie.gdr.featureset:fs:1.0-1:xml"), processor.getConsumedArtifacts().toString());
  }

  @Test
  void replacesReleaseVersionTokensFromTheLatestDefinition() throws Exception
  {
    // Template for a release-version definition that maps token V to the formatted value.
    String def = "<release-version-def xmlns='http://xmlns.oracle.com/cie/gdr/rvd'><release-versions>"
      + "<release-version token='V' value='%s'/></release-versions></release-version-def>";
    serve(GDR + "version", "release-version-def", "12.1-9", "xml", def.formatted("12.1.0.1"));
    serve(GDR + "version", "release-version-def", "12.1-10", "xml", def.formatted("12.1.0.2"));
    serve(GDR + "version", "release-version-def", "12.2-1", "xml", def.formatted("12.2.0.1"));
    RepositoryReleaseVersionResolver resolver = RepositoryReleaseVersionResolver.getInstance();
    // Before configure is called, a token comes back unchanged.
    assertEquals("$V", resolver.replaceVersionToken("$V"));
    resolver.configure("12.1", new File(dir, "local").getPath(), url);
    assertEquals("12.1.0.2", resolver.replaceVersionToken("$V"));
    assertEquals("1.0", resolver.replaceVersionToken("1.0"));
    assertNull(resolver.replaceVersionToken("$W"));
    resolver.configure("12.2", new File(dir, "local").getPath(), url);
    assertEquals("12.2.0.1", resolver.replaceVersionToken("$V"));
    resolver.configure("13", new File(dir, "local").getPath(), url);
    assertThrows(GdrException.class, () -> resolver.replaceVersionToken("$V"));
  }

  @Test
  void retrievesRepositoryArtifactsOfComponentsAndWritesConsumptionPoms() throws Exception
  {
    // Two builds of org.x:lib under base version 2.0; the repo-file below names only the base
    // version, so resolving it is expected to pick 2.0-3.
    serve("org.x", "lib", "2.0-1", "jar", "a.txt", "1");
    serve("org.x", "lib", "2.0-3", "jar", "a.txt", "3");
    File cache = new File(dir, "service-cache");
    // The service is configured through a variable resolver with the server URL and its own cache,
    // and retrieved files are expected at the layout path inside that cache.
    RepositoryService service = new RepositoryService(VariableResolverService.getVariableResolverService(
      Map.of(RepositoryService.REPOSITORY_URLS, url, RepositoryService.LOCAL_CACHE_REPOSITORY, cache.getPath())));
    Component component = ComponentHelper.getInstance().getRootWrapper(compDef("c1",
      "<file-map symbol='OH'><repo-file group='org.x' artifact='lib' baseVersion='2.0' type='jar' dest='lib/lib.jar'/></file-map>"));
    RepoFile repoFile = component.getFileMaps().get(0).getRepoFiles().get(0);
    // The first retrieval, without version resolution, reads the configured repositories too.
    assertEquals(new File(cache, "org/x/lib/2.0-1/lib-2.0-1.jar"), service.retrieveRepositoryArtifact(DependencyManagementFactory.getArtifact("org.x:lib:2.0-1:jar"), false));
    // Retrieving by repo-file resolves 2.0 to 2.0-3 and writes the resolved version back onto the
    // RepoFile, as the next assertion checks.
    assertEquals(new File(cache, "org/x/lib/2.0-3/lib-2.0-3.jar"), service.retrieveRepositoryArtifact(repoFile));
    assertEquals("2.0-3", repoFile.getVersion());

    File out = new File(dir, "poms");
    out.mkdirs();
    // Both the per-component pom c1-1.0.pom and the merged pom must name the resolved dependency
    // org.x:lib:2.0-3.
    service.saveConsumptionModule("c1", "1.0", out);
    // The merged pom is built from a component list rather than from the service, so the component
    // is given the service before the merge.
    component.setRepositoryService(service);
    RepositoryService.saveMergedConsumptionModule(List.of(component), new File(out, "merged.pom"));
    for (String pom : new String[] {"c1-1.0.pom", "merged.pom"})
    {
      String text = Files.readString(new File(out, pom).toPath());
      assertTrue(text.contains("<groupId>org.x</groupId>") && text.contains("<artifactId>lib</artifactId>") && text.contains("<version>2.0-3</version>"), text);
    }
  }

  @Test
  void mergesThePatchDeploysOfChangedComponents() throws Exception
  {
    // Template that fills in the uptime option, a single note and any extra action elements of a
    // patch deploy.
    String deploy = "<patch-deploy><instance-shutdown>N</instance-shutdown><patch-uptime-option>%s</patch-uptime-option>"
      + "<backport-patch-notes><note>%s</note></backport-patch-notes>%s</patch-deploy>";
    // c1's patch carb has the rolling-session uptime option and note n1; c2's has NONE, note n2
    // and two actions, of which only a carries its own option.
    serve(GDR + "patch.carb.P1", "c1", "1.0-2", "carb", carbPath("c1") + "patchDeploy.xml", deploy.formatted("FMW_ROLLING_SESSION", "n1", ""), "x", "");
    // An action's uptime option stands for that of its deploy; an action without one changes nothing.
    serve(GDR + "patch.carb.P1", "c2", "1.0-2", "carb", carbPath("c2") + "patchDeploy.xml",
      deploy.formatted("NONE", "n2", "<patch-config-action id='b'/><patch-config-action id='a' patch-uptime-option='FMW_ONLINE'/>"), "x", "");
    // Maps each of c1, c2 and c3 at version 1.0 to build 1.0-2 in the patch.carb.P1 group, written
    // with dots.
    StringBuilder pad = new StringBuilder("<patch-artifact-definition xmlns='http://xmlns.oracle.com/cie/gdr/pad'>");
    for (String c : new String[] {"c1", "c2", "c3"})
    {
      pad.append("<carb-info group='com.oracle.cie.gdr.carb' artifact-id='").append(c).append("' version='1.0'><patched-artifact group='")
        .append(GDR.replace('/', '.')).append("patch.carb.P1' artifact-id='").append(c).append("' version='1.0-2'/></carb-info>");
    }
    // Parses the assembled XML into a pad-namespace root through the data handler provider.
    PatchArtifactDefinition definition = new PatchArtifactDefinition(DataHandlerSpi.getDataHandlerProvider(null)
            .create("http://xmlns.oracle.com/cie/gdr/pad", "patch-artifact-definition", pad + "</patch-artifact-definition>", null));
    File out = new File(dir, "patch");
    // Merges only c1 and c2 for patch id 123 and UPID u1, and the result is written as
    // patchDeploy.xml under out.
    File merged = PatchDeployProcessor.getInstance().mergePatchDeploys(definition, "123", remote,
      Set.of(new Reference("c1", "1.0"), new Reference("c2", "1.0")), handler, out, "u1");
    assertEquals(new File(out, "patchDeploy.xml"), merged);
    String text = Files.readString(merged.toPath());
    // Expected: both ids on the root, shutdown N, the rolling-session option kept despite c2's
    // NONE, notes n1 then n2 in order, and action a tagged with c2's name and version.
    assertTrue(text.contains("<patch-deploy upid=\"u1\" patch-id=\"123\">") && text.contains("<instance-shutdown>N<")
      && text.contains("<patch-uptime-option>FMW_ROLLING_SESSION<") && text.contains("<note>n1</note>\n        <note>n2</note>")
      && text.contains("<patch-config-action id=\"a\" component-name=\"c2\" component-version=\"1.0\" patch-uptime-option=\"FMW_ONLINE\"/>"), text);

    // c3 has no patch deploy of its own: the default one asks for shutdown and no uptime.
    serve(GDR + "patch.carb.P1", "c3", "1.0-2", "carb", carbPath("c3") + "compDef.xml", compDef("c3", ""));
    // The second merge takes c1 and c3, and the default deploy of c3 overrides c1's N and
    // rolling-session values in the merged file.
    text = Files.readString(PatchDeployProcessor.getInstance().mergePatchDeploys(definition, "123", remote,
      Set.of(new Reference("c1", "1.0"), new Reference("c3", "1.0")), handler, out, "u1").toPath());
    assertTrue(text.contains("<instance-shutdown>Y<") && text.contains("<patch-uptime-option>NONE<"), text);
  }

  @Test
  void choosesFiltersAndTargetsComponentArchives() throws Exception
  {
    // Identifier for a linux64-only target; c1 is served both in the generic carb group and in a
    // group suffixed with this identifier.
    String target = ComponentArchiveUtils.getTargetIdentifier(Set.of("linux64"), null);
    for (String group : new String[] {"carb", "carb." + target})
    {
      // A single content string makes each archive a plain text file, which is enough here because
      // only the choice of artifacts is checked.
      serve(GDR + group, "c1", "1.0-1", "carb", "x");
    }
    serve(GDR + "carb", "c4", "1.0-1", "carb", "x");
    // c1's info marks it generic with a linux64 target, while c4 has a carb but no info record.
    serve(GDR + "carb.info", "c1", "1.0-1", "xml", "<component-info xmlns='http://xmlns.oracle.com/cie/gdr/cpi' name='c1' version='1.0' generic='true'>"
      + "<file-map-targets><file-map-target><platform name='linux64'/></file-map-target></file-map-targets></component-info>");
    ComponentReference c1 = new ComponentReference("c1", "1.0"), c2 = new ComponentReference("c2", "1.0"), c4 = new ComponentReference("c4", "1.0");
    RepositoryProcessor processor = processor(null);

    // With no platforms set and the flag true, c1 yields its generic and its target carb, c4
    // yields none, and c2, which has nothing served, goes to the skipped list.
    assertEquals("[com.oracle.cie.gdr.carb:c1:1.0-1:carb, com.oracle.cie.gdr.carb." + target + ":c1:1.0-1:carb]",
      processor.getComponentArtifacts(List.of(c2, c1, c4), true).toString());
    assertEquals("[c2 1.0]", processor.getSkippedComponents().toString());
    // Once platform holders are set, c1 yields only its generic carb, and a missing c2 fails as
    // GdrException with the flag and as RepositoryCommonException without it.
    processor.setTargetPlatforms(PlatformInfoHelper.getInstance().getPlatformInfoHolders(2));
    assertEquals("[com.oracle.cie.gdr.carb:c1:1.0-1:carb]", processor.getComponentArtifacts(List.of(c1)).toString());
    assertThrows(GdrException.class, () -> processor.getComponentArtifacts(List.of(c2), true));
    assertThrows(RepositoryCommonException.class, () -> processor.getComponentArtifacts(List.of(c2)));
    // Filtering c2 out makes the same call return an empty set instead of throwing.
    processor.setFilteredComponents(List.of(new Reference("c2", "1.0")));
    assertTrue(processor.getComponentArtifacts(List.of(c2), true).isEmpty());
  }
}
