/*
 * Tests the XML diff engine on small component-def documents. XmlDiff.diffAspects builds a tree of
 * CREATE, DELETE, MODIFY and NONE actions between two documents. XmlDiffTree saves, loads and
 * merges such trees, and XmlDiffApplicator applies a tree to a document or fixes it up for a
 * release that differs from the diff's base. XmlDiffTreeFilter rules exclude whole elements or
 * single attributes. Results are compared by the saved text of the documents.
 */
package com.oracle.cie.common.xmldiff;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.xml.difftreefilter.ObjectFactory;
import com.oracle.cie.common.xml.difftreefilter.XmlDiffRuleType;

import java.io.File;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;

class XmlDiffTest
{
  private static final String NS = "http://xmlns.oracle.com/cie/gdr/cpd";

  @TempDir
  File dir;

  /**
   * The size argument is spliced raw into a single-quoted attribute, so a value such as "100'
   * location='lib/one.jar" gives the library a second attribute, location.
   */
  private static IDataHandler doc(String version, String description, String files, String size) throws Exception
  {
    return DataHandlerSpi.getDataHandlerProvider(null).create(NS, "component-def",
      "<component-def xmlns='" + NS + "' name='core' version='" + version + "'><description>" + description + "</description>"
      + "<file-map>" + files + "</file-map><libraries><library name='x' type='jar' size='" + size + "'/></libraries></component-def>", null);
  }

  private static String text(IDataHandler doc) throws Exception
  {
    StringBuffer buffer = new StringBuffer();
    doc.save(buffer);
    return buffer.toString();
  }

  /**
   * Walks the tree depth first and gathers every action it meets.
   */
  private static void collect(XmlDiffTree tree, Set<XmlDiffAction> actions)
  {
    actions.add(tree.getAction());
    tree._children.forEach(child -> collect(child, actions));
  }

  /**
   * The diffs below mostly swap entry B for directory C in the file-map.
   */
  private static final String A = "<file source='a.jar' dest='lib/a.jar'/>", B = "<file source='b.jar' dest='lib/b.jar'/>",
    C = "<directory source='c' dest='lib/c' recurse='true'/>";

  @Test
  void diffsSavesLoadsAndApplies() throws Exception
  {
    IDataHandler base = doc("1.0", "old", A + B, "10");
    IDataHandler patched = doc("1.1", "nouveau é", A + C, "10");
    // From base to patched, b.jar is deleted, c is created, and the version and description
    // change, which yields the three actions checked below.
    XmlDiffTree tree = XmlDiff.diffAspects(base, patched);
    assertTrue(tree.hasChange());
    Set<XmlDiffAction> actions = EnumSet.noneOf(XmlDiffAction.class);
    collect(tree, actions);
    assertTrue(actions.containsAll(EnumSet.of(XmlDiffAction.CREATE, XmlDiffAction.DELETE, XmlDiffAction.MODIFY)), actions.toString());
    // A copy of the same document diffs to no change.
    assertFalse(XmlDiff.diffAspects(base, base.copy()).hasChange());

    // The out directory does not exist yet, so the save has to create it.
    File xdiff = new File(dir, "out/core_1.1.xdiff");
    tree.save(xdiff);
    XmlDiffTree loaded = XmlDiffTree.load(xdiff, null);
    XmlDiffApplicator.applyDiff(base, loaded);
    // Applying the reloaded tree turns base into patched, including the non-ASCII é, which must
    // survive the save and load.
    assertEquals(text(patched), text(base));
  }

  @Test
  void filtersAndFixesUpDiffs() throws Exception
  {
    IDataHandler base = doc("1.0", "d", A + B, "10");
    // This diff deletes b.jar, creates c, raises the version and changes the library size from 10
    // to 20.
    XmlDiffTree tree = XmlDiff.diffAspects(base, doc("1.1", "d", A + C, "20"));

    // The filter drops the whole file-map, plus only the size attribute of library, given as a
    // library element with an empty size.
    XmlDiffTreeFilter filter = new XmlDiffTreeFilter();
    filter.addExclude(new XmlDiffRule("file-map"));
    XmlDiffRuleType sizeRule = new ObjectFactory().createXmlDiffRuleType();
    Element library = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument().createElement("library");
    library.setAttribute("size", "");
    sizeRule.setAny(library);
    filter.addAttributeExclude(new XmlDiffRule(sizeRule));
    IDataHandler target = base.copy();
    XmlDiffApplicator.applyDiff(target, tree, filter);
    // With the filter, only the version change applies: the file-map keeps a and b, and the size
    // stays 10.
    assertEquals(text(doc("1.1", "d", A + B, "10")), text(target));

    // A release that already lacks b.jar and has another version: the fix-up drops what is done.
    IDataHandler release = doc("1.0.1", "d", A, "10");
    // The release is at 1.0.1 and already lacks b.jar. After the fix-up, the same tree applies
    // cleanly and gives the full 1.1 document with c and size 20.
    XmlDiffApplicator.fixupDiff(release, tree, null);
    XmlDiffApplicator.applyDiff(release, tree);
    assertEquals(text(doc("1.1", "d", A + C, "20")), text(release));
    // Without a fix-up, deleting b.jar from a document whose file-map holds only c fails.
    assertThrows(XmlDiffException.class, () -> XmlDiffApplicator.applyDiff(doc("1.0", "d", C, "10"), XmlDiff.diffAspects(base, doc("1.0", "d", A, "10"))));

    // The excluded size does not decide which library a move of its location is for; the fix-up takes the release's size.
    XmlDiffTree move = XmlDiff.diffAspects(doc("1.0", "d", A, "100' location='lib/one.jar"), doc("1.0", "d", A, "100' location='lib/new-one.jar"));
    // The target's library has size 250, not 100. Applying with the filter and fixing up a copy
    // must move the location in the same way.
    IDataHandler moved = doc("1.0", "d", A, "250' location='lib/one.jar"), fixed = moved.copy();
    XmlDiffApplicator.applyDiff(moved, move, filter);
    XmlDiffApplicator.fixupDiff(fixed, move, filter);
    assertTrue(move.hasChange());
    XmlDiffApplicator.applyDiff(fixed, move);
    assertEquals(text(doc("1.0", "d", A, "250' location='lib/new-one.jar")), text(moved));
    assertEquals(text(moved), text(fixed));
  }

