/*
 * Promotes a named set of distributions from the dev area of a metadata home to its prod area,
 * along with their feature sets, resource directories and jars, optional component-info files and
 * label-map references. The constructor checks the home directory, sets up console and file
 * logging, and calls loadMetaData, which fills fields with distribution loaders and the dev and
 * prod label maps. promote then plans dev-to-prod moves in ordered maps, rewrites both label maps,
 * and copies and removes files inside one external transaction. It runs validate and the metadata
 * validator, and moves the properties file last. On a dry run, commands are only logged, but local
 * saves, copies and deletes still happen.
 */
package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.IOUtil;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.Components;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.ComponentMapping;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.lbm.LabelMapReference;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.services.FileLocatorService;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * 
 * Processes a generic gdr-metadata directory located on disk and promotes the distributions 
 * listed in the promotion properties file under the dev area to the prod area.
 * 
 * The following rules are enforced 
 * There must be no choice elements in the feature set unless permitted.
 * There must be no optional components in the feature set.
 * 
 * Additionally associated feature sets and distributions are also promoted along with any 
 * associated component info entries and label-map entries.
 * 
 * The properties file should utilize the following
 * promotion.distributions comma-delimited distribution-name : distribution-version
 * promotion.choice.feature.names comma-delimited feature set names where choice constraints are allowed
 *    
 */
