/*
 * Packages the metadata of one patch component from a label tree. The component's file comes from
 * the home named by SRCHOME, and its repo-file artifact is downloaded from a repository server
 * started on a free local port. The output must hold a rewritten compDef, the copied patchDeploy,
 * a patch file p1.xml and a generated POM that lists the artifact.
 */
package com.oracle.cie.gdr.packaging;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.gdr.services.RepositoryService;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import repo.server.RepositoryServer;

class ComponentArchivePackagerTest
{
  @TempDir
  File _dir;

  private void write(String path, String text) throws Exception
  {
    File file = new File(_dir, path);
    file.getParentFile().mkdirs();
    Files.writeString(file.toPath(), text);
  }

  private String read(String path) throws Exception
  {
    return Files.readString(new File(_dir, path).toPath());
  }

  @Test
  void packagesComponentsForAPatch() throws Exception
  {
    // a label: component comp of patch p1, with a file of the source home and one from the repository
    write("label/nginstall/components/comp/1.0/compDef.xml", "<component-def xmlns='http://xmlns.oracle.com/cie/gdr/cpd' name='comp' version='1.0'>"
      + "<file-map symbol='ORACLE_HOME' patch='p1'><file source='%SRCHOME%/src/a.txt' dest='lib/a.txt'/>"
      + "<repo-file group='org.x' artifact='dep' version='2.0' type='jar' dest='lib/dep.jar'/></file-map></component-def>");
    write("label/nginstall/components/comp/1.0/patchDeploy.xml", "<patch-deploy/>");
    write("src/a.txt", "A");
    // The path follows group/artifact/version/artifact-version.jar for org.x:dep:2.0, the artifact
    // named in the compDef.
    write("repo/org/x/dep/2.0/dep-2.0.jar", "D");
    // Port 0 lets the system choose a free port, which is read back for the URL; the server is
    // stopped in finally even if packaging fails.
    HttpServer server = RepositoryServer.start(0, new File(_dir, "repo"), null, null);
    try
    {
      Map<String, String> variables = new HashMap<String, String>();
      variables.put("SRCHOME", _dir.getPath());
      variables.put(RepositoryService.REPOSITORY_URLS, "http://127.0.0.1:" + server.getAddress().getPort() + "/");
      // Keeps the download cache inside the test directory.
      variables.put(RepositoryService.LOCAL_CACHE_REPOSITORY, new File(_dir, "cache").getPath());
      new ComponentArchivePackager(new File(_dir, "label"), null, null, variables).saveShiphomeMetadata(new File(_dir, "out"));
    }
    finally
    {
      server.stop(0);
    }

    String comp = "out/Components/comp/1.0/";
    // The repo-file entry becomes a plain file entry named dep.jar that keeps its group and
    // artifact.
    assertTrue(read(comp + "compDef.xml").contains("<file dest=\"dep.jar\" group=\"org.x\" artifact=\"dep\""));
    assertEquals("<patch-deploy/>", read(comp + "patchDeploy.xml"));
    // The patch file for p1 must carry the patch identifier built from the prefix
    // com.oracle.cie.gdr.patch.carb.
    assertTrue(read("out/p1.xml").contains("com.oracle.cie.gdr.patch.carb.p1"));
    assertTrue(read(comp + "comp-1.0.pom").contains("<artifactId>dep</artifactId>"));
  }
}