  @Test
  void pairsLongAndFilteredElements() throws Exception
  {
    // The closest long transition is the modification partner, not a much longer one.
    String a = "a".repeat(1000), x = "<file source='x'><note>" + a + "</note></file>";
    IDataHandler base = doc("1.0", "d", x, "10");
    // x's note gains one character, while the created z has a note three times as long, so x must
    // pair with its edited self rather than with z.
    IDataHandler patched = doc("1.0", "d", x.replace("</note>", "b</note>") + "<file source='z'><note>" + a + a + a + "</note></file>", "10");
    // The root's first child is the file-map. Each file node is checked by the new value of its
    // first attribute: z for CREATE, x otherwise.
    for (XmlDiffTree file : XmlDiff.diffAspects(base, patched)._children.get(0)._children)
    {
      assertEquals(file.getAction() == XmlDiffAction.CREATE ? "z" : "x", file._attributes.get(0)._new);
    }

    // A value the filter excludes does not keep an element from pairing with itself.
    XmlDiffTreeFilter filter = new XmlDiffTreeFilter();
    filter.addExclude(new XmlDiffRule("note"));
    Set<XmlDiffAction> actions = EnumSet.noneOf(XmlDiffAction.class);
    collect(XmlDiff.diffAspects(doc("1.0", "d", A + "<file source='y'><note>a</note></file>", "10"),
                                doc("1.0", "d", "<file source='y'><note>b</note></file>", "10"), filter), actions);
    // a.jar is deleted and y pairs with itself, so only NONE and DELETE appear, with no CREATE or
    // MODIFY for y's changed note.
    assertEquals(EnumSet.of(XmlDiffAction.NONE, XmlDiffAction.DELETE), actions);
  }

  private static String files(String... sources)
  {
    return String.join("", Arrays.stream(sources).map(source -> "<file source='" + source + "'/>").toArray(String[]::new));
  }

  /**
   * Builds a diff node by hand for a file whose source goes from old to the given source under the
   * given action; old is null for CREATE.
   */
  private static XmlDiffTree file(XmlDiffAction action, String old, String source)
  {
    XmlDiffTree file = new XmlDiffTree("file", action);
    file.addAttribute("source", String.class, old, source, action);
    return file;
  }

  /**
   * Wraps the nodes in component-def and file-map, the path they have in documents built by doc.
   */
  private static XmlDiffTree fileMap(XmlDiffTree... files)
  {
    XmlDiffTree root = new XmlDiffTree("component-def"), map = new XmlDiffTree("file-map");
    root.addChild(map);
    Arrays.stream(files).forEach(map::addChild);
    return root;
  }

  @Test
  void placesCreatedAfterTheirKeptSibling() throws Exception
  {
    IDataHandler target = doc("1.0", "d", files("a", "b"), "10");
    // With b deleted, the created c goes right after its kept sibling a, giving a then c.
    XmlDiffApplicator.applyDiff(target, fileMap(file(XmlDiffAction.NONE, "a", "a"), file(XmlDiffAction.DELETE, "b", "b"),
                                                file(XmlDiffAction.CREATE, null, "c")));
    assertEquals(text(doc("1.0", "d", files("a", "c"), "10")), text(target));

    target = doc("1.0", "d", files("a", "b"), "10");
    // Of the three merged trees, the second places m between a and b, and the third creates y with
    // no kept sibling before it, so y comes first. b is modified to b2, so the result is y, a, m,
    // b2.
    XmlDiffApplicator.applyDiff(target, XmlDiffTree.merge(
      fileMap(file(XmlDiffAction.NONE, "a", "a"), file(XmlDiffAction.MODIFY, "b", "b2")),
      fileMap(file(XmlDiffAction.NONE, "a", "a"), file(XmlDiffAction.CREATE, null, "m"), file(XmlDiffAction.NONE, "b", "b")),
      fileMap(file(XmlDiffAction.CREATE, null, "y"))));
    assertEquals(text(doc("1.0", "d", files("y", "a", "m", "b2"), "10")), text(target));
  }
}
