package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dao.di.DistributionInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.OraparamException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The distribution loader provides easy access to the distribution definition
 * and its associated distribution target, feature loader and patch loader.
 */
public class DistributionLoader
{
    /**
     * Loads a distribution definition and, in a fixed order, its distribution info, feature sets,
     * distribution target and patches, all at construction time.
     */
    private static final Logger _log = Logger.getLogger(DistributionLoader.class.getName());

    /** The meta-data home, used for loading data artifacts. */
    protected MetaDataHome _metaDataHome;

    /** The distribution definition to be processed. */
    private Distribution _distribution;

    /** The distribution info for this distribution, if specified. */
    private DistributionInfo _distributionInfo;

    /** The distribution target for this distribution. */
    private DistributionTarget _distributionTarget;

    /** The feature loader used to load feature sets upfront. */
    private FeatureLoader _featureLoader;

    /** The patch loader used to load all patches upfront. */
    private PatchLoader _patchLoader;

    /**
     * Constructor.
     *
     * @param metaDataHome the meta-data home to use for loading data artifacts
     * @param distributionName the name of the distribution
     * @param distributionVersion the version of the distribution
     * @throws GdrException if processing failed
     * @throws IOException if IO operation failed
     * @throws DataHandlerException if artifact parsing failed
     */
    DistributionLoader(MetaDataHome metaDataHome, String distributionName, String distributionVersion)
            throws GdrException, IOException, DataHandlerException
    {
        // Looks the distribution up by name and version under the GDR meta-data home, then
        // continues as the Distribution constructor does.
        this(metaDataHome, DistributionHelper.getInstance(metaDataHome.getClassLoader()).getDistribution(metaDataHome.getGdrMetaDataHome(), distributionName, distributionVersion));
    }

    /**
     * Constructor.
     *
     * @param metaDataHome the meta-data home to use for loading data artifacts
     * @param distribution the distribution definition
     * @throws GdrException if processing failed
     * @throws IOException if IO operation failed
     * @throws DataHandlerException if artifact parsing failed
     */
    DistributionLoader(MetaDataHome metaDataHome, Distribution distribution)
            throws GdrException, IOException, DataHandlerException
    {
        // The home must be assigned before init, because init checks it and every later loading
        // step reads it.
        _metaDataHome = metaDataHome;
        init(distribution);
    }

    protected void init(Distribution distribution)
            throws GdrException, IOException, DataHandlerException
    {
        // A null home is rejected here, before any artifact loading starts.
        if (_metaDataHome == null) {
            GdrException ex = new GdrException("The meta-data home provided was null.");
            _log.throwing(DistributionLoader.class.getName(), "init", ex);
            throw ex;
        }

        loadMetaData(distribution);
    }

    /**
     * Get the name of the distribution.
     */
    public String getDistributionName()
    {
        return _distribution.getName();
    }

    /**
     * Get the version of the distribution.
     */
    public String getDistributionVersion()
    {
        return _distribution.getVersion();
    }

    /**
     * Get the distribution definition.
     *
     * @return the distribution definition
     */
    public Distribution getDistribution()
    {
        return _distribution;
    }

    /**
     * Get the distribution info for this distribution.
     *
     * @return the distribution info for this distribution, if specified
     */
    public DistributionInfo getDistributionInfo()
    {
        return _distributionInfo;
    }

    /**
     * Get the distribution target for this distribution.
     *
     * @return the distribution target
     */
    public DistributionTarget getDistributionTarget()
    {
        return _distributionTarget;
    }

    /**
     * Get the directory map applied to the distribution.
     *
     * @return the directory map for the distribution
     */
    public DirectoryMap getDirectoryMap()
    {
        return getDistributionTarget().getDirectoryMap();
    }

    /**
     * Get the meta-data home, used for loading data artifacts.
     *
     * @return the meta-data home used
     */
    public MetaDataHome getMetaDataHome()
    {
        return _metaDataHome;
    }

