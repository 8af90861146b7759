/*
 * Keeps one object store per namespace and creates it the first time that namespace is asked for.
 * Each store holds key-value pairs under its own lock. A lookup that misses can fall back to an
 * optional backing store. Substitution replaces every %name% token in a text with the value looked
 * up for that name.
 */
package com.oracle.cie.common.util;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands out one object store per namespace, created on first use.
 */
public class ObjectStoreManager
{
    /**
     * computeIfAbsent on a ConcurrentHashMap creates at most one store per namespace, even when
     * threads ask at the same time. Nothing removes a store once it is created.
     */
    private static final Map<String, IObjectStore> _stores = new ConcurrentHashMap<String, IObjectStore>();

    private ObjectStoreManager()
    {
    }

    public static IObjectStore getObjectStore(String namespace)
    {
        return _stores.computeIfAbsent(namespace, ns -> new ObjectStore(ns));
    }

    private static class ObjectStore implements IObjectStore
    {
        /**
         * A token is one or more word characters, dots or hyphens between percent signs; for
         * example, "%app.home%" gives the key "app.home".
         */
        private static final Pattern VARIABLE = Pattern.compile("%([\\w.\\-]+)%");

        private final String _namespace;
        private final Map<String, Object> _values = new HashMap<String, Object>();
        private IObjectStore _backingStore;

        ObjectStore(String namespace)
        {
            _namespace = namespace;
        }

        public synchronized void storeObject(String key, Object value)
        {
            _values.put(key, value);
        }

        public synchronized void storeAll(Map<String, ? extends Object> values)
        {
            _values.putAll(values);
        }

        public synchronized Object getObject(String key)
        {
            Object value = _values.get(key);
            // A key mapped to null counts as missing, so it also falls through to the backing
            // store; the check against this stops the store from asking itself.
            if (value == null && _backingStore != null && _backingStore != this)
            {
                value = _backingStore.getObject(key);
            }
            return value;
        }

        public synchronized void removeObject(String key)
        {
            _values.remove(key);
        }

        public synchronized void setBackingStore(IObjectStore backingStore)
        {
            _backingStore = backingStore;
        }

        public String substitute(String value, boolean failOnMissing)
        {
            if (value == null)
            {
                return null;
            }
            Matcher matcher = VARIABLE.matcher(value);
            StringBuffer result = new StringBuffer();
            while (matcher.find())
            {
                Object replacement = getObject(matcher.group(1));
                if (replacement == null && failOnMissing)
                {
                    throw new ObjectStoreValueNotFoundException("No value for " + matcher.group()
                        + " in namespace " + _namespace);
                }
                // quoteReplacement keeps "$" and "\" in values literal. An unresolved token stays
                // as written; for example, "%a%/x" with no value for a stays "%a%/x".
                matcher.appendReplacement(result, Matcher.quoteReplacement(
                    replacement != null ? replacement.toString() : matcher.group()));
            }
            matcher.appendTail(result);
            return result.toString();
        }
    }
}
