package com.oracle.cie.nextgen.common.ini;

import java.io.File;
import java.io.IOException;
import java.util.logging.Logger;

/**
 * The installer's own oraparam.ini, named by the system property oracle.installer.oraparam. Its
 * [Oracle] section answers the profile lookups; without the property, or when the file cannot be
 * read, every lookup gives its default.
 */
public class DefaultOraparamIni {
    private static final Logger _log = Logger.getLogger(DefaultOraparamIni.class.getName());
    public static final String ORAPARAM_PROPERTY = "oracle.installer.oraparam";
    private static final String ORACLE_SECTION = "Oracle";

    private static String _path;
    private static IniFile _ini;

    private DefaultOraparamIni() {
    }

    // Read again whenever the property names another file.
    private static synchronized IniFile getIni() {
        String path = System.getProperty(ORAPARAM_PROPERTY, "");
        if (_ini == null || !path.equals(_path)) {
            _path = path;
            _ini = new IniFile("oraparam.ini");
            if (path.length() > 0) {
                try {
                    _ini = new SimpleOraparamIni(path);
                } catch (IOException e) {
                    _log.warning("Unable to read " + path + ": " + e.getMessage());
                }
            }
        }
        return _ini;
    }

    public static String getOraparamProfileString(String key, String defaultValue) {
        String value = getIni().getSectionMap(ORACLE_SECTION).get(key);
        return value == null ? defaultValue : value;
    }

    /**
     * The LOG_LOCATION setting: the name of the permanent log base, CENTRAL_INVENTORY (the default)
     * or ORACLE_HOME.
     */
    public static String getLogLocation() {
        return getOraparamProfileString("LOG_LOCATION", "CENTRAL_INVENTORY");
    }

    public static void save(File file) throws IOException {
        getIni().writeFileTo(file.getPath());
    }
}
