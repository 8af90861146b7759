/*
 * Checks the REST artifact handler against a RepositoryServer started before each test on a free
 * port, serving the files under dir/served with user and secret as credentials. Each test points
 * the handler config's default cache at dir/cache, so retrieved artifacts land there under their
 * group, artifact and version path. serve() writes a one-entry zip whose contents are the served
 * path's own bytes, giving each artifact distinct content and letting readsArchiveEntry predict
 * what an entry holds. The server is stopped after each test so no port or file state carries
 * over.
 */
package com.oracle.cie.rest;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.repository.common.NextGenHelper;
import com.oracle.cie.repository.common.NextGenHelperFactory;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import repo.server.RepositoryServer;

class RestHandlerTest {

    @TempDir
    File dir;
    File served;
    File cache;
    HttpServer server;
    List<Repository> remote;
    RestHandler handler = RestFactory.getRestHandler();

    @BeforeEach
    void start() throws IOException {
        served = new File(dir, "served");
        cache = new File(dir, "cache");
        server = RepositoryServer.start(0, served, "user", "secret");
        // The URL's last path segment becomes the repository name libs and its scheme, host and
        // port the base URL, as describesRepositories checks; served files therefore sit under
        // served/repo/libs/.
        remote = Arrays.asList(RestFactory.getRepository(null, "http://127.0.0.1:" + server.getAddress().getPort() + "/repo/libs/", "user", "secret"));
        // A global setting, reset by each test to its own temporary cache.
        RestFactory.getRestHandlerConfig().setDefaultCacheRepository(cache);
    }

    @AfterEach
    void stop() {
        server.stop(0);
    }