    /**
     * Get the feature loader associated with this loader.
     *
     * @return the feature loader
     */
    public FeatureLoader getFeatureLoader()
    {
        return _featureLoader;
    }

    /**
     * Get the patch loader associated with this loader.
     *
     * @return the patch loader
     */
    public PatchLoader getPatchLoader()
    {
        return _patchLoader;
    }

    /**
     * Looks the distribution up by name and version, then loads everything else just as a
     * passed-in definition would be loaded.
     */
    protected void loadMetaData(String distributionName, String distributionVersion)
            throws GdrException, IOException, DataHandlerException
    {
        loadMetaData(DistributionHelper.getInstance().getDistribution(getMetaDataHome().getGdrMetaDataHome(), distributionName, distributionVersion));
    }

    /**
     * The order matters. Distribution info needs _distribution for its name and version. The
     * target and the patch loader both read the feature sets from _featureLoader, so the feature
     * loader must be created before them.
     */
    protected void loadMetaData(Distribution distribution)
            throws GdrException, IOException, DataHandlerException
    {
        // Load the root distribution artifact
        _distribution = distribution;
        // A null definition stops loading before any dependent artifact is read, leaving the other
        // fields unset.
        if (_distribution == null) {
            GdrException ex = new GdrException("The distribution definition failed to load properly.");
            _log.throwing(DistributionLoader.class.getName(), "loadMetaData", ex);
            throw ex;
        }

        // Look for distribution info
        _distributionInfo = loadDistributionInfo();

        // Load all the feature sets referenced by the distribution
        _featureLoader = createFeatureLoader();

        // Create the target from the loaded feature sets
        _distributionTarget = createDistributionTarget();

        // Load the patches for the distribution components
        _patchLoader = createPatchLoader();
    }

    /**
     * Returns null when the distribution has no info file. A missing file is an expected case and
     * is logged only at FINE. Any other failure is rethrown.
     */
    protected DistributionInfo loadDistributionInfo()
        throws OraparamException
    {
        try {
            return DistributionInfoHelper.getInstance().getDistributionInfo(getMetaDataHome().getGdrMetaDataHome(), getDistributionName(), getDistributionVersion());
        } catch (OraparamException e) {
            Throwable cause = e.getCause();

            // Only a FileNotFoundException cause counts as "no info". Any other cause, or no
            // cause, propagates to the caller.
            if (cause != null && cause instanceof FileNotFoundException) {
                if (_log.isLoggable(Level.FINE)) {
                    _log.log(Level.FINE, "Unable to load distribution info because the file could not be found.", e);
                }
            } else {
                throw e;
            }
        }

        return null;
    }

    /**
     * Also assigns _featureLoader as a side effect, so subclasses overriding this must do the same
     * or createPatchLoader will see a stale or null loader.
     */
    protected FeatureLoader createFeatureLoader()
        throws GdrException, IOException, DataHandlerException
    {
        Set<FeatureSetReference> featureRefs =
                DistributionHelper.getInstance().getFeatureSetReferences(getDistribution());
        _featureLoader = new FeatureLoader(_metaDataHome, featureRefs);

        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Loaded " + _featureLoader.getFeatureSets().size() + " feature sets for distribution: " + getDistribution());
        }

