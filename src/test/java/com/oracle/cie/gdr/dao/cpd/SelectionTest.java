/*
 * Checks how a permission element selects paths: by wildcard, regex, path matcher or name, or by
 * refid, and what counts as empty or equal. Permissions are parsed from an XML fragment placed
 * inside a file-perms root.
 */
package com.oracle.cie.gdr.dao.cpd;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

import org.junit.jupiter.api.Test;

class SelectionTest
{
  private static List<Permission> perms(String xml) throws Exception
  {
    IDataHandler root = DataHandlerSpi.getDataHandlerProvider(null).create(null, "file-perms", "<file-perms>" + xml + "</file-perms>", null);
    return DataHandlerHelper.getWrapperList(root, "permission", Permission.class);
  }

  @Test
  void patternsMatchInOrderOfPrecedence() throws Exception
  {
    // When a wildcard and a regex are both set, the wildcard wins: + is literal, ? matches one
    // char, and regex x is ignored. With a name set, other.sh fails despite the * wildcard. A
    // mode-only permission matches any path except null.
    List<Permission> p = perms("<permission wildcard='a+b?.*' regex='x'/><permission regex='lib/.*\\.jar'/>"
      + "<permission pathmatcher='bin/**/*.sh'/><permission name='env.sh' wildcard='*'/><permission mode='640'/>");
    assertTrue(p.get(0).matches("a+b1.jar"));
    assertFalse(p.get(0).matches("aab1.jar"));
    assertFalse(p.get(0).matches("x"));
    assertTrue(p.get(1).matches("lib/a.jar"));
    assertFalse(p.get(1).matches("lib/a.jarx"));
    assertTrue(p.get(2).matches("bin/x/y/run.sh"));
    assertFalse(p.get(2).matches("lib/run.sh"));
    assertFalse(p.get(3).matches("other.sh"));
    assertTrue(p.get(4).matches("anything"));
    assertFalse(p.get(4).matches(null));
  }

  @Test
  void refIdSelectsByIdAndFlagsDefault() throws Exception
  {
    // A refid match selects whatever the path is, while a matching name without the refid does
    // not.
    List<Permission> p = perms("<permission refid='r1' name='a'/><permission match-files='false'/><permission/>");
    assertTrue(p.get(0).matches("b", "r1"));
    assertFalse(p.get(0).matches("a", null));
    // match-files defaults to true, and a permission with no patterns is empty.
    assertTrue(p.get(2).isMatchFiles() && p.get(2).isEmpty());
    assertFalse(p.get(1).isMatchFiles());
    assertFalse(p.get(0).isEmpty());
    assertNotEquals(p.get(0), p.get(2));
    // Permissions without patterns compare equal even when only one sets match-files false.
    assertEquals(p.get(1), p.get(2));
  }
}
