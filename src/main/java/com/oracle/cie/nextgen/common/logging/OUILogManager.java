package com.oracle.cie.nextgen.common.logging;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;

/**
 * OUILogManager is an interface that manages the process by which log files are
 * created.  Log messages are written to a log file in a temporary log directory,
 * by default the Oracle Universal Installer 'scratch' location.  Eventually, all of the log files
 * are required to be copied to a permanent log file location, either
 * <ORACLE_HOME>/cfgtoollogs/oui or <CENTRAL_INVENTORY>/logs.
 * 
 */

public interface OUILogManager {

    /**
     * Path relative to the Oracle home. File.separator makes it "cfgtoollogs/oui" on Unix and
     * "cfgtoollogs\oui" on Windows. The implementation appends it to the home path recorded in the
     * permanent log properties when the log location is ORACLE_HOME.
     */
    public static final String LOG_DIR_ORACLE_HOME = "cfgtoollogs" + File.separator + "oui";
    /**
     * Path relative to the central inventory. It is used the same way when the log location is
     * CENTRAL_INVENTORY, giving for example "<inventory>/logs". Both values are relative and must
     * not begin with a separator, or the File constructor would not nest them under the base
     * directory.
     */
    public static final String LOG_DIR_CENTRAL_INVENTORY = "logs";

    /**
     * The setupLogging method must be called before using any of the Logger
     * methods to establish one or more appenders for the log file.  This method  
     * uses the default prefix, level and temporary logging directory.  
     * 
     * @exception LoggingException - if any fatal failure occurs
     */
    public void setupLogging() throws LoggingException;
    
    /**
     * The setupLogging method must be called before using any of the Logger
     * methods to establish one or more appenders for the log file.  This method
     * allows the caller to override the default log file prefix.  The log file
     * is named from the prefix followed by a session timestamp.
     * 
     * @param logPrefix String representing the prefix to be used in forming the 
     * log file name
     * @exception LoggingException - if any fatal failure occurs
     */
    public void setupLogging(String logPrefix) throws LoggingException;
    
    /**
     * The setupLogging method must be called before using any of the Logger
     * methods to establish one or more appenders for the log file.  This method allows
     * the caller to explicitly specify all parameters used in setting up log appenders.
     * 
     * @param exclusive boolean to specify whether the ouilogger should be
     * exclusive of anything configured in logging.properties (has no effect for implicit case)
     * @param logPrefix String representing the prefix to be used in forming the 
     * log file name
     * @param logLevel name of the log level to use
     * @param logDir directory in which the log file is created
     * @exception LoggingException - if any fatal failure occurs
     */
    public void setupLogging(boolean exclusive, String logPrefix, String logLevel, String logDir) throws LoggingException;

    /**
     * Set up logging similar to the above APIs, but register the log
     * appender with the loggers returned by getNextGenLogRoots.  This method uses
     * the log prefix, log level and log dir values as returned by the default
     * implementations.
     */
    public void implicitSetupLogging() throws LoggingException;
     
    /**
     * Set up logging similar to the above APIs, but only set up one appender using the
     * supplied destination and level.  This method does not try to derive leaf values
     * composing the log destination.
     */
    public void setupLogging(String logLevel, String destination) throws LoggingException;

    /**
     * returns an array of loggers for which to register the log appender.  The default
     * implementation returns com.oracle, com.bea, oracle.sysman, oracle.cluster,
     * oracle.ops, oracle.xml, oracle.i18n and oracle.glcm.  A subclass can override this
     * method to return desired loggers.  If there is a 'oracle.installer.nextgenLogRoots'
     * System property set, it is has precedence over the above mentioned package list.
     * @return array of loggers to be used in registering log appender.
     */
    public String[] getNextGenLogRoots();

    /**
     * Return the root logger level
     */
    public Level getRootLoggersLevel();

    /**
     * Set the root logger level
     */
    public void setRootLoggersLevel(Level level);

    /**
     * Populate a permanent log properties file with a single property.  The
     * permanent log properties file is stored in the temporary logging location.  
     * This method adds a property with the given key and val.  If a property with
     * the given key already exists, the property value is replaced.  
     */
    public void populatePermLogProperties(String key, String val);

    /**
     * Populate a permanent log properties file with all given properties.  The
     * permanent log properties file is stored in the temporary logging location.  
     * This method adds properties with the given key-value pairs.  If a property 
     * with a given key already exists, the property value is replaced.
     */
    public void populatePermLogProperties(Properties props);

    /**
     * Get permanent log properties from the temporary logging location.
     * If the permanent log properties file does not exist, an empty Properties
     * instance is returned.
     */
    public Properties getPermLogProperties();
    
    /**
     * @return String representing the prefix used in composing the file name
     * of the log file.
     */
    public String getLogPrefix();
    
    /**
     * Return the full path of the log file where logging operations write 
     * messages.  If the user wants the permanent log file, the user should call
     * this method with returnPermanent set to true.  In order to return the
     * permanent log file, however, the location into which logs will be copied
     * must be known.  Thus the method will return null if the permanent location is 
     * not yet known.  Setting returnPermanent to false results in a return
     * value consistent with logging operations, which should be in the 
     * temporary logging directory.
     * 
     * @param returnPermanent boolean that should be set to true if the file
     * name for the permanent log file is desired. 
     * @return File representing the full path of the log file.  A null value
     * is returned if logging has not been setup or if returnPermanent is true and
     * the permanent location for logs is not yet known.
     */
    public File getLogPath(boolean returnPermanent);

    /**
     * Return a File instance indicating the log directory.  If the user wants the
     * permanent log directory, the user should call this method with returnPermanent
     * set to true.  In order to return the permanent log directory, the permanent log
     * directory must be known.  Thus the method will return null if the permanent directory is
     * not yet known.  Setting returnPermanent to false results in a return
     * value consistent with logging operations, i.e., the temporary log directory.
     * 
     * @param returnPermanent boolean that should be set to true if the directory
     * for permanent log files is desired. 
     * @return File representing the log directory.  A null value
     * is returned if returnPermanent is true and the permanent log directory
     * is not yet known.
     */
    public File getLogDir(boolean returnPermanent);
    
    /**
     * Copies the log files of the current session from the temporary log
     * directory to the permanent location.
     *
     * @exception LoggingException - if any fatal failure occurs
     */
    public void copyToPermanentLocation() throws LoggingException;
}
