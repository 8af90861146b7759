package com.oracle.cie.nextgen.common.ini;

import com.oracle.cie.common.util.StringUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * An ini file held in memory: sections of key=value pairs, kept in the order they were added, and
 * written out as "[section]" followed by its "key=value" lines.
 */
public class IniFile {
    private final String _name;
    protected final Map<String, Map<String, String>> _sections = new LinkedHashMap<String, Map<String, String>>();

    public IniFile(String fileName) {
        _name = fileName;
    }

    /**
     * Adds or replaces a pair. A key that is empty or holds '=' could not be read back and is refused.
     */
    public void addPair(String section, String key, String value) throws IniParsingException {
        if (StringUtil.isNullOrEmpty(key) || key.indexOf('=') != -1) {
            throw new IniParsingException("Invalid key '" + key + "' in section [" + section + "] of " + _name);
        }
        put(section, key, value);
    }

    protected void put(String section, String key, String value) {
        Map<String, String> pairs = _sections.get(section);
        if (pairs == null) {
            pairs = new LinkedHashMap<String, String>();
            _sections.put(section, pairs);
        }
        pairs.put(key, value);
    }

    /**
     * Returns a copy of the section's pairs; empty when the section is absent.
     */
    public HashMap<String, String> getSectionMap(String section) {
        Map<String, String> pairs = _sections.get(section);
        return pairs == null ? new HashMap<String, String>() : new HashMap<String, String>(pairs);
    }

    public void writeFileTo(String path) throws IOException {
        PrintWriter out = new PrintWriter(new File(path), "UTF-8");
        try {
            for (Map.Entry<String, Map<String, String>> section : _sections.entrySet()) {
                out.println("[" + section.getKey() + "]");
                for (Map.Entry<String, String> pair : section.getValue().entrySet()) {
                    out.println(pair.getKey() + "=" + (pair.getValue() == null ? "" : pair.getValue()));
                }
                out.println();
            }
        } finally {
            out.close();
        }
        if (out.checkError()) {
            throw new IOException("Unable to write " + path);
        }
    }
}