@SuppressWarnings("unused")
public class GdrLabelPromoter
{
/**
 * Records from this logger reach the handlers the constructor attaches to its parent logger,
 * because the reset there removes every handler set up earlier.
 */
private static final Logger _log = Logger.getLogger(GdrLabelPromoter.class.getName());
/**
 * Subdirectory name used under both dev and prod; it holds the <name>.properties input and the
 * <name>.log output.
 */
public static final String PROMOTION_DIRECTORY = "promotion";
/**
 * Comma-separated name:version pairs; for example "a:1, b:2" yields the references (a,1) and (b,2)
 * once each part is trimmed.
 */
public static final String DISTRIBUTIONS_PROPERTY = "promotion.distributions";
/**
 * Comma-separated feature set names whose component groups may use a choice constraint; names are
 * trimmed and then compared exactly, case included.
 */
public static final String CHOICE_FEATURES_PROPERTY = "promotion.choice.feature.names";

/**
 * The system property value is multiplied by 1000, so the default 1800 becomes 1800000. A value
 * given with -execTimeout on the command line goes to setExecTimeout without that scaling.
 */
private static final int DEFAULT_EXEC_TIMEOUT = Integer.getInteger("GdrLabelPromoter.default.exec.timeout", 1800) * 1000;

/**
 * Main promotion method
 * -dir directory containing the dev and prod gdr-metadata directories
 * -name name of promotion property file located under $root/dev/promotion/${name}.properties
 * -dryRun skip the ade commands unless "false" is given
 * -execTimeout optional timeout for the ade commands
 * 
 * @param args
 */
public static void main(String [] args)
{
    File dir = null;
    // Dry run is the default; only the value false, in any letter case, turns it off.
    boolean dryRun = true;
    String promotionName = null;
    // Stays null unless -execTimeout is given, which leaves the field default in place.
    Integer execTimeout = null;

    // Exactly two or three flag/value pairs are accepted. printUsage exits the VM, so nothing
    // after it runs on a bad count.
    if (args.length != 4 && args.length != 6)
        printUsage("Invalid command line arguments.");

    // Flags sit at even positions and each one consumes the following value, so with an even
    // argument count args[++x] stays in range. For example, "-dir d -name n" reads d and n. A
    // repeated flag keeps its last value.
    for (int x=0; x < args.length; x++)
    {
        if (args[x].equals("-dir"))
            dir = new File(args[++x]);
        else if (args[x].equals("-name"))
            promotionName = args[++x];
        else if (args[x].equals("-dryRun"))
            dryRun = !"false".equalsIgnoreCase(args[++x]);
        else if (args[x].equals("-execTimeout"))
            execTimeout = new Integer(args[++x]);
        else
            printUsage("Invalid command line argument: " + args[x]);
    }

    // The required flags are checked after parsing, so the order in which flags are given does not
    // matter.
    if (dir == null)
        printUsage("The \"-dir\" argument is required.");
    if (StringUtil.isNullOrEmpty(promotionName, true))
        printUsage("The \"-name\" argument is required.");

    try
    {
        // Construction already loads all metadata, so configuration errors surface before promote
        // runs any external command.
        GdrLabelPromoter promoter = new GdrLabelPromoter(dir, promotionName);
        if (execTimeout != null)
            promoter.setExecTimeout(execTimeout);            

        promoter.promote(dryRun);
    }
    catch (GdrLabelPromoterException error)
    {
        // A validation exception carries the full report in its message, so only that message is
        // printed; any other failure prints a stack trace. Either way the exit status is -1,
        // distinct from the usage exit status of 1.
        if (error.isValidationException())
        {
            System.out.println(error.getMessage());
        }
        else
            error.printStackTrace();

        System.exit(-1);
    }
}

/**
 * Prints the optional message and the usage line, then always exits the VM with status 1, so a
 * caller never continues past it.
 */
public static void printUsage(String message)
{
    if (!StringUtil.isNullOrEmpty(message, true))
        System.out.println(message);

    System.out.println("Usage: " + GdrLabelPromoter.class.getName() + " -dir <gdr-metadata-dir> -name <promotion-name> "
                       + "-dryRun <true/false>");
    System.exit(1);
}

private File _gdrMetaDataHome;
private String _promotionName;
private File _promotionPropertiesFile;
private File _promotionLogFile;
/**
 * Stays null when the choice property is absent, and validate then rejects every choice
 * constraint.
 */
private Collection<String> _choicePermittedFeatures;
private File _prodDir;
private File _devDir;
/**
 * One loader per configured distribution, in properties order; promote and validate both walk this
 * list.
 */
private List<DistributionLoader> _distributionLoaders;

/**
 * Read from the dev area at load time; the prod map is created empty when its file does not exist
 * yet.
 */
private LabelMap _devLabelMap;
private LabelMap _prodLabelMap;
/**
 * Keyed by feature set file, with each value joining that file's reasons with " and ".
 */
private Map<File, String> _validationFailures;
/**
 * Passed by invokeCommand to every external command it runs.
 */
private int _execTimeout = DEFAULT_EXEC_TIMEOUT;

/**
 * Validates the home directory and name, sets up logging, locates the properties file and loads
 * all metadata; any of these failures surfaces as GdrLabelPromoterException.
 */
public GdrLabelPromoter(File gdrMetaDataHome, String promotionName)
    throws GdrLabelPromoterException
{
    // Reset logging 
    LogManager.getLogManager().reset();

    // Configure CIE logging
    Logger logger = Logger.getLogger("com.oracle.cie");
    // The logger itself passes every level, and each handler filters by its own level. The reset
    // above drops all handlers, the default root console handler included, so records are not
    // printed twice.
    logger.setLevel(Level.FINEST);
    final ConsoleHandler consoleHandler = new ConsoleHandler();
    // Console level comes from GdrLabelPromoter.logLevel and defaults to INFO; an unknown level
    // name makes Level.parse throw IllegalArgumentException.
    consoleHandler.setLevel(Level.parse(System.getProperty("GdrLabelPromoter.logLevel", "INFO")));
    logger.addHandler(consoleHandler);

    _gdrMetaDataHome = gdrMetaDataHome;
    if (_gdrMetaDataHome == null)
        throw new GdrLabelPromoterException("The GDR meta-data home directory specified was null.");

    // isDirectory is false both for a missing path and for a plain file, so either case throws
    // here.
    if (!_gdrMetaDataHome.isDirectory())
        throw new GdrLabelPromoterException("The GDR meta-data home directory "
                + "specified did not exit or was not a directory.");

    if (StringUtil.isNullOrEmpty(promotionName, true))
        throw new GdrLabelPromoterException("The promotion name specified was or empty.");

    _promotionName = promotionName;

    _prodDir = new File(_gdrMetaDataHome, "prod");
    _devDir = new File(_gdrMetaDataHome, "dev");

    // Fails only when both areas are missing. If only prod exists, the properties check below
    // throws. If only dev exists, the mkdirs call below creates prod.
    if ((!_prodDir.exists()) && (!_devDir.exists()))
        throw new GdrLabelPromoterException("The GDR meta-data directory was invalid.  Unable to locate \"prod\" or \"dev\" in root dir "
                + _gdrMetaDataHome);

    // The log is kept in the prod area so that promote can register it as the last step of a
    // successful run.
    _promotionLogFile = new File(_prodDir, PROMOTION_DIRECTORY + File.separator + _promotionName + ".log");

    // Creates prod/promotion, and prod itself when absent, before FileHandler opens the file.
    _promotionLogFile.getParentFile().mkdirs();
    try
    {
        FileHandler fileHandler = new FileHandler(_promotionLogFile.getPath());
        // Each line is stamped with the time of formatting rather than the record's own time. It
        // holds the raw message text without parameter substitution or any attached throwable.
        fileHandler.setFormatter(new Formatter()
        {
            @Override
            public String format(LogRecord record)
            {
                return new Date() + " " + record.getLevel() + " " + record.getSourceClassName() + " " + record.getSourceMethodName() + " - "
                       + record.getMessage() + "\n";
            }
        });

        // File level defaults to FINER, so the file also keeps the path-checking messages that the
        // INFO console level hides.
        fileHandler.setLevel(Level.parse(System.getProperty("GdrLabelPromoter.logFileLevel", "FINER")));
        logger.addHandler(fileHandler);
    }
    catch (IOException ioe)
    {
        throw new GdrLabelPromoterException("Failed to configure logging to " + _promotionLogFile, ioe);
    }

    // The level guards skip building message strings when the level is disabled.
    if (_log.isLoggable(Level.FINE))
        _log.fine("Using GDR meta-data home " + gdrMetaDataHome);

    if (_log.isLoggable(Level.FINE))
        _log.fine("Using promotion name " + promotionName);

    if (_log.isLoggable(Level.FINER))
        _log.finer("Using prod directory " + _prodDir);

    if (_log.isLoggable(Level.FINER))
        _log.finer("Using dev directory " + _devDir);

    // Input is read from dev/promotion/<name>.properties; promote moves this file to the matching
    // prod path once everything validates.
    _promotionPropertiesFile = new File(_devDir, PROMOTION_DIRECTORY + File.separator + _promotionName + ".properties");
    if (!_promotionPropertiesFile.exists() || !_promotionPropertiesFile.isFile())
        throw new GdrLabelPromoterException("The promotion properties file did not exist " + _promotionPropertiesFile);

    // Metadata is loaded eagerly, so the object is ready for promote or validate right after
    // construction.
    loadMetaData();
}

/**
 * Get the execution timeout for external commands.
 * @return int
 */
public int getExecTimeout()
{
    return _execTimeout;
}

/**
 * Set the execution timeout for external commands.
 * @param execTimeout int
 */
public void setExecTimeout(int execTimeout)
{
    _execTimeout = execTimeout;
}

/**
 * Returns the feature set validation failures recorded by the last call to validate().
 * Null until validate() has run.
 * @return Map keyed off files with associated failure values
 */
public Map<File, String> getValidationFailures()
{
    return _validationFailures;
}

/**
 * Loads the GDR meta-data
 * @throws GdrLabelPromoterException
 */
public void loadMetaData()
    throws GdrLabelPromoterException
{
    Properties properties = new Properties();

    try
    {
        if (_log.isLoggable(Level.FINE))
            _log.fine("Loading promotion properties file " + _promotionPropertiesFile);

        // The constructor has already checked that this file exists, so a failure here comes from
        // opening or reading it.
        FileInputStream fis = new FileInputStream(_promotionPropertiesFile);
        properties.load(fis);
        fis.close();
    }
    catch (IOException ioe)
    {
        throw new GdrLabelPromoterException("Error loading the promotion properties file " + _promotionPropertiesFile);
    }

    Reference[] distributionRefs;
    // This property is required; a missing or blank value throws before anything else is parsed.
    String property = properties.getProperty(DISTRIBUTIONS_PROPERTY);
    if (_log.isLoggable(Level.FINEST))
        _log.finest("Using \"" + DISTRIBUTIONS_PROPERTY + "\" property value " + property);

    if (StringUtil.isNullOrEmpty(property, true))
    {
        throw new GdrLabelPromoterException("The promotion properties file is missing the required property \"" + DISTRIBUTIONS_PROPERTY
                + "\" : " + _promotionPropertiesFile);
    }

    // Each entry must split on ':' into exactly two parts. " b:2" becomes (b,2) after trimming,
    // while "b" or "b:2:3" throws. An empty middle entry, as in "a:1,,b:2", also throws, whereas
    // split drops a trailing comma.
    String[] split = property.split(",");
    distributionRefs = new Reference[split.length];
    int y = 0;
    for (String s: split)
    {
        String[] nameVersion = s.split(":");
        if (nameVersion.length != 2)
            throw new GdrLabelPromoterException("The \"" + DISTRIBUTIONS_PROPERTY
                    + "\" property value specified was incorrectly formatted." + property);
        distributionRefs[y++] = new QuickReference(nameVersion[0].trim(), nameVersion[1].trim());
    }

    // Add any permitted choice features
    property = properties.getProperty(CHOICE_FEATURES_PROPERTY);
    if (_log.isLoggable(Level.FINEST))
        _log.finest("Using \"" + CHOICE_FEATURES_PROPERTY + "\" property value " + property);

    // Allow unspecified features
    if (!StringUtil.isNullOrEmpty(property, true))
    {
        // Entries are trimmed but kept even when empty; validate matches feature names against
        // them exactly.
        _choicePermittedFeatures = new ArrayList<String>();

        split = property.split(",");
        for (String s: split)
        {
            _choicePermittedFeatures.add(s.trim());
        }

    }

    // split drops trailing empty strings, so a value of only "," gives an empty array and is
    // rejected here.
    if ((distributionRefs == null) || (distributionRefs.length < 1))
        throw new GdrLabelPromoterException("No distribution references were specified.");

    // Look for superseded files only in the prod and or dev directories
    List<File> gdrOnlyLocations = new ArrayList<File>();
    gdrOnlyLocations.add(_prodDir);
    gdrOnlyLocations.add(_devDir);

    // The locator service is obtained for this home directory and given prod first, then dev, as
    // its locations.
    FileLocatorService fileLocatorService = DistributionHelper.getInstance().getFileLocatorService(_gdrMetaDataHome);
    fileLocatorService.setLocations(gdrOnlyLocations);

    try
    {
        // One MetaDataHome is shared by every loader created below.
        MetaDataHome metaDataHome = new MetaDataHome(_gdrMetaDataHome);

        List<Distribution> distributions = new ArrayList<Distribution>();

        // All definitions are loaded before any loader is created, so a bad reference fails before
        // loader creation starts.
        for (Reference distributionRef: distributionRefs)
        {
            if (_log.isLoggable(Level.FINER))
                _log.finer("Loading distribution definition for " + distributionRef);

            Distribution distribution =
                DistributionHelper.getInstance().getDistribution(_gdrMetaDataHome, distributionRef.getName(),
                                                                 distributionRef.getVersion());

            if (_log.isLoggable(Level.FINER))
                _log.finer("Loaded distribution definition for " + distribution + " from "
                           + distribution.getDistributionFileLocation());
            distributions.add(distribution);
        }

        _distributionLoaders = new ArrayList<DistributionLoader>();

        for (Distribution distribution: distributions)
        {
            if (_log.isLoggable(Level.FINER))
                _log.finer("Creating distribution loader for " + distribution);
            // Loaders are created in the same order as the references in the properties value.
            DistributionLoader distributionLoader = DistributionLoaderFactory.getDistributionLoader(metaDataHome, distribution);
            _distributionLoaders.add(distributionLoader);
        }

        // The dev map is read without an existence check, unlike the prod file below.
        File labelMapFile = new File(_devDir, LabelMapHelper.getInstance().getPath() + File.separator + "label-map.xml");
        _devLabelMap = LabelMapHelper.getInstance().getRootWrapper(labelMapFile);

        labelMapFile = new File(_prodDir, LabelMapHelper.getInstance().getPath() + File.separator + "label-map.xml");
        // A missing prod map becomes an empty wrapper bound to the prod path, so promote later
        // registers it with mkelem instead of checking it out.
        if (labelMapFile.exists())
        {
            _prodLabelMap = LabelMapHelper.getInstance().getRootWrapper(labelMapFile);
        }
        else
        {
            _prodLabelMap = LabelMapHelper.getInstance().getRootWrapper();
            _prodLabelMap.setLabelMapLocation(labelMapFile);
        }
    }
    catch (Exception e)
    { 
        // Any loading failure, checked or runtime, is wrapped with its cause.
        throw new GdrLabelPromoterException(e);
    }
}

/**
 *  Promote any distributions and feature sets 
 */
public void promote(boolean dryRun)
    throws GdrLabelPromoterException
{
    // Every step up to the final log registration runs inside this try, so any exception aborts
    // the transaction before it is rethrown.
    try
    {
        // Always executed, even on a dry run, because the flag is passed as false. Its output is
        // ignored, and a failure here aborts the run early.
        invokeCommand(false, "ade", "pwv");

        // Insertion-ordered maps from dev source to prod target. The first holds files that are
        // copied and later removed with rm, the second holds jars that are copied and deleted
        // locally, and the third holds directories created with mkdir and later removed. Each
        // resources root is inserted ahead of the entries found under it.
        Map<File, File> filesToPromote = new LinkedHashMap<File, File>();
        Map<File, File> filesToCopy = new LinkedHashMap<File, File>();
        Map<File, File> dirsToPromote = new LinkedHashMap<File, File>();

        // Collapses feature sets that are equal when several distributions share them, so each is
        // planned once.
        Set<FeatureSet> features = new LinkedHashSet<FeatureSet>();

        // Process distributions
        for (DistributionLoader distributionLoader: _distributionLoaders)
        {
            // A distribution must be new to prod; unlike feature sets and component-info files, an
            // existing prod definition stops the whole promotion.
            File prodLocation =
                new File(_prodDir, DistributionHelper.getInstance().getPath() + File.separator
                         + DistributionHelper.getInstance().getDistributionFileName(distributionLoader.getDistributionName(),
                                                                                    distributionLoader.getDistributionVersion()));
            if (_log.isLoggable(Level.FINER))
                _log.finer("Checking prod area for distribution definition " + distributionLoader + " at " + prodLocation);

            if (prodLocation.exists())
            {
                throw new GdrLabelPromoterException("The distribution " + distributionLoader
                        + " was found already in the promoted area at " + prodLocation);
            }

            if (_log.isLoggable(Level.FINER))
                _log.finer("Distribution definition " + distributionLoader + " not found in " + "prod" + " area.");

            // The dev path is built with the same helper as the prod path and must equal, as a
            // File path, the location the loader read from. A relative versus absolute form of the
            // same file also counts as a mismatch.
            File devLocation =
                new File(_devDir, DistributionHelper.getInstance().getPath() + File.separator
                         + DistributionHelper.getInstance().getDistributionFileName(distributionLoader.getDistributionName(),
                                                                                    distributionLoader.getDistributionVersion()));

            if (_log.isLoggable(Level.FINER))
                _log.finer("Checking dev area for distribution definition " + distributionLoader + " at " + devLocation);

            if (!devLocation.exists())
            {
                throw new GdrLabelPromoterException("Unable to locate distribution definition for " + distributionLoader + " under "
                        + "prod" + " or " + "dev" + " area of meta-data home directory " + _gdrMetaDataHome);
            }

            // Check but should be the same
            if (!devLocation.equals(distributionLoader.getDistribution().getDistributionFileLocation()))
            {
                throw new GdrLabelPromoterException("The loaded location and meta-data home location of the distribution definition did not match. ["
                        + distributionLoader.getDistribution().getDistributionFileLocation() + "] vs. [" + devLocation + "]");
            }

            _log.info("Adding distribution file for promotion from [" + devLocation + "] to [" + prodLocation + "]");
            // Only pairs are recorded in this pass; nothing is copied until every distribution and
            // feature set has passed its checks.
            filesToPromote.put(devLocation, prodLocation);

            // Each distribution needs a matching info file in dev and none in prod.
            File distributionInfoDevLocation =
                new File(_devDir, DistributionInfoHelper.getInstance().getPath() + File.separator
                         + DistributionInfoHelper.getInstance().getDistributionInfoFileName(distributionLoader.getDistributionName(),
                                                                                            distributionLoader.getDistributionVersion()));

            if (!distributionInfoDevLocation.exists())
            {
                throw new GdrLabelPromoterException("Unable to locate corresponding distribution info file "
                        + distributionInfoDevLocation);
            }

            File distributionInfoProdLocation =
                new File(_prodDir, DistributionInfoHelper.getInstance().getPath() + File.separator
                         + DistributionInfoHelper.getInstance().getDistributionInfoFileName(distributionLoader.getDistributionName(),
                                                                                            distributionLoader.getDistributionVersion()));

            if (distributionInfoProdLocation.exists())
            {
                throw new GdrLabelPromoterException("Found distribution info file already in promoted area "
                        + distributionInfoDevLocation);
            }

            _log.info("Adding distribution info file for promotion from [" + distributionInfoDevLocation + "] to ["
                      + distributionInfoProdLocation + "]");
            filesToPromote.put(distributionInfoDevLocation, distributionInfoProdLocation);

            // Resources live in <distribution path>/resources/<formatted name-version>. The
            // directory must exist and, after the global exclude filter, hold at least one entry.
            File resourcesDevDir =
                new File(_devDir, DistributionHelper.getInstance().getPath() + File.separator + "resources" + File.separator
                         + DistributionHelper.getFormattedNameVersion(distributionLoader.getDistributionName(),
                                                                      distributionLoader.getDistributionVersion()));

            if (!resourcesDevDir.isDirectory())
            {
                throw new GdrLabelPromoterException("Unable to locate corresponding distribution resources directory "
                        + resourcesDevDir);
            }

            // Validate files exist if this is a required directory
            Set<File> resourceFiles = IOUtil.getFiles(resourcesDevDir, ComponentHelper.getInstance().getGlobalExcludeFileFilter());
            // A null result and an empty result are both rejected.
            if ((resourceFiles == null) || resourceFiles.isEmpty())
            {
                throw new GdrLabelPromoterException("Unable to locate any resource files under corresponding distribution resources directory "
                        + resourcesDevDir);
            }

            File resourcesProdDir =
                new File(_prodDir, DistributionHelper.getInstance().getPath() + File.separator + "resources" + File.separator
                         + DistributionHelper.getFormattedNameVersion(distributionLoader.getDistributionName(),
                                                                      distributionLoader.getDistributionVersion()));
            if (resourcesProdDir.exists())
            {
                throw new GdrLabelPromoterException("Found distribution resources directory already in promoted area "
                        + resourcesProdDir);
            }

            _log.info("Adding distribution resources directory for promotion from [" + resourcesDevDir + "] to [" + resourcesProdDir
                      + "]");
            // The root is inserted before its contents, so prod directories are created parent
            // first by the mkdir loop.
            dirsToPromote.put(resourcesDevDir, resourcesProdDir);

            // Each entry is mapped to the same relative spot under the prod root. Directories join
            // dirsToPromote, everything else joins filesToPromote, and an existing prod target
            // aborts the promotion.
            for (File resourceFile: resourceFiles)
            {
                // Map the dev path to the matching prod path
                File resourceProdFile = toProdFile(resourceFile, resourcesDevDir, resourcesProdDir);

                if (resourceProdFile.exists())
                {
                    throw new GdrLabelPromoterException("Found distribution resources file already in promoted area " + resourceProdFile);
                }

                _log.info("Adding distribution resources file/directory for promotion from [" + resourceFile + "] to [" + resourceProdFile
                          + "]");
                if (resourceFile.isDirectory())
                    dirsToPromote.put(resourceFile, resourceProdFile);
                else
                    filesToPromote.put(resourceFile, resourceProdFile);
            }

            // The jar goes to filesToCopy, so it is copied and its dev copy deleted locally,
            // rather than removed with an rm command.
            File resourceDevJar =
                new File(_devDir, DistributionHelper.getInstance().getPath() + File.separator
                         + DistributionHelper.getInstance().getResourceLocation(distributionLoader.getDistributionName(),
                                                                                distributionLoader.getDistributionVersion()));

            if (!resourceDevJar.exists())
            {
                throw new GdrLabelPromoterException("Unable to locate resource jar " + resourceDevJar);
            }

            File resourceProdJar =
                new File(_prodDir, DistributionHelper.getInstance().getPath() + File.separator
                         + DistributionHelper.getInstance().getResourceLocation(distributionLoader.getDistributionName(),
                                                                                distributionLoader.getDistributionVersion()));

            _log.info("Adding distribution resources jar for copy from [" + resourceDevJar + "] to [" + resourceProdJar + "]");
            filesToCopy.put(resourceDevJar, resourceProdJar);

            // Add any feature sets to be processed
            Set<FeatureSet> featureSets = distributionLoader.getFeatureSets();
            if (_log.isLoggable(Level.FINER))
                _log.finer("Adding " + featureSets.size() + " feature sets from distribution " + distributionLoader);

            // Feature sets are gathered from all distributions first and handled in one pass
            // afterwards.
            features.addAll(featureSets);
        }

        // Process any feature sets
        Set<ComponentReference> componentReferences = new HashSet<ComponentReference>();

        // A feature set already in prod is skipped whole. Because the skip comes before the
        // collection step, its component references are not used for component-info or label-map
        // work.
        for (FeatureSet feature: features)
        {
            File prodLocation =
                new File(_prodDir, FeatureSetHelper.getInstance().getPath() + File.separator
                         + FeatureSetHelper.getInstance().getFeatureSetFileName(feature.getName(), feature.getVersion()));

            if (_log.isLoggable(Level.FINER))
                _log.finer("Checking prod area for feature set definition " + feature + " at " + prodLocation);

            if (prodLocation.exists())
            {
                _log.info("Found feature set file " + prodLocation + " already in promoted area, skipping...");
                continue;
            }

            // Get component references for label-map processing later
            componentReferences.addAll(feature.getComponentReferences());

            if (_log.isLoggable(Level.FINER))
                _log.finer("Feature set definition " + feature.toString(false) + " not found in " + "prod" + " area.");

            File devLocation =
                new File(_devDir, FeatureSetHelper.getInstance().getPath() + File.separator
                         + FeatureSetHelper.getInstance().getFeatureSetFileName(feature.getName(), feature.getVersion()));

            if (_log.isLoggable(Level.FINER))
                _log.finer("Checking dev area for feature set definition " + feature + " at " + devLocation);

            // A feature set found in neither area stops the promotion, as does one whose loaded
            // file differs from the dev path.
            if (!devLocation.exists())
            {
                throw new GdrLabelPromoterException("Unable to locate feature set definition for " + feature.toString(false)
                        + " under " + "prod" + " or " + "dev" + " area of meta-data home directory "
                        + _gdrMetaDataHome);
            }

            // Check but should be the same
            if (!devLocation.equals(feature.getFeatureSetFileLocation()))
            {
                throw new GdrLabelPromoterException("The loaded location and meta-data home location of the feature set definition did not match. ["
                        + feature.getFeatureSetFileLocation() + "] vs. [" + devLocation + "]");
            }

            _log.info("Adding feature set file for promotion from [" + devLocation + "] to [" + prodLocation + "]");
            // The remaining checks mirror those for distributions, except that no info file is
            // needed.
            filesToPromote.put(devLocation, prodLocation);

            File resourcesDevDir =
                new File(_devDir, FeatureSetHelper.getInstance().getPath() + File.separator + "resources" + File.separator
                         + FeatureSetHelper.getFormattedNameVersion(feature.getName(), feature.getVersion()));

            if (!resourcesDevDir.isDirectory())
            {
                throw new GdrLabelPromoterException("Unable to locate corresponding feature set resources directory "
                        + resourcesDevDir);
            }

            // Validate files exist if this is a required directory
            Set<File> resourceFiles = IOUtil.getFiles(resourcesDevDir, ComponentHelper.getInstance().getGlobalExcludeFileFilter());
            if ((resourceFiles == null) || resourceFiles.isEmpty())
            {
                throw new GdrLabelPromoterException("Unable to locate any resource files under corresponding feature set resources directory "
                        + resourcesDevDir);
            }

            File resourcesProdDir =
                new File(_prodDir, FeatureSetHelper.getInstance().getPath() + File.separator + "resources" + File.separator
                         + FeatureSetHelper.getFormattedNameVersion(feature.getName(), feature.getVersion()));
            if (resourcesProdDir.exists())
            {
                throw new GdrLabelPromoterException("Found feature set resources directory already in promoted area "
                        + resourcesProdDir);
            }

            _log.info("Adding feature set resources directory for promotion from [" + resourcesDevDir + "] to [" + resourcesProdDir
                      + "]");
            dirsToPromote.put(resourcesDevDir, resourcesProdDir);

            for (File resourceFile: resourceFiles)
            {
                // Map the dev path to the matching prod path
                File resourceProdFile = toProdFile(resourceFile, resourcesDevDir, resourcesProdDir);

                if (resourceProdFile.exists())
                {
                    throw new GdrLabelPromoterException("Found feature set resources file already in promoted area " + resourceProdFile);
                }

                _log.info("Adding feature set resources file/directory for promotion from [" + resourceFile + "] to [" + resourceProdFile
                          + "]");
                if (resourceFile.isDirectory())
                    dirsToPromote.put(resourceFile, resourceProdFile);
                else
                    filesToPromote.put(resourceFile, resourceProdFile);
            }

            File resourceDevJar =
                new File(_devDir, FeatureSetHelper.getInstance().getPath() + File.separator
                         + FeatureSetHelper.getInstance().getResourceLocation(feature.getName(), feature.getVersion()));

            if (!resourceDevJar.exists())
            {
                throw new GdrLabelPromoterException("Unable to locate resource jar " + resourceDevJar);
            }

            File resourceProdJar =
                new File(_prodDir, FeatureSetHelper.getInstance().getPath() + File.separator
                         + FeatureSetHelper.getInstance().getResourceLocation(feature.getName(), feature.getVersion()));

            _log.info("Adding feature set resources jar for copy from [" + resourceDevJar + "] to [" + resourceProdJar + "]");
            filesToCopy.put(resourceDevJar, resourceProdJar);
        }

        if (filesToPromote.isEmpty())
            throw new GdrLabelPromoterException("Unable to locate any files to promote.");

        // Process any component definitions
        for (ComponentReference componentReference: componentReferences)
        {
            // Component-info files are optional: one already in prod is skipped, one found in dev
            // is promoted, and one in neither area is only logged at FINER.
            File prodLocation =
                new File(_prodDir, ComponentInfoHelper.getInstance().getPath() + File.separator
                         + ComponentInfoHelper.getInstance().getComponentInfoFileName(componentReference.getName(),
                                                                                      componentReference.getVersion()));

            if (_log.isLoggable(Level.FINER))
                _log.finer("Checking prod area for component-info definition " + componentReference + " at " + prodLocation);

            if (prodLocation.exists())
            {
                _log.info("Found component-info file " + prodLocation + " already in promoted area, skipping...");
                continue;
            }

            if (_log.isLoggable(Level.FINER))
                _log.finer("Component-info definition " + componentReference + " not found in " + "prod" + " area.");

            File devLocation =
                new File(_devDir, ComponentInfoHelper.getInstance().getPath() + File.separator
                         + ComponentInfoHelper.getInstance().getComponentInfoFileName(componentReference.getName(),
                                                                                      componentReference.getVersion()));

            if (_log.isLoggable(Level.FINER))
                _log.finer("Checking dev area for component-info definition " + componentReference + " at " + devLocation);

            if (devLocation.exists())
            {
                // Component info files are optional
                _log.info("Adding component-info file for promotion from [" + devLocation + "] to [" + prodLocation + "]");
                filesToPromote.put(devLocation, prodLocation);
            } 
            else
            {
                if (_log.isLoggable(Level.FINER))
                    _log.finer("Unable to locate component-info definition for " + componentReference + " under " + "prod"
                               + " or " + "dev" + " area of meta-data home directory " + _gdrMetaDataHome);
            }
        }

        // Validate any label-map mapping references 
        List<String> labelMapValidationFailures = new ArrayList<String>();

        List<ComponentMapping> prodMappings = _prodLabelMap.getMappings();
        List<ComponentMapping> devMappings = _devLabelMap.getMappings();
        List<ComponentMapping> removeDevMappings = new ArrayList<ComponentMapping>();
        ComponentMapping matching;

        Collection<ComponentMapping> devComponentMappings;
        Collection<ComponentMapping> prodComponentMappings;
        LabelMapReference labelMapReference;

        for (ComponentReference componentReference: componentReferences)
        {
            devComponentMappings = LabelMapHelper.getInstance().getMappingsForComponent(_devLabelMap, componentReference);
            prodComponentMappings = LabelMapHelper.getInstance().getMappingsForComponent(_prodLabelMap, componentReference);

            // Each component reference must appear in exactly one map. Present in both or in
            // neither is recorded as a failure, present only in prod means it is already promoted,
            // and present only in dev means it is moved below.
            if (!devComponentMappings.isEmpty() && !prodComponentMappings.isEmpty())
            {
                labelMapValidationFailures.add("Found entry for already promoted label-map component reference "
                        + componentReference + " in both dev and prod label map.");
                continue;
            }

            if (devComponentMappings.isEmpty())
            {
                if (prodComponentMappings.isEmpty())
                {
                    // These failures do not throw at once; they are gathered and reported after
                    // the file moves and the validators have run.
                    labelMapValidationFailures.add("Unable to locate entry for component " + componentReference
                            + " in dev or prod label map.");
                    continue;
                }
                else
                {
                    _log.info("Found existing entry for component [" + componentReference + "] in promoted label-map, skipping...");
                    continue;
                }
            }

            for (ComponentMapping mapping: devComponentMappings)
            {
                // A matching prod mapping receives the reference; otherwise a new mapping built
                // from the dev one is appended to the prod list. For example, a dev mapping
                // holding r1 and r2, where only r1 is promoted, keeps r2 and stays in dev.
                matching = LabelMapHelper.getInstance().getMatchingComponentMapping(mapping, prodMappings);
                if (matching == null)
                {
                    matching = new ComponentMapping(mapping);
                    prodMappings.add(matching);
                }

                labelMapReference = LabelMapHelper.getInstance().getLabelMapReference(mapping, componentReference);
                _log.info("Moving label-map component reference [" + labelMapReference + "] in mapping [" + mapping + "] from dev to prod.");
                matching.addComponent(labelMapReference);
                mapping.removeComponent(labelMapReference);

                // A dev mapping left with no components is queued here and removed only after all
                // references are processed.
                if (mapping.getComponents().isEmpty())
                    removeDevMappings.add(mapping);
            }
        }

        // Both maps change only in memory here; they reach disk when saved after the transaction
        // begins.
        devMappings.removeAll(removeDevMappings);
        _devLabelMap.setMappings(devMappings);
        _prodLabelMap.setMappings(prodMappings);

        // Label-map failures force a dry run
        if (!labelMapValidationFailures.isEmpty())
            dryRun = true;

        // Begin the ade transaction
        String qualifier = new SimpleDateFormat("yyMMdd.HHmm").format(Calendar.getInstance().getTime());
        // The name is promote_, the lowercased promotion name, an underscore and a yyMMdd.HHmm
        // stamp of the local time, so two runs of the same promotion within one minute get the
        // same name.
        String transactionName = "promote_" + _promotionName.toLowerCase() + "_" + qualifier;
        _log.info("Using transaction name " + transactionName);

        // When label-map failures forced a dry run, this and all later commands are only logged,
        // yet the local saves, copies and deletes below still run before the report is thrown.
        invokeCommand(dryRun, "ade", "begintrans", transactionName);

        // An existing prod map is checked out, deleted and rewritten from memory. A new one gets
        // its parent directories and is registered with mkelem before the save creates the file.
        if (_prodLabelMap.getLabelMapLocation().exists())
        {
            invokeCommand(dryRun, "ade", "co", "-nc", _prodLabelMap.getLabelMapLocation().getPath());
            _prodLabelMap.getLabelMapLocation().delete();
        }
        else
        {
            _prodLabelMap.getLabelMapLocation().getParentFile().mkdirs();
            invokeCommand(dryRun, "ade", "mkelem", "-nc", "-recursive", _prodLabelMap.getLabelMapLocation().getPath());
        }

        LabelMapHelper.getInstance().save(_prodLabelMap, _prodLabelMap.getLabelMapLocation());

        // The dev map was read at load time, so it is only checked out and rewritten.
        invokeCommand(dryRun, "ade", "co", "-nc", _devLabelMap.getLabelMapLocation().getPath());
        _devLabelMap.getLabelMapLocation().delete();
        LabelMapHelper.getInstance().save(_devLabelMap, _devLabelMap.getLabelMapLocation());

        File prodDir;
        // Creating prod directories first gives the copies below their parents; the local mkdirs
        // covers the dry-run case.
        for (File devDir: dirsToPromote.keySet())
        {
            prodDir = dirsToPromote.get(devDir);
            _log.info("Promoting directory " + prodDir);

            invokeCommand(dryRun, "ade", "mkdir", "-nc", "-recursive", prodDir.getPath());

            // On a dry run ade does not create the directory
            if (dryRun)
                prodDir.mkdirs();
        }

        File prodFile;
        // Each file is registered with mkelem before the copy writes its content. Dev copies stay
        // in place until the removal loop further down.
        for (File devFile: filesToPromote.keySet())
        {
            prodFile = filesToPromote.get(devFile);
            _log.info("Promoting file from " + devFile + " to " + prodFile);

            invokeCommand(dryRun, "ade", "mkelem", "-nc", "-recursive", prodFile.getPath());
            FileCopy.copy(devFile, prodFile);
        }

        // Jars are copied and their dev copies deleted locally right away, on every run including
        // dry runs, with no rm command. A dev jar that survives the delete fails the run.
        for (File devFile: filesToCopy.keySet())
        {
            prodFile = filesToCopy.get(devFile);
            invokeCommand(dryRun, "ade", "mkelem", "-nc", "-recursive", prodFile.getPath());

            _log.info("Copying and promoting file from " + devFile + " to " + prodFile);
            FileCopy.copy(devFile, prodFile);

            delete(devFile);
            if (devFile.exists())
                throw new GdrLabelPromoterException("File in dev area still exists after attempting to move " + devFile);
        }

        // Removing a dev resources directory also removes the files under it, which is why the
        // file loop below skips entries that no longer exist. A directory still present afterwards
        // fails the run.
        for (File devDir: dirsToPromote.keySet())
        {
            _log.info("Deleting directory " + devDir);
            invokeCommand(dryRun, "ade", "rm", "-force", devDir.getPath());

            if (dryRun)
                delete(devDir);

            if (devDir.exists())
                throw new GdrLabelPromoterException("Directory in dev area still exists after attempting to move " + devDir);
        }

        // Remove the files from dev
        for (File devFile: filesToPromote.keySet())
        {
            if (!devFile.exists())
                continue;
            _log.info("Deleting file " + devFile);
            // On a dry run, the local delete that follows does the removal that rm would have
            // done.
            invokeCommand(dryRun, "ade", "rm", "-force", devFile.getPath());

            if (dryRun)
                delete(devFile);

            if (devFile.exists())
                throw new GdrLabelPromoterException("File in dev area still exists after attempting to move " + devFile);
        }

        // Clear the cache to let the loader reload the latest files
        DistributionLoaderFactory.clearCache();

        _log.info("Running standard GDR meta-data validation.");
        String gdrMetaDataValidatorFailure = null;

        // A validator failure, whether thrown or reported through hasFailure, is captured as
        // report text instead of propagating, so it can be combined with the other failures below.
        GdrMetaDataValidator validator = new GdrMetaDataValidator(_gdrMetaDataHome);
        try
        {
            validator.validate();
            if (validator.hasFailure())
                throw new GdrException("GDR meta-data validation failed.");
        }
        catch (GdrException ge)
        {
            ByteArrayOutputStream failures = new ByteArrayOutputStream();
            PrintStream ps = new PrintStream(failures);
            GdrMetaDataValidator.printReport(validator, ps);
            gdrMetaDataValidatorFailure = failures.toString();
        }
        _log.info("Standard GDR promotion validation successful.");

        _log.info("Running GDR promotion validation.");
        // validate rescans every feature set of the loaders, including those skipped above because
        // they were already in prod.
        boolean validationClean = validate();

        // Allow the label-map and GDR validation messages to be displayed
        if ((!labelMapValidationFailures.isEmpty()) || (gdrMetaDataValidatorFailure != null) || (!validationClean))
        {
            // All three failure sources go into one message, and the validation flag makes main
            // print it without a stack trace. Throwing here still passes through the catch below,
            // which aborts the transaction.
            String errorMessage = "Validation failed, promotion aborted!\n\n";

            if (!labelMapValidationFailures.isEmpty())
                for (String failure: labelMapValidationFailures)
                    errorMessage += failure + "\n\n";

            if (gdrMetaDataValidatorFailure != null)
            {
                errorMessage += "Pre-promotion GDR meta-data validation failed for the following issues:\n";
                errorMessage += gdrMetaDataValidatorFailure;
                errorMessage += "\n\n";
            }

            // For example, a feature set with a disallowed choice group and one optional component
            // adds "The feature set file <f> failed validation because it contains choice
            // constraint and contains optional component."
            if (!validationClean)
                for (File f: _validationFailures.keySet())
                    errorMessage +=
                            "The feature set file " + f + " failed validation because it " + _validationFailures.get(f) + ".\n";

            GdrLabelPromoterException e = new GdrLabelPromoterException(errorMessage);
            e.setValidationException(true);
            throw e;
        }

        _log.info("GDR promotion validation successful.");

        // Move the property file last, when all is valid and cleaned up
        File promotedPropertiesFile = new File(_prodDir, PROMOTION_DIRECTORY + File.separator + _promotionName + ".properties");

        // Once every check passes, the properties file moves to prod/promotion beside the log; if
        // the dev copy still exists afterwards, the run fails.
        invokeCommand(dryRun, "ade", "mkelem", "-nc", "-recursive", promotedPropertiesFile.getPath());
        FileCopy.copy(_promotionPropertiesFile, promotedPropertiesFile);

        _log.info("Deleting file " + _promotionPropertiesFile);
        invokeCommand(dryRun, "ade", "rm", "-force", _promotionPropertiesFile.getPath());
        if (dryRun)
            delete(_promotionPropertiesFile);

        if (_promotionPropertiesFile.exists())
            throw new GdrLabelPromoterException("File in dev area still exists after attempting to move " + _promotionPropertiesFile);

        // Provide a list of items which will be impacted if promoted
        _log.info("The following items were affected by this promotion run:\nDirectories:" + dirsToPromote.values() + "\nFiles:"
                  + filesToPromote.values() + filesToCopy.values());

        // On a dry run this returns null, which is logged as it stands.
        List<String> result = invokeCommand(dryRun, "ade", "describetrans");
        _log.info("Transaction description " + result);

        // The log is registered last, and the file handler keeps writing to it after this call.
        invokeCommand(dryRun, "ade", "mkelem", "-nc", "-recursive", _promotionLogFile.getPath());
    }
    catch (Exception e)
    {
        // Exceptions not already of this type are wrapped, so callers see a single exception type.
        GdrLabelPromoterException exception = (e instanceof GdrLabelPromoterException) ? 
            (GdrLabelPromoterException)e :
            new GdrLabelPromoterException(e);

        try
        {
            // The abort follows the same dry-run setting, so a run that only logged begintrans
            // only logs the abort. An abort failure is logged, and the original exception is still
            // thrown.
            invokeCommand(dryRun, "ade", "aborttrans", "-force");
        }
        catch (IOException ioe)
        {
            _log.log(Level.WARNING, "Failed to abort the transaction", ioe);
        }

        throw exception;
    }
    
    // Do not abort the transaction if only the ciall fails
    try
    {
        // Runs outside the try, so a check-in failure does not abort a transaction whose changes
        // are already complete; on a dry run it is only logged.
        invokeCommand(dryRun, "ade", "ciall");
    }
    catch (Exception e)
    {
        throw new GdrLabelPromoterException("A failure occurred while executing the \"ade ciall\" command. "
                + "The promotion processing has been completed at this point and based on the cause of this "
                + "failure it may not be fatal.  It may still be possible to manually run \"ade ciall\" "
                + "and merge the transaction as you normally would.", e);
    }

    // Logged on every normal return, dry runs included.
    _log.info("Please merge the transaction manually");
}

/** 
 * Recursively deletes a file or directory.
 *
 * @param file file or directory to delete
 * @return false if the file could not be deleted
 */
public static boolean delete(File file)
{
    File[] files;
    if (file != null)
    {
        // A path that does not exist yields File.delete's result, which is false, so the return
        // value alone does not tell a missing path from a failed delete.
        if (!file.exists())
        {
            return file.delete();
        }

        // Children are deleted first and their results ignored; if any remain, the final delete of
        // the non-empty directory fails and false is returned. listFiles gives null on an I/O
        // error, and then only the directory itself is attempted.
        if (file.isDirectory())
        {
            files = file.listFiles();
            if (files != null && files.length > 0)
            {
                for (File file1: files)
                {
                    delete(file1);
                }
            }
        }

        if (!file.delete())
        {
            return false;
        }
    }
    // A null argument also returns true.
    return true;
}


/**
 * Invokes a supplied command and returns the lines of text produced in the command's output
 * @param dryRun when true the command is only logged, not executed
 * @param command String array of arguments making up the command
 * @return List of String containing the output of the executed command, or null on a dry run.
 */
private List<String> invokeCommand(boolean dryRun, final String... command)
    throws IOException 
{
    // Commands run through getCommandOutput with the current timeout. A dry run never starts a
    // process and returns null, so a caller must not use the result then.
    if (!dryRun)
    {
        _log.info("Executing command " + Arrays.toString(command));
        List<String> result = TopLevelDirectoryService.getCommandOutput(getExecTimeout(), command); 
        _log.info("Result " + result);
        return result;
    }
    else
    {
        _log.info("Skipping command execution of " + Arrays.toString(command) + " due to dry run.");
        return null;
    }
}

/**
 * Checks the feature sets for disallowed choice constraints and optional components.
 * @return true if no failures were found
 */
public boolean validate()
{
    // Record failures for reporting
    _validationFailures = new LinkedHashMap<File, String>();

    // The failure map is replaced on every call, so getValidationFailures reflects only the latest
    // run; a feature set shared by several distributions is checked once.
    Set<FeatureSet> features = new HashSet<FeatureSet>();

    for (DistributionLoader distributionLoader: _distributionLoaders)
    {
        features.addAll(distributionLoader.getFeatureSets());
    }

    List<Components> components;
    List<ComponentReference> componentReferences;

    // A feature set with no component groups passes. Within a group, a choice constraint fails
    // unless the feature name is listed, and each optional reference adds another failure.
    for (FeatureSet feature: features)
    {
        components = feature.getComponents();

        if ((components == null) || components.isEmpty())
            continue;

        for (Components comps: components)
        {
            // With no permitted list configured, every choice constraint fails.
            if ("choice".equals(comps.getConstraint()))
                if (_choicePermittedFeatures == null || !_choicePermittedFeatures.contains(feature.getName()))
                    addValidationFailure(feature.getFeatureSetFileLocation(), "contains choice constraint");

            componentReferences = comps.getComponentReferences();

            if ((componentReferences == null) || componentReferences.isEmpty())
                continue;

            for (ComponentReference componentReference: componentReferences)
                if (componentReference.isOptional())
                    addValidationFailure(feature.getFeatureSetFileLocation(), "contains optional component");
        }
    }

    // True only when no group in any feature set recorded a failure.
    return _validationFailures.isEmpty();
}

/**
 * Joins reasons for the same file with " and "; two optional references give "contains optional
 * component and contains optional component".
 */
private void addValidationFailure(File file, String failure)
{
    String cause = "";
    if (_validationFailures.containsKey(file))
        cause = _validationFailures.get(file) + " and ";

    cause += failure;
    _validationFailures.put(file, cause);
}

/**
 * Keeps the part of the dev path after the dev root and resolves it under the prod root. For dev
 * root /h/dev/r/x and file /h/dev/r/x/a/b.txt, the suffix /a/b.txt gives the target
 * <prodRoot>/a/b.txt. The file must lie under the root for the suffix to be correct.
 */
private static File toProdFile(File devFile, File devRoot, File prodRoot)
{
    String devRootPath = devRoot.getAbsolutePath();
    String devFilePath = devFile.getAbsolutePath();
    return new File(prodRoot, devFilePath.substring(devRootPath.length()));
}

/**
 * Carries every promotion failure; the flag marks the combined validation report so that main
 * prints only its message.
 */
static class GdrLabelPromoterException
    extends GdrException
{
    /**
     * False unless setValidationException is called, which promote does only for the combined
     * validation report.
     */
    boolean _validationException;

    GdrLabelPromoterException(Throwable cause)
    {
        super(cause);
    }

    GdrLabelPromoterException(String message)
    {
        super(message);
    }

    GdrLabelPromoterException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public boolean isValidationException()
    {
        return _validationException;
    }

    public void setValidationException(boolean validationException)
    {
        this._validationException = validationException;
    }
}
}
