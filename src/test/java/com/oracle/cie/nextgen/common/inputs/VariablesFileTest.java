/*
 * Takes a product variables file through its whole life. Definitions are read from a component XML
 * and written out as a product variables file, and values are then rewritten in place. Finally the
 * installer is pointed at that file and reads back typed values and help text. VariablesParser and
 * InputHandler are singletons, so the test resets them after each change of file location, and the
 * after-each hook resets both and clears the property.
 */
package com.oracle.cie.nextgen.common.inputs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;
import com.oracle.xmlns.oui.variables.VariablesType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VariablesFileTest {
    @TempDir
    Path tmp;

    @AfterEach
    void reset() {
        System.clearProperty(InputHandler.PRODUCT_VARIABLES_LOCATION);
        VariablesParser.reset();
        InputHandler.reset();
    }

    private static Map<String, String> values(File file) throws Exception {
        Map<String, String> values = new HashMap<String, String>();
        // Collects name-to-value pairs for the PRODUCT variables only.
        for (VariableDao dao : VariablesParser.getInstance().getVariableDaos(file).get(VariablesType.PRODUCT))
            values.put(dao.getName(), dao.getValue());
        return values;
    }

    @Test
    void writesRewritesAndReadsProductVariables() throws Exception {
        Path source = tmp.resolve("component.xml");
        Files.writeString(source, "<variables-info xmlns=\"http://xmlns.oracle.com/oui/variables\"><variables type=\"PRODUCT\">"
                + "<variable name=\"PORT\" type=\"NUMBER\" value=\"7001\" help-id=\"PORT\" publish=\"true\"/>"
                + "<variable name=\"HOSTS\" type=\"STRING_LIST\"/>"
                + "<variable name=\"HOST\" value=\"a\" compute-at-clone=\"true\"/></variables></variables-info>");
        List<VariableDao> daos = VariablesParser.getInstance().getVariableDaos(source.toFile()).get(VariablesType.PRODUCT);
        File file = tmp.resolve("variables/prod_1.xml").toFile();
        // The name "prod" passed here is what getVariableInfoName reads back below.
        VariablesParser.getInstance().writeProductVariablesFile(daos, file, "prod", "1", "prod_1");
        Files.createDirectories(tmp.resolve("variables/resources"));
        // The help bundle sits in a resources folder beside the file, named after prod_1, and
        // supplies the PORT help checked at the end.
        Files.writeString(tmp.resolve("variables/resources/prod_1.properties"), "PORT=the listen port\n");
        assertEquals("prod", VariablesParser.getInstance().getVariableInfoName(file));

        // a rewrite changes the named values; a variable computed at clone keeps its value
        System.setProperty(InputHandler.PRODUCT_VARIABLES_LOCATION, file.getPath());
        // Reset after the location is set, so the rewrite and the reads that follow do not use
        // what the parser built for the earlier source file.
        VariablesParser.reset();
        Map<String, String> newValues = new HashMap<String, String>();
        newValues.put("PORT", "7002");
        newValues.put("HOST", "b");
        VariablesParser.getInstance().writeVariableFileWithValue(newValues, file, "prod", "1", "prod_1");
        Map<String, String> values = values(file);
        assertEquals("7002", values.get("PORT"));
        // HOST keeps "a" despite the new value "b" because it is computed at clone time; HOSTS,
        // never given a value, is still listed.
        assertEquals("a", values.get("HOST"));
        assertTrue(values.containsKey("HOSTS"));

        // the installer reads the file: typed values, help from the bundle beside it
        InputHandler.reset();
        Inputs inputs = InputHandler.getInputs();
        // A STRING_LIST value is written as braces around comma-separated items.
        assertTrue(inputs.parseCommandLineArgs(new String[] { "HOSTS={h1,h2}" }));
        // The value comes back as a String array, while getStringValue keeps the braced text.
        // PORT, typed NUMBER, comes back as the number 7002.
        assertArrayEquals(new String[] { "h1", "h2" }, (String[]) inputs.getVariableInput("HOSTS").getValue());
        assertEquals(7002, inputs.getProductVariables().get("PORT").getValue());
        assertEquals("{h1,h2}", inputs.getStringValue("HOSTS"));
        assertTrue(inputs.getHelpDetails().get("PORT").contains("the listen port"));
    }
}
