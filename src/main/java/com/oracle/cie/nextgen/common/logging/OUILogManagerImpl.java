/*
 * Runs a single shared log manager that writes the session log into a temporary directory and can
 * later copy it to a permanent one. The constructor reads the scratch path, log directory, level,
 * session timestamp and prefix from system properties. One of the setup methods then fixes
 * _destination and registers it with LogFactory, after which further setup calls on the instance
 * return early. The permanent location is passed through a properties file in the scratch path: a
 * caller stores a base directory under the key named by DefaultOraparamIni.getLogLocation,
 * getLogDir(true) turns it into a logs directory and records the base, and copyToPermanentLocation
 * copies this session's files there.
 */
package com.oracle.cie.nextgen.common.logging;

import com.oracle.cie.common.comdev.ComdevHelper;
import com.oracle.cie.common.util.Chmod;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.logging.LogFactory;
import com.oracle.cie.nextgen.common.NLS;
import com.oracle.cie.nextgen.common.ini.DefaultOraparamIni;
import com.oracle.cie.nextgen.common.utils.Bootstrap;
import com.oracle.cie.nextgen.common.utils.UtilityOps;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * OUILogManagerImpl is an implementation of the OUILogManager interface that manages the 
 * process by which log files are created.  Log messages are written to a log file in the 
 * temporary log directory, by default the Oracle Universal Installer 'scratch' location.
 * Eventually, all of the log files are required to be copied to a permanent log file
 * location, either <ORACLE_HOME>/cfgtoollogs/oui or <CENTRAL_INVENTORY>/logs.
 * <p>
 * The log file name is formed from a prefix followed by the session timestamp.  The prefix
 * is taken from the system property oracle.installer.logPrefix, otherwise from
 * oracle.installer.operation, otherwise "nextgen".  A caller may choose another prefix or
 * destination by calling one of the setupLogging methods.
 */

public class OUILogManagerImpl implements OUILogManager {

    private static Logger _logger = Logger.getLogger(OUILogManagerImpl.class.getName());
    private static final String DEFAULT_PREFIX = "nextgen";
    private static final String LOG_EXTENSION = ".log";
    private static final String LOCKFILE_EXTENSION = ".lck";
    /**
     * The file stays in the scratch path even when oracle.installer.logPath moves the log
     * directory, so setup never changes where it is read or written.
     */
    private static final String PERM_LOG_PROPERTIES = "permLog.properties";
    /**
     * These logger names are used by implicit and destination-based setup when
     * oracle.installer.nextgenLogRoots is unset or empty.
     */
    private final static String[] NEXTGEN_LOG_ROOTS = {
                                                "com.oracle",
                                                "com.bea",
                                                "oracle.sysman",
                                                "oracle.cluster",
                                                "oracle.ops",
                                                "oracle.xml",
                                                "oracle.i18n",
                                                "oracle.glcm"
    };
    
    /**
     * This is created by the first successful getInstance call and reused afterwards.
     */
    private static OUILogManagerImpl _instance = null;

    private Level _level;
    private String _logDir;
    /**
     * The timestamp is fixed at construction. It forms part of the log file name, and
     * copyToPermanentLocation uses it to pick this session's files.
     */
    private String _timestamp;
    private String _scratchPath;
    /**
     * This stays null until a setup method fixes the log file. The setup methods check it to
     * return early, and getLogPath returns null while it is unset.
     */
    private String _destination;
    private String _prefix;
    /**
     * Only getLogDir(true) sets this, and only when it resolves a location, so it can still hold a
     * base from an earlier successful call.
     */
    private File _permanentLogDirBase;

    protected OUILogManagerImpl() throws LoggingException {
        // Set up the temporary log directory
        try {
            _scratchPath = Bootstrap.initScratchLoc();
        } catch (IOException ioe) {
            throw new LoggingException(ioe.getLocalizedMessage());
        }
        // oracle.installer.logPath overrides the scratch path as the log directory; createDir must
        // then accept it or construction fails.
        _logDir = System.getProperty("oracle.installer.logPath", _scratchPath);
        if (createDir(_logDir) == null) {
            throw new LoggingException(NLS.getMsg("OUILogManagerImpl.invalidLogPath", _logDir));
        }
        _level = calculateLogLevel();
        _timestamp = UtilityOps.getSessionTimeStamp();
        // Set the log prefix, falling back to the operation name and then the default prefix.
        _prefix = System.getProperty("oracle.installer.logPrefix");
        // An empty oracle.installer.logPrefix counts as unset. oracle.installer.operation is used
        // exactly as given, so an empty operation property gives an empty prefix rather than
        // nextgen.
        if (StringUtil.isNullOrEmpty(_prefix)) {
            _prefix = System.getProperty("oracle.installer.operation", DEFAULT_PREFIX);
        }
    }

