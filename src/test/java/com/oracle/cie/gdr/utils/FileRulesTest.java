/*
 * Tests the file permission helpers and the staging file filter. POSIX modes are set from octal
 * strings and read back through PosixFilePermissions. ACL grants are checked only where the file
 * system offers an ACL view. The filter tests wrap XML fragments in a file-map root and read the
 * named child elements as IncludeExclude selections, then chain a child filter onto a parent to
 * show how their rules combine.
 */
package com.oracle.cie.gdr.utils;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cpd.IncludeExclude;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileRulesTest
{
  @TempDir
  File _dir;

  private static String mode(File file) throws Exception
  {
    // Gives the nine-character form such as "rw-r-----". Reading POSIX attributes throws on file
    // systems without them.
    return PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath()));
  }

  @Test
  void setsPosixModes() throws Exception
  {
    File file = new File(_dir, "f");
    // "640" gives owner read and write, group read, others nothing: rw-r-----.
    assertTrue(POSIXPermissionUtil.createFile(file.getPath(), "640"));
    assertEquals("rw-r-----", mode(file));
    assertTrue(POSIXPermissionUtil.setPermissions(file.getPath(), "754"));
    assertEquals("rwxr-xr--", mode(file));
    // A four-digit mode and the digit 8 are both refused, and the mode stays at 754, as the check
    // after them shows.
    assertFalse(POSIXPermissionUtil.setPermissions(file.getPath(), "0644"));
    assertFalse(POSIXPermissionUtil.setPermissions(file.getPath(), "648"));
    assertEquals("rwxr-xr--", mode(file));
    assertFalse(POSIXPermissionUtil.createFile(new File(_dir, "g").getPath(), "6x0"));
    assertTrue(POSIXPermissionUtil.createDirectory(new File(_dir, "d").getPath(), "700"));
    assertEquals("rwx------", mode(new File(_dir, "d")));
    // Creating a folder that already exists returns false.
    assertFalse(POSIXPermissionUtil.createDirectory(new File(_dir, "d").getPath(), "700"));
  }

  @Test
  void grantsAclEntries() throws Exception
  {
    Path file = Files.createFile(new File(_dir, "f").toPath());
    AclFileAttributeView view = Files.getFileAttributeView(file, AclFileAttributeView.class);
    String user = System.getProperty("user.name");
    // setPermissions reports success exactly when an ACL view exists. That result is checked
    // before the assumption skips the rest on file systems without ACLs.
    assertEquals(view != null, ACLPermissionUtil.setPermissions(file, List.of(user)));
    assumeTrue(view != null, "the file system has no ACLs");
    AclEntry entry = view.getAcl().get(0);
    // Principal names may carry a prefix ending in a backslash. The regex strips it before the
    // comparison with user.name.
    assertEquals(user, entry.principal().getName().replaceAll(".*\\\\", ""));
    assertTrue(entry.permissions().contains(AclEntryPermission.WRITE_ACL));
  }

  private static List<IncludeExclude> selections(String element, String xml) throws Exception
  {
    // One fragment serves for both include and exclude lists, because selections keeps only the
    // elements of the given name.
    IDataHandler root = DataHandlerSpi.getDataHandlerProvider(null).create(null, "file-map", "<file-map>" + xml + "</file-map>", null);
    return DataHandlerHelper.getWrapperList(root, element, IncludeExclude.class);
  }

  private static File file(File dir, String path) throws Exception
  {
    File file = new File(dir, path);
    file.getParentFile().mkdirs();
    file.createNewFile();
    return file;
  }

  @Test
  void filtersStagedFiles() throws Exception
  {
    String xml = "<include wildcard='*.jar'/><include wildcard='*.dll'/><exclude name='bad.jar'/><exclude wildcard='*.dll' os-family='windows'/>";
    StagingFileFilter parent = new StagingFileFilter(null, selections("include", xml), selections("exclude", xml));
    // The child has no includes of its own and adds a regex exclude. The parent alone still
    // accepts old.jar, so that exclude acts only through the child.
    StagingFileFilter filter = new StagingFileFilter(parent, null, selections("exclude", "<exclude regex='old.*'/>"));
    assertTrue(filter.accept(file(_dir, "lib/a.jar")));
    // A folder is accepted even though it matches no include pattern.
    assertTrue(filter.accept(new File(_dir, "lib")));
    // Excluded by exact name, even though it matches the *.jar include.
    assertFalse(filter.accept(file(_dir, "lib/bad.jar")));
    assertFalse(filter.accept(file(_dir, "old.jar")));
    assertTrue(parent.accept(file(_dir, "old.jar")));
    // No include matches a .txt file, so it is refused.
    assertFalse(filter.accept(file(_dir, "readme.txt")));
    // The *.dll exclude is limited to the windows family, and it does not stop x.dll here;
    // getOsFamily gives "unix" for x.dll and null for a.jar.
    assertTrue(filter.accept(file(_dir, "x.dll")));
    assertEquals("unix", filter.getOsFamily(new File("x.dll")));
    assertNull(filter.getOsFamily(new File("a.jar")));
  }

  @Test
  void matchesPathsOnlyForPathSelections() throws Exception
  {
    String xml = "<include regex='.*/lib/.*' match-path='true'/><exclude name='bad.jar'/>";
    StagingFileFilter filter = new StagingFileFilter(null, selections("include", xml), selections("exclude", xml));
    assertTrue(filter.accept(file(_dir, "lib/a.jar")));
    assertFalse(filter.accept(file(_dir, "lib/bad.jar")));
    assertFalse(filter.accept(file(_dir, "bin/a.jar")));
  }
}
