/*
 * Runs InventoryDump and InstallationSizeAnalyzer on the fixture home under the shared tools data
 * and compares their output with fixed text. run captures everything printed to standard output
 * and error into one buffer and returns it as a string. The inventory is checked in report, CSV
 * and XML form, and an invalid format name is checked in a child JVM because it ends the process.
 */
package com.oracle.cie.gdr.tools;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * InventoryDump and InstallationSizeAnalyzer on the shared home, installed from a distribution D whose
 * feature set core (component c1: two files, a merged-jar library, a patch; a feature library) is
 * installed and ext is not; two stray files.
 */
class HomeToolsTest
{
  private static final File HOME = new File(MetaDataToolsTest.DATA, "home");

  @TempDir
  File dir;

  private static String run(Runnable program)
  {
    // Saves both streams; the finally block puts them back even when the program throws, so later
    // tests print normally.
    PrintStream out = System.out;
    PrintStream err = System.err;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Autoflush sends each print to the buffer at once, and output and errors share the buffer, so
    // text keeps its write order.
    try (PrintStream capture = new PrintStream(bytes, true))
    {
      System.setOut(capture);
      System.setErr(capture);
      program.run();
    }
    finally
    {
      System.setOut(out);
      System.setErr(err);
    }
    return bytes.toString();
  }

  @Test
  void inventoryDumpWritesReportCsvAndXml() throws Exception
  {
    String h = HOME.getAbsolutePath();
    // Report format indents each level two spaces further, from home through distribution, feature
    // set and component to patch, and only core is listed.
    assertEquals("Oracle Home: " + h + "\n   Distribution: D 1.0\n     FeatureSet: core 1.0\n       Component: c1 1.0\n         Patch: ID: 31 UID: 31.7\n",
      run(() -> InventoryDump.main(new String[] { "-oracle_home", h })));

    File csv = new File(dir, "inv.csv");
    run(() -> InventoryDump.main(new String[] { "-oracle_home", h, "-output_file", csv.getPath(), "-extended" }));
    // -extended adds the feature set's type t and sub-type s to its CSV row.
    assertEquals("Oracle Home," + h + "\nDistribution,D,1.0\nFeatureSet,core,1.0,t,s\nComponent,c1,1.0\nPatch,ID: 31,UID: 31.7\n", Files.readString(csv.toPath()));

    // The output path has no extension, and the tool writes inv.xml, as the read on the next line
    // expects.
    run(() -> InventoryDump.main(new String[] { "-oracle_home", h, "-output_file", new File(dir, "inv").getPath(), "-output_format", "xml" }));
    String xml = Files.readString(new File(dir, "inv.xml").toPath());
    assertTrue(xml.contains("<feature-set name=\"core\" version=\"1.0\" type=\"t\" sub-type=\"s\">") && xml.contains("<patch id=\"31\" unique-id=\"31.7\"/>"), xml);

    // Format names are case-sensitive: XML is rejected, and the process exits with 1, which
    // requires a child JVM.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                                   InventoryDump.class.getName(), "-oracle_home", h, "-output_format", "XML").redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    assertEquals(1, p.waitFor(), out);
    assertTrue(out.contains("The -output_format must be one of xml, csv and report."), out);
  }

  @Test
  void sizeAnalyzerAccountsComponentAndLibraryFiles() throws Exception
  {
    // analyse throws a checked exception, which the Runnable rethrows wrapped in RuntimeException.
    String out = run(() -> {
      try
      {
        new InstallationSizeAnalyzer(HOME).analyse();
      }
      catch (InstallationSizeAnalyzer.InstallationSizeAnalyserException e)
      {
        throw new RuntimeException(e);
      }
    });
    // The two stray files are printed, while files owned by the component or its libraries must
    // not appear anywhere in the output.
    assertTrue(out.contains("Calculated Size: 278B\n"), out);
    assertTrue(out.contains("File: " + new File(HOME, "stray.txt") + "\n") && out.contains("File: " + new File(HOME, "lib/old.jar") + "\n"), out);
    for (String owned : new String[] { "lib/a.txt", "lib/b.jar", "modules/c1lib_1.0.0.jar", "modules/corelib_1.0.0.jar" })
    {
      assertFalse(out.contains(new File(HOME, owned).getPath()), owned + " in " + out);
    }
  }
}