    /**
     * Get the singleton instance.
     */
    protected static synchronized OUILogManagerImpl getInstance() throws LoggingException {
        // If the constructor throws, _instance stays null and the next call tries again. Because
        // the method is synchronized, concurrent first calls build only one instance.
        if (_instance == null) {
            _instance = new OUILogManagerImpl();
        }
        return _instance;
    }
    
    @Override
    public void setupLogging() {
        // Passing nulls keeps the level, prefix and directory fixed at construction.
        setupLogging(false, null, null, null);
     }

    @Override
    public void setupLogging(String logPrefix) {
        // Only the prefix is overridden; a null or empty prefix keeps the constructor's value.
        setupLogging(false, logPrefix, null, null);
    }

    @Override
    public synchronized void setupLogging(boolean exclusive, String logPrefix, String logLevel, String logDir) {
        // Each instance of this class will setup logging only once; subsequent calls
        // are ignored.
        if (_destination != null) {
            return;
        }
        // calculateLogLevel still returns FINEST when oracle.installer.debug is true, whatever
        // level is named here.
        if (!StringUtil.isNullOrEmpty(logLevel)) {
            _level = calculateLogLevel(logLevel);
        }
        if (!StringUtil.isNullOrEmpty(logPrefix)) {
            _prefix = logPrefix;
        }
        if (!StringUtil.isNullOrEmpty(logDir)) {
            _logDir = logDir;
        }
        // For _logDir /tmp/x, prefix install and timestamp T this gives /tmp/x/installT.log. It is
        // assigned before LogFactory is called, so this instance will not try setup again even if
        // the call below reports an earlier setup.
        _destination = _logDir + File.separator + deriveSimpleLogName(_prefix, _timestamp);
        
        // An empty root array is passed here. A false result means LogFactory was already set up;
        // that is only logged, and _destination keeps the value derived above.
        if (! LogFactory.getFactory().setupLogging(_destination, 
                _level.toString(), exclusive, new String[] { })) {
            _logger.finer("setupLogging was previously invoked, ignoring destination "
                                  + _destination);
        }
    }
        
    /**
     * This method internally invokes LogFactory.setupLogging to register the log appender
     * with the loggers returned by getNextGenLogRoots.
     */
    @Override
    public synchronized void implicitSetupLogging() {
        // Each instance of this class will setup logging only once; subsequent calls
        // are ignored.
        if (_destination != null) {
            return;
        }
        // The constructor's prefix, level and directory are used unchanged, and the appender is
        // registered on the roots from getNextGenLogRoots.
        _destination = _logDir + File.separator + deriveSimpleLogName(_prefix, _timestamp);

        String[] logRoots = getNextGenLogRoots();
        // Any Throwable from LogFactory is printed and swallowed. _destination is already set by
        // then, so a later setup call on this instance returns early instead of retrying.
        try {
            if (! LogFactory.getFactory().setupLogging(_destination, 
                                                       _level.toString(), 
                                                       false,
                                                       logRoots)) {
                _logger.finer("setupLogging was previously invoked, ignoring destination "
                              + _destination);
            }
        }
        catch (Throwable t) {
            System.out.println(t.getMessage());
            t.printStackTrace();
        }
    }
    
