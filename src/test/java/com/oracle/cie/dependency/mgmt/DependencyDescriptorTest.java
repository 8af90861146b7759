/*
 * Tests how DependencyManagementFactory reads and writes dependency descriptors in Ivy and Maven
 * POM form: it builds modules, artifacts and dependencies, reads a file after detecting its type,
 * and supplies writers per file type. The tests also cover DependencyManagementHelper: file-type
 * detection, GAV parsing, repository paths and version qualifiers. They further cover
 * regular-expression filtering, merging modules and indexing a local repository. Each test writes
 * its inputs into a fresh temporary directory.
 */
package com.oracle.cie.dependency.mgmt;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.rest.RestFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyDescriptorTest {

    private static final DependencyManagementFactory F = DependencyManagementFactory.getInstance();

    @TempDir
    File dir;

    /**
     * Creates parent folders first, such as repo/org/a/lib/1.2 in the repository test.
     */
    private File write(String name, String text) throws Exception {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        return f;
    }

    /**
     * Builds a dependency from a colon-separated GAV and sets its scope, which may be null.
     */
    private Dependency dep(String gav, String scope) throws Exception {
        Dependency d = F.getDependency(DependencyManagementFactory.getArtifact(gav));
        d.setScope(scope);
        return d;
    }

    @Test
    void readsIvyFile() throws Exception {
        // Classifiers use the Ivy extra namespace. The org.c dependency lists two artifacts, and
        // each becomes a dependency of its own at rev 3.1. The zip artifact takes the src
        // classifier of its dependency element, while tools-doc has its own doc classifier and the
        // tgz ext.
        Module m = F.readDependenciesFile(write("ivy.xml", "<ivy-module version='2.0' xmlns:e='http://ant.apache.org/ivy/extra'>"
                + "<info organisation='org.a' module='app' revision='1.0-2'/><configurations><conf name='x'/></configurations>"
                + "<publications><artifact name='app' type='jar'/><artifact type='pom' ext='xml'/></publications>"
                + "<dependencies><dependency org='org.b' name='lib' rev='2.0' conf='x'/>"
                + "<dependency org='org.c' name='tools' rev='3.1' e:classifier='src'><artifact name='tools' type='zip'/>"
                + "<artifact name='tools-doc' ext='tgz' e:classifier='doc'/></dependency></dependencies></ivy-module>"));
        // Any " (xml)" suffix in the module's text form is removed before comparing.
        assertEquals("org.a:app:1.0-2:xml", m.toString().replace(" (xml)", ""));
        // Qualifiers are the dash-separated parts of the version counted from 0, so in "1.0-2"
        // index 1 is "2".
        assertEquals("2", m.getArtifact().getQualifier(1));
        // The unnamed publication takes the module name, and its ext xml wins over its type pom.
        assertEquals(Arrays.asList(F.getArtifact("org.a", "app", "1.0-2", "jar"), F.getArtifact("org.a", "app", "1.0-2", "xml")), m.getArtifacts());
        assertEquals(Arrays.asList(DependencyManagementFactory.getArtifact("org.b:lib:2.0:jar"),
                DependencyManagementFactory.getArtifact("org.c:tools:3.1:zip:src"),
                DependencyManagementFactory.getArtifact("org.c:tools-doc:3.1:tgz:doc")), m.getDependencies());
    }

    @Test
    void readsPomFile() throws Exception {
        // The plugin version inside build must not be taken as the project's version or as a
        // dependency.
        Module m = F.readDependenciesFile(write("deps.xml", "<project xmlns='http://maven.apache.org/POM/4.0.0'><modelVersion>4.0.0</modelVersion>"
                + "<groupId>org.a</groupId><artifactId>app</artifactId><version>1.0</version><packaging>war</packaging>"
                + "<build><plugins><plugin><version>9</version></plugin></plugins></build><dependencies>"
                + "<dependency><groupId>org.b</groupId><artifactId>lib</artifactId><version>2.0</version><scope>test</scope></dependency>"
                + "<dependency><groupId>org.c</groupId><artifactId>cfg</artifactId><version>3</version><type>xml</type><classifier>dev</classifier></dependency>"
                + "</dependencies></project>"));
        assertEquals(F.getArtifact("org.a", "app", "1.0", "war"), m.getArtifact());
        // A missing type becomes jar and a missing scope stays null; scopes are also asserted one
        // by one below.
        assertEquals(Arrays.asList(dep("org.b:lib:2.0:jar", "test"), dep("org.c:cfg:3:xml:dev", null)), m.getDependencies());
        assertEquals("test", m.getDependencies().get(0).getScope());
        assertNull(m.getDependencies().get(1).getScope());
        // A file without the Maven namespace and without packaging still reads as a POM, with jar
        // as the artifact type.
        m = F.readDependenciesFile(write("plain.pom", "<project><modelVersion>4.0.0</modelVersion><groupId>org.plain</groupId>"
                + "<artifactId>plain</artifactId><version>1.0</version><dependencies><dependency><groupId>org.x</groupId>"
                + "<artifactId>y</artifactId><version>2</version></dependency></dependencies></project>"));
        assertEquals(F.getArtifact("org.plain", "plain", "1.0", "jar"), m.getArtifact());
        assertEquals(Arrays.asList(dep("org.x:y:2:jar", null)), m.getDependencies());
    }

    @Test
    void writtenFilesReadBackEqual() throws Exception {
        Module ivy = F.getModule("org.a", "app", "1.0", "xml", "3");
        ivy.setArtifacts(Arrays.asList(F.getArtifact("org.a", "app", "1.0-3", "jar")));
        Dependency zip = F.getDependency("org.c", "kit", "2.1", "zip");
        zip.setClassifier("linux");
        ivy.setDependencies(Arrays.asList(F.getDependency("org.b", "lib", "1.2"), zip));
        File ivyFile = new File(dir, "module.ivy");
        // The file is written by the handler obtained without a type, and reading it back through
        // detection must give an equal module, classifier included.
        F.getDependencyFileHandler().writeDependenciesFile(ivy, ivyFile);
        assertEquals(ivy, F.readDependenciesFile(ivyFile));

        Module pom = F.getModule("org.a", "app", "1.0-3", "pom");
        Dependency managed = F.getDependency("org.d", "bom", "4", "pom");
        managed.setDependencyManagement(true);
        pom.setDependencies(Arrays.asList(dep("org.b:lib:1.2:jar", "runtime"), zip, managed));
        File pomFile = new File(dir, "app.pom");
        // Scope and the dependency-management flag are asserted one by one after the equals check.
        F.getDependencyFileHandler(DependencyFileType.pom).writeDependenciesFile(pom, pomFile);
        Module read = F.readDependenciesFile(pomFile);
        assertEquals(pom, read);
        assertEquals("runtime", read.getDependencies().get(0).getScope());
        assertTrue(read.getDependencies().get(2).isDependencyManagement());
    }

    @Test
    void detectsFileType() throws Exception {
        // Detection looks past the XML declaration to the root element: ivy-module gives ivy,
        // project gives pom, and any other root gives null, which makes reading that file throw.
        assertEquals(DependencyFileType.ivy, DependencyManagementHelper.detectDependencyFileType(write("a.xml", "<?xml version='1.0'?>\n<ivy-module version='2.0'>")));
        assertEquals(DependencyFileType.pom, DependencyManagementHelper.detectDependencyFileType(write("b.xml", "<project>")));
        File other = write("c.xml", "<other/>");
        assertNull(DependencyManagementHelper.detectDependencyFileType(other));
        assertThrows(DependencyManagementException.class, () -> F.readDependenciesFile(other));
    }

    @Test
    void parsesGavs() throws Exception {
        // Surrounding spaces are trimmed, and the path is group folders, artifact, version, then
        // artifact-version-classifier.extension.
        Artifact a = DependencyManagementFactory.getArtifact(" org.a:lib:1.2-3-4:zip:src ");
        assertEquals("org/a/lib/1.2-3-4/lib-1.2-3-4-src.zip", a.getRepoPath());
        // With an empty version, the version folder and suffix are left out and the type defaults
        // to jar.
        assertEquals("org/a/lib/lib.jar", F.getArtifact("org.a", "lib", "").getRepoPath());
        // The base version is the part before the first dash, and the index just past the last
        // qualifier gives null.
        assertEquals("1.2", a.getBaseVersion());
        assertEquals("4", a.getQualifier(2));
        assertNull(a.getQualifier(3));
        // parse splits on commas. One entry without a version makes the whole call throw, and null
        // gives an empty array.
        Artifact[] all = DependencyManagementFactory.parse("org.a:lib:1.2,org.b:app:2:war");
        assertEquals(Arrays.asList(F.getArtifact("org.a", "lib", "1.2", "jar"), F.getArtifact("org.b", "app", "2", "war")), Arrays.asList(all));
        assertThrows(DependencyManagementException.class, () -> DependencyManagementFactory.parse("org.a:lib:1.2,org.b:app"));
        assertEquals(0, DependencyManagementFactory.parse(null).length);
    }

    @Test
    void filtersAndMerges() throws Exception {
        Module m1 = F.getModule("g", "m1", "1");
        m1.setDependencies(Arrays.asList(dep("org.a:lib:1.2-3:jar", null), dep("org.a:app:1.2-4:war", null), dep("org.b:lib:2.0:jar", null)));
        Module m2 = F.getModule("g", "m2", "1");
        m2.setDependencies(Arrays.asList(dep("org.b:lib:2.0:jar", null), dep("org.c:tool:5:jar", null)));

        assertEquals(2, DependencyManagementHelper.getGroupFilteredDependencies(m1, "org.a").size());
        // Only the war has base version 1.2 with qualifier 4, so it alone passes the group,
        // version and qualifier filters.
        assertEquals(Arrays.asList(m1.getDependencies().get(1)),
                DependencyManagementHelper.getFilteredDependencies(m1, "org.a", null, "1.2", null, null, new String[] {"4"}));
        // Filtering on artifact id lib and type jar keeps org.a:lib and org.b:lib.
        assertEquals(Arrays.asList(m1.getDependencies().get(0), m1.getDependencies().get(2)),
                DependencyManagementHelper.getFilteredArtifacts(m1.getDependencies(), null, "lib", null, "jar"));
        // Each pattern is paired with a boolean. Here the group pattern org\\..*, the artifact
        // pattern l.b and the qualifier pattern \\d all match org.a:lib:1.2-3.
        assertTrue(DependencyManagementHelper.artifactMatches(m1.getDependencies().get(0), "org\\..*", true, "l.b", true,
                null, false, null, false, null, false, new String[] {"\\d"}, true));

        // Converting with true marks each dependency as managed and gives it the provided scope.
        List<Dependency> converted = DependencyManagementHelper.convertToDependencies(
                Arrays.asList(F.getArtifact("org.a", "lib", "1.2")), true, "provided");
        assertTrue(converted.get(0).isDependencyManagement());
        assertEquals("provided", converted.get(0).getScope());

        // m1's three dependencies and m2's two share org.b:lib:2.0, which leaves four, with m2's
        // org.c:tool last.
        Module merged = DependencyManagementHelper.mergeModules(Arrays.asList(m1, m2), "g", "all", "2", "pom");
        assertEquals(4, merged.getDependencies().size());
        assertEquals("org.c:tool:5:jar", merged.getDependencies().get(3).toString());
    }

    @Test
    void indexesCacheRepository() throws Exception {
        File repo = new File(dir, "repo");
        // Checksums, .lastUpdated and .tmp files, and notes.txt are not indexed. The sources jar
        // becomes a classified artifact, and b/app/3-1 gives group b.
        for (String path : new String[] {"org/a/lib/1.2/lib-1.2.jar", "org/a/lib/1.2/lib-1.2.jar.sha1", "org/a/lib/1.2/lib-1.2-sources.jar",
                "org/a/lib/1.2/lib-1.2.pom.md5", "org/a/lib/1.2/lib-1.2.jar.lastUpdated", "org/a/lib/1.2/lib-1.2.zip.tmp",
                "org/a/lib/1.2/notes.txt", "b/app/3-1/app-3-1.war"}) {
            write("repo/" + path, "x");
        }
        Artifact sources = F.getArtifact("org.a", "lib", "1.2");
        sources.setClassifier("sources");
        Set<Artifact> expected = new HashSet<>(Arrays.asList(F.getArtifact("org.a", "lib", "1.2"), sources, F.getArtifact("b", "app", "3-1", "war")));
        assertEquals(expected, DependencyManagementHelper.getArtifacts(RestFactory.getRepository(null, repo.getAbsolutePath(), null, null)));
        // An HTTP repository on port 1 of the loopback address cannot be read, and the failure
        // surfaces as DependencyManagementException.
        assertThrows(DependencyManagementException.class,
                () -> DependencyManagementHelper.getArtifacts(RestFactory.getRepository("r", "http://127.0.0.1:1/repo", null, null)));
    }
}
