package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.ObjectStoreManager;
import com.oracle.cie.gdr.dao.cpd.Variable;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The variables of a session: global ones (the variables given to the session and the global
 * variables of components) and those of each namespace (a component's own variables), which fall
 * back to the global ones. Values refer to variables as %name%.
 */
public class VariableResolverService
{
    public static final String GLOBAL_NAMESPACE = "global";

    private static final VariableResolverService _instance = new VariableResolverService();

    private final Map<String, Variable> _globalVariables = new LinkedHashMap<String, Variable>();
    private final Set<String> _namespaces = new HashSet<String>();

    private VariableResolverService()
    {
    }

    public static VariableResolverService getVariableResolverService()
    {
        return _instance;
    }

    /**
     * Adds the given values to the global variables.
     */
    public static VariableResolverService getVariableResolverService(Map<String, String> variables)
    {
        if (variables != null)
        {
            _instance.getObjectStore(GLOBAL_NAMESPACE).storeAll(variables);
        }
        return _instance;
    }

    /**
     * @return the store of the namespace; a namespace other than the global one is backed by the
     * global store when first used.
     */
    public synchronized IObjectStore getObjectStore(String namespace)
    {
        if (namespace == null)
        {
            namespace = GLOBAL_NAMESPACE;
        }
        IObjectStore store = ObjectStoreManager.getObjectStore(namespace);
        if (!GLOBAL_NAMESPACE.equals(namespace) && _namespaces.add(namespace))
        {
            store.setBackingStore(ObjectStoreManager.getObjectStore(GLOBAL_NAMESPACE));
        }
        return store;
    }

    /**
     * @return the global value of the variable, null if it has none.
     */
    public String get(String name)
    {
        Object value = getObjectStore(GLOBAL_NAMESPACE).getObject(name);
        return value != null ? value.toString() : null;
    }

    /**
     * Replaces the %name% references of the value by the values of the namespace.
     *
     * @param failOnMissing whether a reference without a value is an error (an unchecked
     * ObjectStoreValueNotFoundException); otherwise it stays as it is.
     */
    public String substitute(String namespace, String value, boolean failOnMissing)
    {
        return getObjectStore(namespace).substitute(value, failOnMissing);
    }

    /**
     * @return the global variable added under that name, null if none.
     */
    public synchronized Variable getVariable(String name)
    {
        return _globalVariables.get(name);
    }

    /**
     * Adds a global variable; references in its value are resolved from the global variables.
     */
    public synchronized void addVariable(Variable variable)
    {
        _globalVariables.put(variable.getName(), variable);
        addVariable(GLOBAL_NAMESPACE, variable);
    }

    /**
     * Adds a variable to the namespace; references in its value are resolved from the namespace.
     */
    public void addVariable(String namespace, Variable variable)
    {
        getObjectStore(namespace).storeObject(variable.getName(), substitute(namespace, variable.getValue(), false));
    }
}
