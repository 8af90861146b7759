package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.nextgen.common.utils.JavaHomeException;
import com.oracle.cie.nextgen.common.utils.JavaHomeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * This class is used for managing the global properties file of an Oracle Home.
 *
 * It keeps variables in a single global file. Properties file is auto-created.
 */
public class NextGenPropertiesManager {

    /**
     * Created eagerly, so the null check in getInstance never finds null unless this field is
     * cleared.
     */
    private static NextGenPropertiesManager _instance = new NextGenPropertiesManager();
    private static final String PROPERTIES_FILE_NAME = ".globalEnv.properties";
    /**
     * Public and mutable. It is read only when a new Oracle Home is set, so changing it affects
     * only homes set afterwards.
     */
    public static String PROPERTIES_LOCATION = File.separator + "oui" + File.separator;
    /**
     * Row 0 holds the characters rejected in a value. Row 1 holds their printable forms at the
     * same index, so both rows must stay the same length and order.
     */
    private static final String[][] UNSUPPORTED_CHARACTERS = { { "=", "\n", "\r" }, { "=", "\\n", "\\r"} };
    private Properties _properties;
    private String _oraHomePath;
    private File _propertiesFile;
    private boolean _isPropertiesLoaded = false;

    private static final Logger _log = Logger.getLogger(NextGenPropertiesManager.class.getName());


    /**
     * Default no argument constructor
     */
    private NextGenPropertiesManager() {

    }

    /**
     * One shared instance holds a single current Oracle Home. Only this method is synchronized, so
     * callers using different homes concurrently overwrite each other's home.
     */
    public synchronized static NextGenPropertiesManager getInstance() {
        if (null == _instance) {
            _instance = new NextGenPropertiesManager();
        }
        return _instance;
    }

    /**
     * Returns variable value from properties file
     * @param variable
     * @param oraHome
     * @return value
     */
    public String getVariable(String variable, String oraHome) {
        setOraHomePath(oraHome);
        return getVariable(variable);
    }

    /**
     * Returns variable value from properties file
     * @param variable
     * @return value
     */
    public String getVariable(String variable) {
        // Never returns null. A missing variable and an unloaded or absent file both yield "".
        // Reading never creates the file.
        String value = "";

        if (isPropertiesFileLoaded()) {
            value = _properties.getProperty(variable);
        }

        return (value != null ? value : "");
    }

    /**
     * Adds/updates a variable with a value in a properties file
     * @param variable
     * @param value
     * @throws UnsupportedCharacterException
     */
    public void addVariable(String variable, String value, String oraHome) throws UnsupportedCharacterException {
        setOraHomePath(oraHome);
        addVariable(variable, value);
    }

    /**
     * Adds/updates a variable with a value in a properties file
     * @param variable
     * @param value
     * @throws UnsupportedCharacterException
     */
    public void addVariable(String variable, String value) throws UnsupportedCharacterException {

        // Validation runs before the file is created, so a rejected value leaves no new file
        // behind.
        validate(value);

        if (isPropertiesFileLoaded(true)) {
            // Every change is written to disk at once. A save failure throws UncheckedIOException
            // and leaves the change in memory only.
            String prevValue = (String) _properties.setProperty(variable, value);
            savePropertiesFile();
            if (prevValue != null) {
                _log.fine("Replacing " + variable + "=" + prevValue);
                _log.fine("New value " + variable + "=" + value);
            } else {
                _log.fine("Adding " + variable + "=" + value);
            }
        }
    }

    /**
     * A null value passes unchecked. For example, "a=b\n" fails with the characters listed as "=
     * \n ".
     */
    private void validate(String value) throws UnsupportedCharacterException {
        if (value == null)
            return;
        String unsupportedCharacters = "";
        int charsCount = 0;
        for (int i = 0; i < UNSUPPORTED_CHARACTERS[0].length; i++) {
            if (value.contains(UNSUPPORTED_CHARACTERS[0][i])) {
                unsupportedCharacters += UNSUPPORTED_CHARACTERS[1][i] + " ";
                charsCount++;
            }
        }
        if (charsCount > 0) {
            throw new UnsupportedCharacterException("Unsupported characters \"" + unsupportedCharacters + "\"  in variable value \"" + value + "\"");
        }
    }

    /**
     * This is an inner class and not static, so outside this class an instance can only be created
     * through a NextGenPropertiesManager instance.
     */
    public class UnsupportedCharacterException extends Exception {
        private static final long serialVersionUID = 1;

        public UnsupportedCharacterException() {
            super();
        }

        public UnsupportedCharacterException(Throwable cause) {
            super(cause);
        }

        public UnsupportedCharacterException(String message) {
            super(message);
        }

        public UnsupportedCharacterException(String message, Throwable cause) {
            super(message, cause);
        }

    }

    /**
     * Deletes the variable from the properties file. If this variable was the only one
     * then the whole file is deleted.
     * @param variable
     * @param oraHome
     */
    public void deleteVariable(String variable, String oraHome) {
        setOraHomePath(oraHome);
        deleteVariable(variable);
    }

    /**
     * Deletes the variable from the properties file. If this variable was the only one
     * then the whole file is deleted.
     * @param variable
     */
    public void deleteVariable(String variable) {
        if (isPropertiesFileLoaded()) {

            if (_properties.getProperty(variable) != null) {
                String value = (String) _properties.remove(variable);
                // The removal is saved before the file may be deleted, so a failed delete still
                // leaves a file without the variable.
                savePropertiesFile();
                _log.fine("Variable " + variable + "=" + value + " was deleted");

                if (_properties.isEmpty()) {
                    deletePropertiesFile();
                }
            } else {
                _log.fine("The variable " + variable + " doesn't exist in properties file: " + _propertiesFile.getPath());
            }
        }
    }

