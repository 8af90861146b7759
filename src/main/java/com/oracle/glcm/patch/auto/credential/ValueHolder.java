package com.oracle.glcm.patch.auto.credential;

import java.util.Arrays;

/**
 * Keeps a secret, such as a password, in its own copy; the caller may clear the array it gave,
 * and each caller of getValue gets a copy of its own.
 */
public class ValueHolder
{
    private final char[] _value;

    public ValueHolder(char[] value)
    {
        _value = value != null ? Arrays.copyOf(value, value.length) : null;
    }

    public char[] getValue()
    {
        return _value != null ? Arrays.copyOf(_value, _value.length) : null;
    }
}
