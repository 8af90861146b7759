package com.oracle.cie.gdr.external.builder;

/**
 * An include or exclude of a file map directory.
 */
public interface IncludeExcludeBuilder {

    void setName(String name);

    void setWildcard(String wildcard);

    void setRegex(String regex);

    void setPathMatcher(String pathMatcher);
}
