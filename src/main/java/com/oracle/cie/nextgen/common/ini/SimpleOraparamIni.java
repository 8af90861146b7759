package com.oracle.cie.nextgen.common.ini;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * An oraparam ini file read from disk. Blank lines, lines starting with '#' or ';' and pairs
 * before the first [section] are skipped; key and value are trimmed and split at the first '='.
 */
public class SimpleOraparamIni extends IniFile {

    public SimpleOraparamIni(String path) throws IOException {
        super(path);
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
        try {
            String section = null;
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                if (line.startsWith("[") && line.endsWith("]")) {
                    section = line.substring(1, line.length() - 1).trim();
                } else if (section != null && eq > 0 && !line.startsWith("#") && !line.startsWith(";")) {
                    put(section, line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
            }
        } finally {
            in.close();
        }
    }
}
