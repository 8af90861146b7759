/*
 * Checks the data handler provider in two ways. One test builds a stringsubs definition from
 * handlers created in two namespaces and binds it to an object. The other loads XML text, refuses
 * a mismatched root, and replaces a repeated child list, checking both the list and the saved XML.
 */
package com.oracle.cie.common.dao;

import static org.junit.jupiter.api.Assertions.*;

import com.oracle.cie.common.xml.stringsubs.StringsubsDefinition;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class DataHandlerTest
{
  private static final DataHandlerSpi SPI = DataHandlerSpi.getDataHandlerProvider(null);

  @Test
  void bindsStringsubsDefinitionFromMixedNamespaces() throws Exception
  {
    IDataHandler def = SPI.create("http://xmlns.oracle.com/cie/stringsubs", "stringsubs-def", null);
    IDataHandler group = SPI.create("http://xmlns.oracle.com/cie/gdr/cpd", "stringsubs-group", null);
    group.setAttributeValue("id", "g");
    group.addComplexValue("file").setAttributeValue("path", "bin/env.sh");
    // The group was created under a different namespace but is still bound as a group of the
    // definition.
    def.addComplexValue("group", group);
    StringsubsDefinition bound = (StringsubsDefinition) def.getObject();
    assertEquals("g", bound.getGroups().get(0).getId());
    assertEquals(1, bound.getGroups().get(0).getFiles().size());
    // Adding the group as a child leaves the handler's own element name unchanged.
    assertEquals("stringsubs-group", group.getElement());
  }

  @Test
  void rejectsOtherRootAndKeepsListPlace() throws Exception
  {
    // The text's root is "other" while "info" is requested, so creation throws.
    assertThrows(DataHandlerException.class, () -> SPI.create("urn:a", "info", "<other xmlns='urn:a'/>", null));
    IDataHandler root = SPI.create("urn:a", "info", "<info xmlns='urn:a'><a/><b n='1'/><b n='2'/><c/></info>", null);
    IDataHandler[] bs = root.getComplexValue("b");
    IDataHandler other = SPI.create("urn:b", "x", null);
    // Replaces the two b children with the second one and a handler made elsewhere as element "x".
    root.setComplexValue("b", new IDataHandler[] { bs[1], other });
    assertEquals("x", other.getElement());
    List<String> names = Arrays.stream(root.getComplexValue("b")).map(b -> String.valueOf(b.getAttributeValue("n"))).toList();
    // The kept b has n="2"; the new one has no n, so String.valueOf gives "null".
    assertEquals(List.of("2", "null"), names);
    StringBuffer xml = new StringBuffer();
    root.save(xml);
    // The saved XML must keep the b elements between a and c, in the new order, with the foreign
    // handler written as an empty b.
    assertTrue(xml.toString().matches("(?s).*<a/>\\s*<b n=\"2\"/>\\s*<b/>\\s*<c/>.*"), xml.toString());
  }
}