    /**
     * This method internally invokes LogFactory.setupLogging to register the log appender.
     */
    @Override
    public synchronized void setupLogging(String logLevel, String destination)
    throws LoggingException {
        if (_destination != null) {
            _logger.finer("setupLogging was previously invoked, ignoring destination "
                                  + destination);
            return;
        }
        
        // A missing destination is rejected with an unchecked exception before the file system is
        // touched.
        if (StringUtil.isNullOrEmpty(destination)) {
            throw new IllegalArgumentException("destination is null or empty");
        }
        // Try to determine the given destination's log dir
        String logDir = (new File(destination)).getParent();
        if (createDir(logDir) == null) {
            throw new LoggingException(NLS.getMsg("OUILogManagerImpl.invalidLogPath", logDir));
        }
        // The level is kept in a local variable so that the instance fields change only after
        // LogFactory accepts the destination.
        Level level = calculateLogLevel(logLevel);
        String[] logRoots = getNextGenLogRoots();

        try {
            // Only a true result updates _level, _destination and _logDir. On false, _destination
            // stays null, so a later setup call on this instance may still proceed.
            if (! LogFactory.getFactory().setupLogging(destination, 
                                                       level.toString(), 
                                                       false,
                                                       logRoots)) {
                _logger.finer("setupLogging was previously invoked, ignoring destination " + destination);
            }
            else {
                _level = level;
                _destination = destination;
                _logDir = logDir;
            }
        }
        catch (Throwable t) {
            // Any failure from LogFactory is echoed to standard output and rethrown with the
            // original Throwable as its cause.
            System.out.println(t.getMessage());
            throw new LoggingException(t);
        }
    }

    /**
     * Return the root logger level
     */
    @Override
    public Level getRootLoggersLevel() {
        return LogFactory.getFactory().getRootLevel();
    }

