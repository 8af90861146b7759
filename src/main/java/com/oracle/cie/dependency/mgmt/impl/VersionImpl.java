package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Version;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A version string split at '-' into its base version and qualifiers.
 */
public class VersionImpl implements Version {

    private static final String SEPARATOR = "-";

    private String _baseVersion;
    private final List<String> _qualifiers = new ArrayList<>();

    /**
     * Creates an empty version.
     */
    public VersionImpl() {
    }

    /**
     * @param version a full version such as 12.2.1-1-2; null or empty gives an empty version
     */
    public VersionImpl(final String version) {
        if (!StringUtil.isNullOrEmpty(version, true)) {
            String[] tokens = version.trim().split(SEPARATOR, -1);
            _baseVersion = tokens[0];
            _qualifiers.addAll(Arrays.asList(tokens).subList(1, tokens.length));
        }
    }

    /**
     * @param baseVersion the base version, which may itself carry qualifiers
     * @param qualifiers further qualifiers; null or empty ones are left out
     */
    public VersionImpl(final String baseVersion, final String... qualifiers) {
        this(baseVersion);
        if (qualifiers != null) {
            for (String q : qualifiers) {
                if (!StringUtil.isNullOrEmpty(q, true)) {
                    _qualifiers.add(q.trim());
                }
            }
        }
    }

    public String getVersion() {
        if (isEmptyVersion()) {
            return null;
        }
        StringBuilder buf = new StringBuilder(_baseVersion != null ? _baseVersion : "");
        for (String q : _qualifiers) {
            buf.append(SEPARATOR).append(q);
        }
        return buf.toString();
    }

    public String getBaseVersion() {
        return _baseVersion;
    }

    public boolean isEmptyVersion() {
        return StringUtil.isNullOrEmpty(_baseVersion) && _qualifiers.isEmpty();
    }

    public boolean hasQualifier() {
        return !_qualifiers.isEmpty();
    }

    public String getQualifier(final int index) {
        return index > 0 && index <= _qualifiers.size() ? _qualifiers.get(index - 1) : null;
    }

    public int compareTo(final Version other) {
        VersionImpl that = new VersionImpl(other.getVersion());
        int result = compareTokens(
                _baseVersion != null ? Arrays.asList(_baseVersion.split("\\.")) : new ArrayList<String>(),
                that._baseVersion != null ? Arrays.asList(that._baseVersion.split("\\.")) : new ArrayList<String>());
        return result != 0 ? result : compareTokens(_qualifiers, that._qualifiers);
    }

    /**
     * Compares token by token, numbers as numbers, text as text; a number sorts after text, and
     * where one list is a prefix of the other the longer one is greater.
     */
    private static int compareTokens(final List<String> a, final List<String> b) {
        for (int x = 0; x < a.size() && x < b.size(); x++) {
            String s = a.get(x);
            String t = b.get(x);
            boolean sNumber = s.matches("\\d{1,18}");
            boolean tNumber = t.matches("\\d{1,18}");
            int result = sNumber && tNumber ? Long.compare(Long.parseLong(s), Long.parseLong(t))
                    : sNumber != tNumber ? (sNumber ? 1 : -1) : s.compareTo(t);
            if (result != 0) {
                return result;
            }
        }
        return Integer.compare(a.size(), b.size());
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof Version && String.valueOf(getVersion()).equals(String.valueOf(((Version) o).getVersion()));
    }

    @Override
    public int hashCode() {
        return String.valueOf(getVersion()).hashCode();
    }

    @Override
    public String toString() {
        return isEmptyVersion() ? "" : getVersion();
    }
}