        return _featureLoader;
    }

    /**
     * Gathers component references from every feature set into one list. Null entries and external
     * feature sets are skipped. Duplicates across features are kept, because a List is used.
     */
    protected PatchLoader createPatchLoader()
        throws GdrException, IOException, DataHandlerException
    {
        Set<FeatureSet> features = _featureLoader.getFeatureSets();

        List<ComponentReference> distributionComponents = new ArrayList<ComponentReference>();

        for (FeatureSet feature : features) {
            if (null != feature && !feature.isExternal()) {
                distributionComponents.addAll(feature.getComponentReferences());
            }
        }

        // Only the components of non-external features are passed on
        _patchLoader = new PatchLoader(_metaDataHome, distributionComponents);

        if (_log.isLoggable(Level.FINER)) {
            _log.finer("Loaded " + _patchLoader.getPatches().size() + " patch for distribution: " + getDistribution());
        }

        return _patchLoader;
    }

    protected DistributionTarget createDistributionTarget()
        throws GdrException, IOException, DataHandlerException
    {
        return new DistributionTarget(getDistribution(), _featureLoader.getFeatureSets());
    }

    /**
     * Get all the feature sets that processed, per the distribution rules.
     */
    public Set<FeatureSet> getFeatureSets()
    {
        return getDistributionTarget().getFeatureSets();
    }

    /**
     * Get the installed feature sets that processed, per the distribution rules.
     */
    public Set<FeatureSet> getInstalledFeatureSets()
    {
        return getDistributionTarget().getInstalledFeatureSets();
    }

    /**
     * Get the list of all the install types.
     *
     * @return the set of install types for this distribution
     */
    public Set<InstallType> getInstallTypes()
    {
        // A LinkedHashSet keeps the declaration order and drops repeated install types.
        Set<InstallType> installTypes = new LinkedHashSet<InstallType>();

        // Get all the install types declared in the distribution
        List<InstallType>  defTypes = getDistribution().getInstallType();
        // A distribution that declares no install types gets a single synthetic default covering
        // all of its feature set references. As a result, this method never returns an empty set.
        if (defTypes != null && !defTypes.isEmpty()) {
            installTypes.addAll(defTypes);
        } else {
            // Define a default install type with all the features
            InstallType defaultInstallType = DistributionHelper.getInstance().createDefaultInstallType();

            // A fresh default install type is created on every call, so callers must not rely on
            // getting the same instance back.
            defaultInstallType.setFullFeatures(DistributionHelper.getInstance().getFeatureSetReferences(getDistribution(), true));
            installTypes.add(defaultInstallType);
        }

        return installTypes;
    }

    /**
     * Get the default install type for this distribution.
     *
     * @return the default install type for this distribution
     */
    public InstallType getDefaultInstallType()
    {
        // iterator().next() cannot fail below, because getInstallTypes always returns at least one
        // entry.
        Set<InstallType> installTypes = getInstallTypes();

        // Return the default
        for (InstallType installType : installTypes) {
            if (installType.isDefault()) {
                return installType;
            }
        }

        // No default, just return the first
        return installTypes.iterator().next();
    }

    /**
     * Get the install type given a name.
     *
     * @param name the name of the install type to look for
     * @return the install type found otherwise null if not found
     */
    public InstallType getInstallType(String name)
    {
        // A null or empty name returns null without building the install types. Otherwise the
        // first install type whose name matches exactly wins.
        if (!StringUtil.isNullOrEmpty(name, true)) {
            Set<InstallType> installTypes = getInstallTypes();

            for (InstallType installType : installTypes) {
                if (installType.getName().equals(name)) {
                    return installType;
                }
            }
        }

        return null;
    }

    /**
     * Save the distribution definition to disk.
     *
     * @param dir the directory are distribution artifacts will be written
     * @throws GdrException if anything in the processing failed
     * @throws DataHandlerException if anything went wrong creating the artifacts
     * @throws IOException if an IO operation failed
     */
    public void saveDistribution(File dir)
            throws GdrException, DataHandlerException, IOException
    {
        // Save the distribution definition
        DistributionHelper.getInstance().saveDistribution(getDistribution(), dir);

        // If we have an info file for the distribution, write it out
        DistributionInfo distributionInfo = getDistributionInfo();
        // The info file is written to an "info" subdirectory of dir, and only when distribution
        // info was loaded.
        if (distributionInfo != null) {
            File infoDir = new File(dir, "info");
            DistributionInfoHelper.getInstance().saveDistributionInfo(distributionInfo, infoDir);
        }
    }

    @Override
    public String toString()
    {
        return getDistributionTarget().toString();
    }
}