    /**
     * Set the root logger level
     */
    @Override
    public void setRootLoggersLevel(Level level) {
        // _level is not updated here, so it keeps the value chosen at setup.
        LogFactory.getFactory().changeGlobalLogLevel(level);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void populatePermLogProperties(String key, String val) {
        // The single pair is wrapped so that all merging and storing happens in one place.
        // Properties.put throws NullPointerException for a null key or value.
        Properties p = new Properties();
        p.put(key, val);
        populatePermLogProperties(p);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void populatePermLogProperties(Properties props) {
        _logger.finer("populatePermLogProperties");
        File f = new File(_scratchPath, PERM_LOG_PROPERTIES);
        Properties newProps;
        // If the file exists, its stored entries are loaded and the new ones are laid over them,
        // so a repeated key takes the newest value. Otherwise the caller's own Properties object
        // is stored as given.
        if (f.exists()) {
            newProps = getPermLogProperties();
            newProps.putAll(props);
        }
        else {
            newProps = props;
        }
        OutputStream os = null;
        try {
            // The whole file is rewritten on each call. A write failure is only logged at FINER,
            // so callers get no error.
            os = new FileOutputStream(f);
            newProps.store(os, null);
        }
        catch (IOException ioe) {
            _logger.finer("Caught exception " + ioe + " trying to populate " +
            		f.getPath());
        }
        finally {
            if (os != null) {
                try {
                    os.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Properties getPermLogProperties() {
        // Never returns null. A missing file gives empty properties, and a read error returns
        // whatever was loaded before it.
        Properties props = new Properties();
        File f = new File(_scratchPath, PERM_LOG_PROPERTIES);
        InputStream is = null;
        try {
            is = new FileInputStream(f);
            props.load(is);
        }
        catch (FileNotFoundException fnfe) {
            _logger.finer("File not found: " + f.getPath());
        }
        catch (IOException ioe) {
            _logger.finer("Caught exception " + ioe + " trying to load " +
                    "logging properties from " +
                    f.getPath());
        } finally {
            if (is != null){
                try {
                is.close();
                } catch (Exception e) {
                }
            }
        }
        return props;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public String getLogPrefix() {
        return _prefix;
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public File getLogPath(boolean returnPermanent) {
        File result = null;
        // A null destination wins first, so even a permanent request gives null until setup has
        // run.
        if (_destination == null) {
            _logger.finer("Unable to determine log file: setupLogging has not " +
                    "been called");
        }
        else if (returnPermanent) {
            // getLogDir(true) also records the permanent base directory as a side effect.
            File logDir = getLogDir(true);
            if (logDir == null) {
                _logger.finer("Unable to determine permanent log file "
                        + "because permanent directory is not yet known");
            }
            else {
                // The permanent file keeps the temporary file's name: destination
                // /tmp/x/installT.log with permanent directory /h/cfgtoollogs/oui gives
                // /h/cfgtoollogs/oui/installT.log. If that name was already taken during copying,
                // the copy may have a numbered name instead.
                result = new File(logDir,
                    (new File(_destination).getName()));
            }
        }
        else {
            result = new File(_destination);
        }

        return result;
    }

    /**
     * Set the permanent log directory base.
     */
    private void setPermanentLogDirBase(File base) {
        _permanentLogDirBase = base;
    }

    /**
     * Get the permanent log directory base.
     */
    private File getPermanentLogDirBase() {
        return _permanentLogDirBase;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public File getLogDir(boolean returnPermanent) {
        File result = null;
        if (returnPermanent) {
            // The name returned here is both the key looked up in permLog.properties and the
            // selector for the subdirectory; the stored value is the base directory.
            String logLocationProp = DefaultOraparamIni.getLogLocation();
            Properties props = getPermLogProperties();
            String val = props.getProperty(logLocationProp);
            if (StringUtil.isNullOrEmpty(val)) {
                _logger.finer("Value of property " + logLocationProp +
                        " not defined in permLog.properties");
            }
            else if (logLocationProp.equals("CENTRAL_INVENTORY")) {
                // The base is recorded here because copyToPermanentLocation reads it back to check
                // that the base exists.
                setPermanentLogDirBase(new File(val));
                result = new File(val, LOG_DIR_CENTRAL_INVENTORY);
            }
            else if (logLocationProp.equals("ORACLE_HOME")) {
                setPermanentLogDirBase(new File(val));
                result = new File(val, LOG_DIR_ORACLE_HOME);
            }
            else {
                // Any other key name gives a null result.
                _logger.finer("Unexpected value of " +
                        "LOG_LOCATION" +
                        " property: " +
                        logLocationProp);
            }
        }
        else {
            // The temporary directory is returned without checking that it still exists; setup may
            // have changed _logDir from its constructor value.
            result = new File(_logDir);
        }

        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void copyToPermanentLocation() throws LoggingException {
        File temporaryLogDir = getLogDir(false);
        // This must run before getPermanentLogDirBase, because getLogDir(true) is what records the
        // base.
        File permanentLogDir = getLogDir(true);
        File permanentLogDirBase = getPermanentLogDirBase();
        if (temporaryLogDir == null) {
            throw new LoggingException(NLS.getMsg("OUILogManagerImpl." + "nullTemporaryLogDir"));
        }
        if (permanentLogDir == null) {
            throw new LoggingException(NLS.getMsg("OUILogManagerImpl." + "nullPermanentLogDir"));
        }
        if (permanentLogDirBase == null) {
            throw new LoggingException(NLS.getMsg("OUILogManagerImpl." + "nullPermanentLogDirBase"));
        }
        // The base must already exist as a directory; only the logs subdirectory beneath it is
        // created below.
        if (!permanentLogDirBase.exists() ||
            !permanentLogDirBase.isDirectory()) {
            throw new LoggingException(
                NLS.getMsg("OUILogManagerImpl.invalidPermanentLogDirBase",
                           permanentLogDirBase.getAbsolutePath()));
        }
        // File.equals compares the path text, so one directory written two different ways is
        // treated as two different directories and copied.
        if (!temporaryLogDir.equals(permanentLogDir)) {
            // Copy only this session's log files, skipping lock files
            File[] toBeCopied =
                temporaryLogDir.listFiles(new FileFilter() {
                                              @Override
                                              public boolean accept(File f) {
                                                  // A file is selected when its name contains the
                                                  // session timestamp anywhere, so other files from
                                                  // this session are copied along with the main log;
                                                  // .lck lock files are skipped.
                                                  return f != null &&
                                                      f.isFile() &&
                                                      (f.getName().indexOf(_timestamp) != -1) &&
                                                      !f.getName().endsWith(LOCKFILE_EXTENSION);
                                              }
                                          });
            // listFiles returns null when the directory cannot be read or is not a directory.
            if (toBeCopied == null) {
                throw new LoggingException(NLS.getMsg("OUILogManagerImpl.invalidLogPath",
                                                      temporaryLogDir.getAbsolutePath()));
            }
            // createDir accepts an existing writable directory or creates the missing path.
            File toDir = createDir(permanentLogDir.getAbsolutePath());
            if (toDir == null) {
                throw new LoggingException(NLS.getMsg("OUILogManagerImpl.invalidPermanentLogDir",
                                                      permanentLogDir.getAbsolutePath()));
            }
            try {
                for (File from : toBeCopied) {
                    String fromName = from.getName();
                    int suffix = 0;
                    File toPath = new File(toDir, fromName);
                    // Existing files are never overwritten. If installT.log is taken,
                    // installT.log.1 is tried, then installT.log.2, and so on until a free name is
                    // found.
                    while (toPath.exists()) {
                        toPath = new File(toDir, fromName + "." + Integer.toString(++suffix));
                    }
                    // The first IOException ends the loop; files already copied are left in the
                    // permanent directory.
                    FileCopy.copy(from, toPath);
                    //Change file permission for log file to 640 on Unix systems
                    if (!ComdevHelper.isWindows()) {
                       // On hosts other than Windows each copy is set to mode 0640, which is
                       // read/write for the owner and read-only for the group.
                       Chmod.chmod(toPath.getAbsolutePath(),
                                  "0640",
                                  false);
                    }
                }
            }
            catch (IOException ioe) {
                throw new LoggingException(
                    NLS.getMsg("OUILogManagerImpl.copyFailed", ioe.getLocalizedMessage()));
            }
        }
        else {
            _logger.fine("The temporary and permanent log directories are " +
                    "identical, so logs are not copied");
        }
    }

    /**
     * Returns the directory only when it ends up writable: either an existing writable directory,
     * or a missing path that mkdirs created in full. An existing plain file, an unwritable
     * directory, a null or empty name, or an exception all give null.
     */
    private static File createDir(String dirName) {
        if (!StringUtil.isNullOrEmpty(dirName)) {
            try {
                File f = new File(dirName);
                if (f.isDirectory() && f.canWrite()) {
                    return f;
                }
                else if (!f.exists() && f.mkdirs() && f.canWrite()) {
                    return f;
                }
            }
            catch (Exception e) {
                _logger.finer("Unable to create directory " + dirName +
                    ": " + e.getMessage());
            }
        }
        _logger.finer("Creating directory failed: " + dirName);
        return null;
    }

    /**
     * Returns the desired log level for this process, based on the system properties
     * oracle.installer.debug and oracle.installer.logLevel.  If oracle.installer.debug
     * is true, then the level is FINEST.  Otherwise, if oracle.installer.logLevel is set,
     * its parsed value is returned; if no valid value is set, the log level defaults to INFO.
     */
    public Level calculateLogLevel() {
        String logLevel = System.getProperty("oracle.installer.logLevel");
        return calculateLogLevel(logLevel);
    }

    public Level calculateLogLevel(String logLevel) {
        // Boolean.getBoolean is true only when the system property oracle.installer.debug holds
        // the text true, in any case.
        return calculateLogLevel(Boolean.getBoolean("oracle.installer.debug"),
                                 logLevel);
    }

    public Level calculateLogLevel(boolean debug, String logLevel) {
        Level result;
        // Debug mode takes priority over any named level.
        if (debug) {
            result = Level.FINEST;
        }
        else if (StringUtil.isNullOrEmpty(logLevel)) {
            result = Level.INFO;
        }
        else {
            try {
                // The text is trimmed and upper-cased, so " fine " becomes FINE. Level.parse also
                // accepts integer values such as 500, and any text it rejects falls back to INFO.
                result = Level.parse(logLevel.trim().toUpperCase());
            }
            catch (Exception e) {
                result = Level.INFO;
            }
        }
        return result;
    }

    /**
     * Returns a derived log name in the form <logPrefix><timestamp><LOG_EXTENSION>.
     * A null logPrefix is replaced by DEFAULT_PREFIX and a null timestamp by an
     * empty string.
     */
    private static String deriveSimpleLogName(String logPrefix,
                                              String timestamp) {

        if (logPrefix == null) {
            logPrefix = DEFAULT_PREFIX;
        }
        if (timestamp == null) {
            timestamp = "";
        }
        return (logPrefix + timestamp + LOG_EXTENSION);
    }

    @Override
    public String[] getNextGenLogRoots() {
        // The property is read as a comma-separated list with spaces around each comma and at both
        // ends dropped, so "a.b , c.d" gives two roots, a.b and c.d.
        String r = System.getProperty("oracle.installer.nextgenLogRoots");
        return StringUtil.isNullOrEmpty(r) ? 
                NEXTGEN_LOG_ROOTS : 
                r.trim().split("\\s*,\\s*");
    }
}
