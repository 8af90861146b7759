package com.oracle.cie.nextgen.common.inputs.parser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Splits installer arguments into options ("-name" or "-name value"), variables ("NAME=value" or
 * "NAME={v1,v2}"), JVM arguments ("-J-Dkey=value" as a property, any other "-J..." as an option)
 * and invalid arguments (anything else). An option takes the next argument as its value unless
 * that starts with '-' or holds '='.
 */
public class CommandLineParser {
    private final Map<String, String> _options = new LinkedHashMap<String, String>();
    private final Map<String, String> _variables = new LinkedHashMap<String, String>();
    private final Map<String, String> _jvmProperties = new LinkedHashMap<String, String>();
    private final Set<String> _jvmOptions = new LinkedHashSet<String>();
    private final List<String> _invalidArgs = new ArrayList<String>();

    /**
     * @param processOnlyOptions when true, variables are left out
     */
    public CommandLineParser(String[] args, boolean processOnlyOptions) {
        for (int i = 0; args != null && i < args.length; i++) {
            String arg = args[i];
            int eq = arg.indexOf('=');
            if (arg.startsWith("-J") && arg.length() > 2) {
                String jvmArg = arg.substring(2);
                int peq = jvmArg.indexOf('=');
                if (jvmArg.startsWith("-D") && peq > 2)
                    _jvmProperties.put(jvmArg.substring(2, peq), jvmArg.substring(peq + 1));
                else
                    _jvmOptions.add(jvmArg);
            } else if (arg.startsWith("-") && arg.length() > 1) {
                String value = null;
                if (i + 1 < args.length && !args[i + 1].startsWith("-") && args[i + 1].indexOf('=') == -1)
                    value = args[++i];
                _options.put(arg.substring(1), value);
            } else if (eq > 0) {
                if (!processOnlyOptions)
                    _variables.put(arg.substring(0, eq), arg.substring(eq + 1));
            } else {
                _invalidArgs.add(arg);
            }
        }
    }

    public Map<String, String> getOptions() {
        return _options;
    }

    public Map<String, String> getVariables() {
        return _variables;
    }

    public Map<String, String> getJVMProperties() {
        return _jvmProperties;
    }

    public Set<String> getJVMOptions() {
        return _jvmOptions;
    }

    public List<String> getInvalidArgs() {
        return _invalidArgs;
    }

    public boolean isInvalidArgsPassed() {
        return !_invalidArgs.isEmpty();
    }

    public boolean isOptionPassed(String name, boolean ignoreCase) {
        return contains(_options.keySet(), name, ignoreCase);
    }

    /**
     * True when the name was passed as an option or as a variable.
     */
    public boolean isInputPresent(String name, boolean ignoreCase) {
        return isOptionPassed(name, ignoreCase) || contains(_variables.keySet(), name, ignoreCase);
    }

    private static boolean contains(Set<String> names, String name, boolean ignoreCase) {
        for (String n : names) {
            if (ignoreCase ? n.equalsIgnoreCase(name) : n.equals(name))
                return true;
        }
        return false;
    }
}