    private void deletePropertiesFile() {
        boolean deleted = _propertiesFile.delete();
        if (deleted) {
            _log.fine("Deleting properties file: " + _propertiesFile.getPath());
            // Clearing the flag makes the next access reload or recreate the file. If deletion
            // fails, the flag stays set and the empty file remains.
            _isPropertiesLoaded = false;
        } else {
            _log.fine("An exception occurred while deleting properties file: " + _propertiesFile.getPath());
        }
    }

    private void savePropertiesFile() {
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(_propertiesFile);
            // An empty comment still writes a comment line and a timestamp line. Keys and values
            // are escaped by Properties.
            _properties.store(fos, "");

        } catch (IOException e) {
            _log.fine("An exception occurred while saving properties file: " + _propertiesFile.getPath());
            throw new UncheckedIOException(e);
        } finally {

            if (fos != null) {
                try {
                    fos.flush();
                    fos.close();
                } catch (IOException e) {
                    _log.fine("An exception occurred while closing properties file: " + _propertiesFile.getPath());
                }
            }
        }
    }

    private boolean createPropertiesFile() throws IOException {

        boolean isCreated = false;

        if (_propertiesFile == null) {
            _log.severe("_propertiesFile is null");
            throw new IOException(new IllegalStateException("_propertiesFile is null"));
        }

        if (!_propertiesFile.exists()) {
            File parentDir = _propertiesFile.getParentFile();
            // The mkdirs result is not checked. A missing directory shows up as a FileWriter
            // exception.
            parentDir.mkdirs();

            FileWriter fileWriter = null;
            try {
                _log.fine("Creating properties file: " + _propertiesFile.getPath());
                // Opening and closing the writer only creates a zero-length file, which loads as
                // an empty Properties.
                fileWriter = new FileWriter(_propertiesFile);
            } finally {
                if (fileWriter != null) {
                    try {
                        fileWriter.close();
                    } catch (IOException e) {
                        _log.fine("An exception occurred while closing properties file: " + _propertiesFile.getPath());
                    }
                }
            }
            isCreated = _propertiesFile.exists();
        } else {
            isCreated = true;
        }

        return isCreated;
    }

    private boolean loadPropertiesFile() throws IOException {
        boolean loaded = false;

        if (_propertiesFile.exists()) {
            _log.fine("Loading properties file: " + _propertiesFile.getPath());
            // A fresh Properties replaces any earlier content, so nothing from a previous home
            // survives a reload.
            _properties = new Properties();

            FileInputStream fis = null;
            try {
                fis = new FileInputStream(_propertiesFile.getPath());
                _properties.load(fis);
                loaded = true;
            } finally {

                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException e) {
                        _log.fine("An exception occurred while closing properties file: " + _propertiesFile.getPath());
                    }
                }
            }

        }

        return loaded;
    }

    private boolean isPropertiesFileLoaded() {
        return isPropertiesFileLoaded(false);
    }

    /**
     * The file is read at most once per Oracle Home. Later outside edits are not seen until the
     * home changes or the file is deleted. On IOException a writer gets UncheckedIOException and
     * a reader gets the current flag as is.
     */
    private boolean isPropertiesFileLoaded(boolean createProperties) {

        if (_propertiesFile == null) {
            _log.severe("_propertiesFile is null");
            return false;
        }

        try {
            // Creation happens only for writers. Readers and deleters never create the file.
            if (!_propertiesFile.exists() && createProperties) {
                createPropertiesFile();
            }

            if (_propertiesFile.exists() && !_isPropertiesLoaded) {
                _isPropertiesLoaded = loadPropertiesFile();
            }
        } catch (IOException e) {
            _log.fine("Properties file: " + _propertiesFile.getPath() + " doesn't exist or is not readable.");
            if (createProperties) {
                throw new UncheckedIOException(e);
            }
        }

        return _isPropertiesLoaded;
    }

    @SuppressWarnings("CloneDoesntCallSuperClone")
    public Object clone() throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }

    protected String getOraHomePath() {
        return _oraHomePath;
    }

    protected void setOraHomePath(String oraHomePath) {
        // The path is rebuilt only when the home changes or none is set. For example, "/u01/home"
        // gives "/u01/home/oui/.globalEnv.properties".
        if (StringUtil.isNullOrEmpty(_oraHomePath) || !_oraHomePath.equals(oraHomePath)) {
            _log.fine("Oracle Home: " + oraHomePath);
            _oraHomePath = oraHomePath;
            _propertiesFile = new File(_oraHomePath + PROPERTIES_LOCATION, PROPERTIES_FILE_NAME);
            // properties of a previous Oracle Home must not be reused
            _isPropertiesLoaded = false;
            _log.fine("Properties file: " + _propertiesFile.getPath());
        }
    }

    /**
     * Sets the Java Home to a property file if the passed value is valid.
     * @param variable
     * @param value
     * @param force
     *            if set to true, the passed value is stored unchanged when it fails validation,
     *            if set to false, the validation error is rethrown.
     * @return the value that was stored
     * @throws JavaHomeException
     *             if a valid java home cannot be determined
     */
    public String updateJavaHome(String variable, String value, boolean force) throws UnsupportedCharacterException, JavaHomeException {

        // This uses the Oracle Home from the last call that set one, because this method sets no
        // home itself.
        String oldVal = getVariable(variable);

        try {
            value = JavaHomeHelper.getValidJavaHomeUpdateCandidate(variable, oldVal, value, _oraHomePath);
            addVariable(variable, value);
        } catch (JavaHomeException e) {
            if (!force) {
                throw e;
            } else {
                _log.warning("Value " + value + " is not valid semantically but setting it anyway because -force is specified");
                addVariable(variable, value);
            }
        }
        return value;
    }

}
