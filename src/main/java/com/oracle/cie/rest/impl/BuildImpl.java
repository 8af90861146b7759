/*
 * Holds a build name, number and optional URI, for display through toString.
 */
package com.oracle.cie.rest.impl;

import com.oracle.cie.rest.Build;

/**
 * A build name and number with an optional URI.
 */
public class BuildImpl implements Build {

    private final String _name;
    private final String _number;
    private final String _uri;

    public BuildImpl(String name, String number, String uri) {
        _name = name;
        _number = number;
        _uri = uri;
    }

    @Override
    public String toString() {
        // Name nightly, number 42 and no URI give nightly#42; a URI, when set, follows after a
        // space.
        return _uri != null ? _name + "#" + _number + " " + _uri : _name + "#" + _number;
    }
}
