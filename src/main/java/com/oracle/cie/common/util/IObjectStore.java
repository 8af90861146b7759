package com.oracle.cie.common.util;

import java.util.Map;

/**
 * A named store of values, looked up by key. A store may be backed by another one, which answers
 * the keys it does not hold itself.
 */
public interface IObjectStore
{
    void storeObject(String key, Object value);

    void storeAll(Map<String, ? extends Object> values);

    /**
     * @return The value of the key here or in the backing store, or null when neither holds it.
     */
    Object getObject(String key);

    void removeObject(String key);

    void setBackingStore(IObjectStore backingStore);

    /**
     * Replaces each {@code %name%} in the value with the stored value of that name.
     *
     * @param failOnMissing Whether a name without a value is an error; otherwise it stays as is.
     * @throws ObjectStoreValueNotFoundException If a name has no value and failOnMissing is set.
     */
    String substitute(String value, boolean failOnMissing);
}
