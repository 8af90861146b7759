package com.oracle.cie.gdr.services;

import com.oracle.cie.common.Version;
import com.oracle.cie.gdr.dao.cpd.Rule;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Evaluates the rules that keep or drop a file, directory or file map, in a namespace whose
 * variables (%name%) the arguments may use. The evaluation types:
 * <ul>
 * <li>equals / not-equals: arg1 and arg2 are (not) the same text;</li>
 * <li>exists / not-exists: the file arg1 does (not) exist;</li>
 * <li>jar-version-newer / jar-version-not-older: the jar arg1 is missing or its manifest version
 * is older than (not newer than) arg2, the version of the jar being installed, filled in when the
 * entry is packaged. These are evaluated at run time only.</li>
 * </ul>
 */
public class RuleEvaluationService
{
    private static final Logger _log = Logger.getLogger(RuleEvaluationService.class.getName());

    public static final String JAR_VERSION_PREFIX = "jar-version-";

    /**
     * When rules are evaluated: while packaging (BUILD) or while installing (RUNTIME).
     */
    public enum Mode
    {
        BUILD,
        RUNTIME
    }

    private final String _namespace;

    private RuleEvaluationService(String namespace)
    {
        _namespace = namespace;
    }

    public static RuleEvaluationService getRuleEvaluationService()
    {
        return new RuleEvaluationService(null);
    }

    public static RuleEvaluationService getRuleEvaluationService(String namespace)
    {
        return new RuleEvaluationService(namespace);
    }

    public static boolean isJarVersionEval(String eval)
    {
        return eval != null && eval.trim().startsWith(JAR_VERSION_PREFIX);
    }

    /**
     * @param specification true to read the Specification-Version first, false the
     * Implementation-Version first.
     * @return the version in the jar's manifest, null if the jar or the version is missing.
     */
    public static Version getJarVersion(File jar, boolean specification)
    {
        if (jar == null || !jar.isFile())
        {
            return null;
        }
        try (JarFile jarFile = new JarFile(jar))
        {
            Manifest manifest = jarFile.getManifest();
            if (manifest == null)
            {
                return null;
            }
            Attributes attributes = manifest.getMainAttributes();
            String first = attributes.getValue(specification ? Attributes.Name.SPECIFICATION_VERSION : Attributes.Name.IMPLEMENTATION_VERSION);
            String second = attributes.getValue(specification ? Attributes.Name.IMPLEMENTATION_VERSION : Attributes.Name.SPECIFICATION_VERSION);
            String version = first != null ? first : second;
            return version != null && !version.trim().isEmpty() ? new Version(version) : null;
        }
        catch (IOException e)
        {
            _log.log(Level.FINE, "Unable to read the manifest of " + jar, e);
            return null;
        }
    }

    /**
     * @return true if every rule that applies in the mode holds; true for no rules.
     * @throws GdrException if a rule has an unknown evaluation type.
     */
    public boolean evaluateRules(List<Rule> rules, Mode mode) throws GdrException
    {
        if (rules != null)
        {
            for (Rule rule : rules)
            {
                if (!evaluateRule(rule, mode))
                {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean evaluateRule(Rule rule, Mode mode) throws GdrException
    {
        String eval = rule.getEval() != null ? rule.getEval().trim() : "";
        String arg1 = substitute(rule.getArg1());
        String arg2 = substitute(rule.getArg2());
        if (isJarVersionEval(eval))
        {
            if (mode != Mode.RUNTIME)
            {
                return true;
            }
            Version installed = getJarVersion(new File(arg1), false);
            int comparison = installed == null ? -1 : installed.compareTo(new Version(arg2));
            if (eval.equals(JAR_VERSION_PREFIX + "newer"))
            {
                return comparison < 0;
            }
            if (eval.equals(JAR_VERSION_PREFIX + "not-older"))
            {
                return comparison <= 0;
            }
        }
        switch (eval)
        {
            case "equals":
                return arg1.equals(arg2);
            case "not-equals":
                return !arg1.equals(arg2);
            case "exists":
                return new File(arg1).exists();
            case "not-exists":
                return !new File(arg1).exists();
            default:
                throw new GdrException("Unknown rule evaluation type \"" + rule.getEval() + "\"");
        }
    }

    private String substitute(String value)
    {
        return value == null ? "" : VariableResolverService.getVariableResolverService().substitute(_namespace, value, false);
    }
}