    private File serve(String path, String entry) throws IOException {
        File f = new File(served, path);
        f.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(path.getBytes());
        }
        return f;
    }

    private static Artifact gav(String gav) throws Exception {
        return DependencyManagementFactory.getArtifact(gav);
    }

    @Test
    void describesRepositories() {
        Repository r = remote.get(0);
        assertFalse(r.getType().isCache());
        assertEquals("libs", r.getName());
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), r.getBaseURL());
        // A plain path, a file: URI and a relative path each give a cache-type repository whose
        // cache location is that folder.
        assertEquals(cache, RestFactory.getRepository(null, cache.getPath(), null, null).getCacheLocation());
        Repository fileUrl = RestFactory.getRepository("c", cache.toURI().toString(), null, null);
        assertTrue(fileUrl.getType().isCache());
        assertEquals(cache, fileUrl.getCacheLocation());
        Repository relative = RestFactory.getRepository(null, "target/cache", null, null);
        assertTrue(relative.getType().isCache());
        assertEquals(new File("target/cache"), relative.getCacheLocation());
    }

    @Test
    void retrievesVerifiesAndCaches() throws Exception {
        File jar = serve("repo/libs/org/a/lib/1.0/lib-1.0.jar", "a.txt");
        serve("repo/libs/org/a/lib/1.0/lib-1.0.pom", "p");
        // Three-part coordinates default to a jar: org.a:lib:1.0 maps to org/a/lib/1.0/lib-1.0.jar
        // under the cache, with a .sha1 file written beside it.
        File cached = handler.retrieveArtifact(gav("org.a:lib:1.0"), remote, true);
        assertEquals(new File(cache, "org/a/lib/1.0/lib-1.0.jar"), cached);
        assertArrayEquals(Files.readAllBytes(jar.toPath()), Files.readAllBytes(cached.toPath()));
        assertTrue(new File(cached.getPath() + ".sha1").isFile());
        // A fourth part picks the type, here the pom served next to the jar.
        assertTrue(handler.retrieveArtifact(gav("org.a:lib:1.0:pom"), remote, true).isFile());

        // With the served jar gone, the same call must still return the cached file, so the cache
        // is consulted before the server.
        jar.delete();
        assertEquals(cached, handler.retrieveArtifact(gav("org.a:lib:1.0"), remote, true));

        // No 2.0 folder on the server gives MISSING_RESOURCE.
        RestException missing = assertThrows(RestException.class, () -> handler.retrieveArtifact(gav("org.a:lib:2.0"), remote, true));
        assertEquals(RestException.ErrorType.MISSING_RESOURCE, missing.getErrorType());

        File bad = serve("repo/libs/org/a/bad/1.0/bad-1.0.jar", "a.txt");
        // A .sha1 sidecar that the jar's bytes do not match; the jar must be refused with
        // CHECKSUM_MISMATCH and nothing left in the cache.
        Files.writeString(new File(bad.getPath() + ".sha1").toPath(), "0123456789abcdef0123456789abcdef01234567");
        RestException refused = assertThrows(RestException.class, () -> handler.retrieveArtifact(gav("org.a:bad:1.0"), remote, true));
        assertEquals(RestException.ErrorType.CHECKSUM_MISMATCH, refused.getErrorType());
        assertFalse(new File(cache, "org/a/bad/1.0/bad-1.0.jar").exists());

        Repository intruder = RestFactory.getRepository(null, remote.get(0).getURL().toString(), "user", "guess");
        // The pom already sits in the default cache, so an empty other cache is passed to force a
        // request to the server, where the wrong password must end in IOException.
        Repository otherCache = RestFactory.getRepository(null, new File(dir, "other").getPath(), null, null);
        assertThrows(IOException.class, () -> handler.retrieveArtifact(gav("org.a:lib:1.0:pom"), Arrays.asList(intruder), otherCache, true));
    }

    @Test
    void retrievesSeveralConcurrently() throws Exception {
        List<Artifact> artifacts = Arrays.asList(gav("g:a:1"), gav("g:b:1"), gav("g:c:1:zip"), gav("g:d:1"));
        for (Artifact a : artifacts) {
            serve("repo/libs/" + a.getRepoPath(), "e");
        }
        // Four artifacts with the final argument 2; g:c:1:zip adds a non-jar type to the mix.
        Map<Artifact, File> files = handler.retrieveArtifacts(artifacts, remote, true, 2);
        // The returned map keeps the request order, whatever order the downloads finish in.
        assertEquals(artifacts, Arrays.asList(files.keySet().toArray()));
        for (Artifact a : artifacts) {
            assertEquals(a.getLocalLocation(cache), files.get(a));
            assertTrue(files.get(a).isFile());
        }
    }

    @Test
    void readsArchiveEntry() throws Exception {
        serve("repo/libs/g/carb/1-2/carb-1-2.carb", "carb/compDef.xml");
        // The entry holds the served path's bytes, so the expected text is the path itself; an
        // absent entry gives MISSING_RESOURCE.
        assertEquals("repo/libs/g/carb/1-2/carb-1-2.carb", new String(handler.getArchiveEntryContents(gav("g:carb:1-2:carb"), "carb/compDef.xml", remote)));
        RestException missing = assertThrows(RestException.class, () -> handler.getArchiveEntryContents(gav("g:carb:1-2:carb"), "other.xml", remote));
        assertEquals(RestException.ErrorType.MISSING_RESOURCE, missing.getErrorType());
    }

    @Test
    void findsLatestVersion() throws Exception {
        for (String v : new String[] {"1.2-1", "1.2-9", "1.2-10", "1.2", "1.3-20", "1.20-1"}) {
            serve("repo/libs/org/a/lib/" + v + "/lib-" + v + ".jar", "e");
        }
        // Versions compare by number, not text: 1.2-10 outranks 1.2-9 and 1.2, and 1.3-20 falls
        // outside 1.2-*.
        assertEquals("1.2-10", handler.latestVersionSearch("org.a", "lib", "1.2-*", remote).getVersion());
        // A bare version folder in the cache is enough for the cache repository to offer 1.2-11,
        // which then beats the server's 1.2-10.
        new File(cache, "org/a/lib/1.2-11").mkdirs();
        Repository local = RestFactory.getRepository(null, cache.getPath(), null, null);
        assertEquals("1.2-11", handler.latestVersionSearch("org.a", "lib", "1.2-*", Arrays.asList(remote.get(0), local)).getVersion());
        // With no pattern every version counts, and 1.20-1 beats 1.3-20 because 20 is compared as
        // a number above 3.
        assertEquals("1.20-1", handler.latestVersionSearch("org.a", "lib", null, remote).getVersion());
        // An unknown module gives null rather than an exception.
        assertNull(handler.latestVersionSearch("org.a", "none", "1.2-*", remote));
    }

    @Test
    void resolvesVersions() throws Exception {
        for (String v : new String[] {"1.0-1", "1.0-2", "2.0"}) {
            serve("repo/libs/com/oracle/cie/gdr/featureset/fs/" + v + "/fs-" + v + ".xml", "e");
        }
        // Only 1.0-2 gets a file under the dependencies folder.
        serve("repo/libs/com/oracle/cie/gdr/featureset/dependencies/fs/1.0-2/fs-1.0-2.xml", "e");
        File pins = new File(served, "repo/libs/com/x/pins/1/pins-1.xml");
        pins.getParentFile().mkdirs();
        // Written as plain XML instead of through serve(), since it is parsed as a dependency
        // file; it pins fs to 1.0-1.
        Files.writeString(pins.toPath(), "<ivy-module version='2.0'><info organisation='com.x' module='pins' revision='1'/><dependencies>"
                + "<dependency org='com.oracle.cie.gdr.featureset' name='fs' rev='1.0-1'/></dependencies></ivy-module>");
        NextGenHelper helper = NextGenHelperFactory.getNextGenHelper(handler);
        Repository[] repos = remote.toArray(new Repository[0]);
        RepositoryVersionResolver resolver = new RepositoryVersionResolver(helper, repos, null, false);

        // Without pins and with false as the last constructor argument, 1.0 resolves to the
        // highest 1.0 build, 1.0-2; a full version resolves only when served, so 1.0-3 throws.
        assertEquals("1.0-2", resolver.getFeatureSetVersion("fs", "1.0").getVersion());
        assertEquals("2.0", resolver.getFeatureSetVersion("fs", "2.0").getVersion());
        assertEquals("1.0-1", resolver.getFeatureSetVersion("fs", "1.0-1").getVersion());
        assertThrows(RepositoryCommonException.class, () -> resolver.getFeatureSetVersion("fs", "1.0-3"));
        // 1.0-1 has no dependencies file, so the two-argument lookup throws, while the call with
        // true, false returns 1.0-2, the build that has one.
        assertThrows(RepositoryCommonException.class, () -> resolver.getFeatureSetDependencyVersion("fs", "1.0-1"));
        assertEquals("1.0-2", resolver.getFeatureSetDependencyVersion("fs", "1.0-1", true, false).getVersion());

        resolver.addDependencyModule(DependencyManagementFactory.getInstance().readDependenciesFile(pins));
        // Once the pins module is added, 1.0 resolves to the pinned 1.0-1.
        assertEquals("1.0-1", resolver.getFeatureSetVersion("fs", "1.0").getVersion());
        RepositoryVersionResolver latest = new RepositoryVersionResolver(helper, repos, null, true);
        latest.addDependencyModule(DependencyManagementFactory.getInstance().readDependenciesFile(pins));
        // With true as the last constructor argument the same pins no longer win and 1.0-2 comes
        // back.
        assertEquals("1.0-2", latest.getFeatureSetVersion("fs", "1.0").getVersion());
        RepositoryVersionResolver overridden = new RepositoryVersionResolver(helper, repos,
                helper.getOverrideDependencyModules("com.x:pins:1:xml", null, remote), true);
        // Pins passed as override modules, fetched by the coordinates com.x:pins:1:xml, still hold
        // when that argument is true.
        assertEquals("1.0-1", overridden.getFeatureSetVersion("fs", "1.0").getVersion());
    }
}
