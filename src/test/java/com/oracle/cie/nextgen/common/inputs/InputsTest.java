/*
 * Drives command-line parsing through the InputHandler singleton, which parse resets before each
 * call so every case starts from fresh options and variables. Arguments mix -name options with
 * optional values, NAME=value variables and -J JVM settings. The tests check parsed values, system
 * properties published for options, NLS error messages, help text and mandatory variables. Custom
 * option descriptors come in through a system property, which the after-each hook clears along
 * with the singleton.
 */
package com.oracle.cie.nextgen.common.inputs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.inputs.apis.Inputs;
import com.oracle.cie.nextgen.common.inputs.apis.Option;
import com.oracle.cie.nextgen.common.inputs.helpers.InputHandler;
import com.oracle.cie.nextgen.common.inputs.parser.VariablesParser;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InputsTest {
    @TempDir
    Path tmp;

    @AfterEach
    void reset() {
        // Cleared so that a custom descriptor set by one test does not leak into the next.
        System.clearProperty(InputHandler.CUSTOM_OPTIONS_LOCATION);
        InputHandler.reset();
    }

    private static Inputs parse(boolean expected, String... args) throws Exception {
        InputHandler.reset();
        Inputs inputs = InputHandler.getInputs();
        // parseCommandLineArgs returns false when it collects errors, and those errors become the
        // failure message.
        assertEquals(expected, inputs.parseCommandLineArgs(args, false), String.valueOf(inputs.getErrorMessages()));
        return inputs;
    }

    @Test
    void parsesCommandLineAgainstShippedDescriptors() throws Exception {
        Inputs inputs = parse(true, "-oracleHome", "/x", "-modifiedFiles", "a,b", "ORACLE_HOME=/oh", "-J-Dk=v",
                              "-J-Xmx64m", "-regenerateLibraries");
        Option oracleHome = inputs.getOptions().getValidOptions().get("oracleHome");
        assertTrue(oracleHome.isValueSet());
        assertEquals("/x", oracleHome.getValue());
        // Parsed option values are also published as system properties, named after the option
        // with the installer prefix.
        assertEquals("/x", System.getProperty("oracle.installer.oracleHome"));
        assertEquals("a,b", System.getProperty("oracle.installer.modifiedFiles"));
        assertFalse(inputs.getOptions().getValidOptions().get("query").isValueSet());
        assertEquals("/oh", inputs.getStringValue("ORACLE_HOME"));
        // -J-Dk=v becomes JVM property k; other -J arguments such as -Xmx64m are kept as JVM
        // options.
        assertEquals("v", inputs.getJVMProperties().get("k"));
        assertTrue(inputs.getJVMOptions().contains("-Xmx64m"));
        // regenerateLibraries has no OperationModeType: no mode, and no mandatory variable to miss
        assertNull(inputs.getOperationModeType());
        assertTrue(inputs.isPostInstallOperation());
        assertTrue(inputs.validateMandatoryVariables());

        // An unknown option makes parsing fail with options.invalid, naming the option without its
        // dash.
        assertTrue(parse(false, "-install", "-bogus").getErrorMessages().contains(NLS.getMsg("options.invalid", "bogus")));

        // With -help, parsing succeeds despite the unknown option, and the help details cover both
        // options and variables.
        inputs = parse(true, "-help", "-bogus");
        assertTrue(inputs.isHelpRequested());
        assertTrue(inputs.getHelpDetails().get("help").contains("-help"));
        assertTrue(inputs.getHelpDetails().get("ORACLE_HOME").startsWith("ORACLE_HOME="));
    }

    @Test
    void setsUpdatesAndChecksVariablesFromCode() throws Exception {
        Inputs inputs = parse(true, "-install");
        // Under -install the home variable is mandatory, so the check fails until setVariable
        // supplies it.
        assertFalse(inputs.validateMandatoryVariables());
        assertTrue(inputs.getErrorMessages().contains(NLS.getMsg("variables.mandatory.missing", "ORACLE_HOME")));
        assertTrue(inputs.setVariable("ORACLE_HOME", "/u01"));
        assertTrue(inputs.validateMandatoryVariables());

        File missing = tmp.resolve("missing").toFile();
        // JAVA_HOME is checked as a path, so a missing folder is refused with invalid.path. The
        // next call shows that the name is matched in any case.
        assertFalse(inputs.updateVariable("JAVA_HOME", missing.getPath()));
        assertTrue(inputs.getVariables().getErrorMessages().contains(NLS.getMsg("invalid.path", missing.getPath())));
        assertTrue(inputs.updateVariable("java_home", tmp.toString()));
        assertEquals(tmp.toString(), inputs.getStringValue("JAVA_HOME"));

        inputs.unsetVariable("ORACLE_HOME");
        assertNull(inputs.getStringValue("ORACLE_HOME"));
        // An undeclared variable cannot be set, and the attempt records variables.invalid.
        assertFalse(inputs.setVariable("NO_SUCH", "x"));
        assertTrue(inputs.getVariables().getErrorMessages().contains(NLS.getMsg("variables.invalid", "NO_SUCH")));

        // a variables file that cannot be read leaves the mandatory variables unchecked
        System.setProperty(InputHandler.PRODUCT_VARIABLES_LOCATION, Files.writeString(tmp.resolve("v.xml"), "<bad").toString());
        // The parser is reset so that it reads the new location. The finally block restores both,
        // so later tests see the shipped variables again.
        VariablesParser.reset();
        try {
            assertFalse(inputs.validateMandatoryVariables());
            assertFalse(inputs.getVariables().getErrorMessages().isEmpty());
        } finally {
            System.clearProperty(InputHandler.PRODUCT_VARIABLES_LOCATION);
            VariablesParser.reset();
        }
    }

    @Test
    void reportsConflictingMissingAndBadOptions() throws Exception {
        // Both arguments are operation modes. Together they fail, and no mode is chosen.
        Inputs inputs = parse(false, "-install", "-updateInstaller");
        String errors = inputs.getErrorMessages().toString();
        assertTrue(errors.contains("install") && errors.contains("updateInstaller"), errors);
        assertNull(inputs.getOperationModeType());

        // -ignoreInvalidArgs lets parsing succeed and keeps the unknown option as "bogus=null": a
        // name with no value.
        inputs = parse(true, "-updateInstaller", "-bogus", "-ignoreInvalidArgs");
        assertTrue(inputs.getOperationModeType().isInstallerUpdate());
        assertTrue(inputs.getInvalidArgs().contains("bogus=null"));

        // names are not case sensitive; a value is taken only when it is no option or variable
        assertEquals("/x", parse(true, "-regenerateLibraries", "-ORACLEHOME", "/x").getOptions().getOption("oracleHome").getValue());
        // -patchID is followed by another option, so it gets no value and options.value.missing is
        // reported.
        assertTrue(parse(false, "-regenerateLibraries", "-patchID", "-query").getErrorMessages()
                   .contains(NLS.getMsg("options.value.missing", "patchID")));
        // "maybe" is not an accepted value for query, so options.invalid.value is reported.
        assertTrue(parse(false, "-regenerateLibraries", "-query", "maybe").getErrorMessages()
                   .contains(NLS.getMsg("options.invalid.value", "query")));
        // A bare word that is neither an option nor a variable is reported through
        // invalid.arguments.
        assertTrue(parse(false, "stray", "-install").getErrorMessages().contains(NLS.getMsg("invalid.arguments", "stray")));
    }

    @Test
    void addsOptionsAndGroupsOfCustomDescriptors() throws Exception {
        Path custom = tmp.resolve("custom.xml");
        // The descriptor declares options a and b with the prefix "custom.", and a mutually
        // dependent group that needs both.
        Files.writeString(custom, "<options-info xmlns=\"http://xmlns.oracle.com/oui/options\"><structure>"
                + "<mutually-dependent-options name=\"ab\"><option name=\"a\"/><option name=\"b\"/></mutually-dependent-options>"
                + "</structure><options prefix=\"custom.\"><option name=\"a\"/><option name=\"b\"/></options></options-info>");
        System.setProperty(InputHandler.CUSTOM_OPTIONS_LOCATION, custom.toString());

        // Giving only a fails with the dependency message naming a and b. Once both are given, a's
        // value is published as custom.a.
        assertTrue(parse(false, "-install", "-a", "1").getErrorMessages().contains(NLS.getMsg("options.mutuvally.dependent", "a", "b")));
        parse(true, "-install", "-a", "1", "-b", "2");
        assertEquals("1", System.getProperty("custom.a"));
    }
}
