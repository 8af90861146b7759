package com.oracle.cie.gdr.repository;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpi.ComponentInfo;
import com.oracle.cie.gdr.dao.cpi.FileMapTarget;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.Components;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;
import com.oracle.cie.gdr.helpers.DistributionHelper;
import com.oracle.cie.gdr.helpers.DistributionInfoHelper;
import com.oracle.cie.gdr.helpers.LocaleInfoHelper;
import com.oracle.cie.gdr.helpers.PlatformInfoHelper;
import com.oracle.cie.gdr.locale.LocaleInfoHolder;
import com.oracle.cie.gdr.platform.PlatformInfoHolder;
import com.oracle.cie.gdr.services.EncodingService;
import com.oracle.cie.gdr.utils.ComponentArchiveUtils;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RepositoryProcessor {

    private static final Logger _log = Logger.getLogger(RepositoryProcessor.class.getName());

    private Set<Artifact> _consumedArtifacts;
    private RestHandler _restHandler;
    private RepositoryVersionResolver _versionResolver;
    private Collection<Reference> _filteredComponents;
    private Collection<Reference> _skippedComponents;
    private Collection<Reference> _emptyComponents;
    private File _gdrMetaDataDir;
    private List<Repository> _remoteRepositories;
    private boolean _gendeps=false;

    private Collection<PlatformInfoHolder> _targetPlatforms;
    private Collection<LocaleInfoHolder> _targetLocales;

    public RepositoryProcessor(RestHandler restHandler, RepositoryVersionResolver versionResolver, File gdrMetaDataDir, List<Repository> remoteRepositories, boolean gendeps)
    {
        _restHandler = restHandler;
        _versionResolver = versionResolver;
        _gdrMetaDataDir = gdrMetaDataDir;
        _remoteRepositories = remoteRepositories;
        _gendeps = gendeps;
        // This creates the consumed-artifact set, so the collecting methods can add to it right
        // away.
        resetConsumedArtifacts();
    }

    public void setVersionResolver(RepositoryVersionResolver versionResolver)
    {
        _versionResolver = versionResolver;
    }

    public Collection<PlatformInfoHolder> getTargetPlatforms()
    {
        return _targetPlatforms;
    }

    public void setTargetPlatforms(Collection<PlatformInfoHolder> targetPlatforms)
    {
        _targetPlatforms = targetPlatforms;
    }

    public Collection<LocaleInfoHolder> getTargetLocales()
    {
        return _targetLocales;
    }

    public void setTargetLocales(Collection<LocaleInfoHolder> targetLocales)
    {
        _targetLocales = targetLocales;
    }

    public Set<Artifact> getConsumedArtifacts()
    {
        return _consumedArtifacts;
    }

    public void resetConsumedArtifacts()
    {
        // This also clears the skipped and empty collections back to null, so their getters return
        // null until something is added. The filtered components are left as they are.
        _consumedArtifacts = new LinkedHashSet<>();
        _skippedComponents = null;
        _emptyComponents = null;
    }

    public void setFilteredComponents(Collection<Reference> filteredComponents)
    {
        _filteredComponents = filteredComponents;
    }

    public Collection<Reference> getSkippedComponents()
    {
        return _skippedComponents;
    }

    public Collection<Reference> getEmptyComponents()
    {
        return _emptyComponents;
    }

    public Distribution getDistribution(String distributionName, String distributionVersion)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        // Dependencies are loaded and the files are copied to the meta-data dir by default.
        return getDistribution(distributionName, distributionVersion, true);
    }

    public Distribution getDistribution(String distributionName, String distributionVersion, boolean copyToRepoBaseDir)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        // This overload always loads distribution dependencies.
        return getDistribution(distributionName, distributionVersion, true, copyToRepoBaseDir);
    }

    /**
     * Resolve and retrieve GDR distribution and distribution info by name and version.
     * <br/><br/>
     * If copyToRepoBaseDir is true, then the distribution, distribution info and distribution resources files will be
     * copied to the GDR meta-data directory for use by other GDR processes.
     * <br/><br/>
     * If loadDistributionDependencies is true, and the distribution dependencies file for the resolved distribution is not
     * located and gendeps was set to true, the latest distribution dependencies file is resolved using the supplied resolvers.
     *
     * @param distributionName The distribution name
     * @param distributionVersion The distribution version
     * @param loadDistributionDependencies Whether to load and register this distributions dependency file
     * @param copyToRepoBaseDir When true, meta-data will be copied to the GDR meta-data folder for use by other GDR processes
     * @return An instance of the specified distribution
     *
     * @throws GdrException If any GDR exceptions occurred or if any input provided was invalid.
     * @throws RestException If any error occurred while retrieving artifacts from the repository.
     * @throws IOException If any IO related exceptions occurred during operation.
     * @throws DependencyManagementException If any error occurred resolving an artifact version based on the input provided.
     * @throws RepositoryCommonException If any dependency or version related errors occurred
     */
    public Distribution getDistribution(String distributionName, String distributionVersion, boolean loadDistributionDependencies, boolean copyToRepoBaseDir)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        if ( StringUtil.isNullOrEmpty(distributionName, true) )
            throw new GdrException("The distribution name specified was null or empty");

        if ( StringUtil.isNullOrEmpty(distributionVersion, true) )
            throw new GdrException("The distribution version specified was null or empty");

        // trim in case user has slipped in a trailing space
        distributionName = distributionName.trim();
        distributionVersion = distributionVersion.trim();

        // A null version from the resolver is turned into a GdrException that names the input as
        // given.
        Version distVersion = _versionResolver.getDistributionVersion(distributionName, distributionVersion);
        if ( distVersion == null )
            throw new GdrException("Could not resolve distribution version for " + distributionName + " : " + distributionVersion);

        Artifact distributionArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.distribution", distributionName, distVersion, "xml");

        File distributionFile = _restHandler.retrieveArtifact(distributionArtifact, _remoteRepositories, true);
        // An artifact is recorded as consumed only after its retrieval returns. A failed retrieval
        // throws before it is added.
        _consumedArtifacts.add(distributionArtifact);
        if ( _log.isLoggable(Level.FINER) )
            _log.finer("Working with distribution " + distributionArtifact);

        Version distDepsVersion = null;
        if ( loadDistributionDependencies )
        {
            try
            {
                // When this lookup fails, the exception is logged at FINEST and the method carries
                // on with no dependency file. Only gendeps then fetches a latest one.
                distDepsVersion = _versionResolver.getDistributionDependencyVersion(distributionName, distVersion.getVersion());
            }
            catch (RepositoryCommonException e)
            {
                // log it, we will attempt to generate the dependencies if asked to so ignore the exception
                _log.finest(e.getMessage());
            }

            if ( distDepsVersion != null )
            {
                Artifact distributionDepsArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.distribution.dependencies", distributionName,
                        distDepsVersion, "xml");
                File distDepsFile = _restHandler.retrieveArtifact(distributionDepsArtifact, _remoteRepositories, true);

                // attempt to parse the distribution dependencies, will throw exception if unable
                Module distDepsModule = DependencyManagementFactory.getInstance().getDependencyFileHandler().readDependenciesFile(distDepsFile);
                // The parsed dependency module is registered with the resolver, so it can affect
                // the version lookups made after this point.
                _versionResolver.addDependencyModule(distDepsModule);

                _consumedArtifacts.add(distributionDepsArtifact);
                if ( _log.isLoggable(Level.FINER) )
                    _log.finer("Working with distribution dependencies " + distributionDepsArtifact);
            }
            else if ( _log.isLoggable(Level.FINER) )
                _log.finer("No distribution dependencies file found for " + distributionArtifact);

            if ( distDepsVersion == null && _gendeps )
            {
                /*
                 * Attempt to generate and parse the latest distribution dependencies
                 */
                try
                {
                    // This uses the four-argument lookup. The artifact it finds is retrieved and
                    // recorded as consumed for gendeps, but it is not parsed or registered with
                    // the resolver.
                    Version latestDistDepVersion = _versionResolver.getDistributionDependencyVersion(distributionName, distVersion.getVersion(), true, false);
                    Artifact latestDistDepsArtifact = DependencyManagementFactory.getInstance().getArtifact(
                            "com.oracle.cie.gdr.distribution.dependencies", distributionName, latestDistDepVersion, "xml");

                    _restHandler.retrieveArtifact(latestDistDepsArtifact, _remoteRepositories, true);
                    if ( _log.isLoggable(Level.FINER) )
                        _log.finer("Adding latest distribution dependency file to consumed artifacts for gendeps processing : " + latestDistDepsArtifact);
                    _consumedArtifacts.add(latestDistDepsArtifact);
                }
                catch (RepositoryCommonException e)
                {
                    // log it, no error at this time is needed, we will continue retrieving and using the distribution
                    _log.finest(e.getMessage());
                }
            }
        }

        File distributionResourcesFile = null;

        // The info and resources lookups use the base version, as do the copied file names below.
        // The distribution dependencies lookup above uses the full version.
        Version distInfoVersion = _versionResolver.getDistributionInfoVersion(distributionName, distVersion.getBaseVersion());
        if ( distInfoVersion == null )
            throw new GdrException("Could not resolve distribution info version for " + distributionName + " : " + distributionVersion);

        Artifact distributionInfoArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.distribution.info", distributionName, distInfoVersion, "xml");
        _log.finest("Using distribution-info artifact " + distributionInfoArtifact);

        File distInfoFile = _restHandler.retrieveArtifact(distributionInfoArtifact, _remoteRepositories, true);

        _consumedArtifacts.add(distributionInfoArtifact);
        if ( _log.isLoggable(Level.FINER) )
            _log.finer("Working with distribution info " + distributionInfoArtifact);

        Version distResourceVersion = null;
        try
        {
            distResourceVersion = _versionResolver.getDistributionResourcesVersion(distributionName, distVersion.getBaseVersion());
        }
        catch (RepositoryCommonException e)
        {
            _log.log(Level.FINEST, e.getMessage(), e);
        }

        // The resources jar is optional. Without it the distribution is still returned, just with
        // a warning and no resource bundle.
        if ( distResourceVersion == null )
        {
            _log.warning("Could not resolve distribution resources version for " + distributionName + " : " + distributionVersion);
        }
        else
        {
            Artifact distributionResourcesArtifact = DependencyManagementFactory.getInstance().getArtifact(
                    "com.oracle.cie.gdr.distribution.resources", distributionName, distResourceVersion,
                    "jar");
            _log.finest("Using distribution resources artifact " + distributionResourcesArtifact);
            distributionResourcesFile = _restHandler.retrieveArtifact(distributionResourcesArtifact, _remoteRepositories, true);
            _consumedArtifacts.add(distributionResourcesArtifact);
            if (_log.isLoggable(Level.FINER)) _log.finer("Working with distribution resources " + distributionResourcesArtifact);
        }

        Distribution distribution;
        if ( copyToRepoBaseDir )
        {
            createGdrMetaDataDir();

            File distributionFileDest = new File(_gdrMetaDataDir, "distributions" + File.separator + DistributionHelper.getInstance().getDistributionFileName(distributionName, distVersion.getBaseVersion()));
            FileCopy.copy(distributionFile, distributionFileDest, true);

            if (distributionResourcesFile != null) {
                File distributionResourcesFileDest = new File(_gdrMetaDataDir, "distributions" + File.separator + DistributionHelper.getInstance().getResourceLocation(distributionName, distVersion.getBaseVersion()));
                FileCopy.copy(distributionResourcesFile, distributionResourcesFileDest, true);
            }

            if ( distInfoFile != null )
            {
                File distInfoFileDest = new File(_gdrMetaDataDir, DistributionInfoHelper.DISTRIBUTION_INFO_DIR + File.separator + DistributionInfoHelper.getInstance().getDistributionInfoFileName(distributionName, distVersion.getBaseVersion()));
                FileCopy.copy(distInfoFile, distInfoFileDest, true);
            }

            // finally parse the distribution
            try
            {
                // On this path the copied file is parsed, and no ResourceBundleInfo is set here.
                // The resources jar is only placed under "distributions" in the meta-data dir.
                distribution = DistributionHelper.getInstance().getDistribution(distributionFileDest);
            }
            catch (Exception e)
            {
                // Any parse failure is wrapped in a GdrException, the same as on the non-copy
                // path.
                throw new GdrException(e);
            }
        }
        else
        {
            // just parse the distribution and attach its resources
            try
            {
                // This parses the retrieved file in place, and the resources are attached
                // explicitly because nothing was copied.
                distribution = DistributionHelper.getInstance().getDistribution(distributionFile, false);
                if (distributionResourcesFile != null) {
                    distribution.setResourceBundleInfo(new ResourceBundleInfo(distributionResourcesFile, distribution.getName(), distribution.getVersion(), DistributionHelper.getInstance()));
                }
            }
            catch (Exception e)
            {
                throw new GdrException(e);
            }
        }

        return distribution;
    }

    public Set<Artifact> getComponentArtifactsFromDistribution(String distributionName, String distributionVersion)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        Distribution distribution = getDistribution(distributionName, distributionVersion);

        return getComponentArtifactsFromFeatures(DistributionHelper.getInstance().getFeatureSetReferences(distribution));
    }

    public Set<FeatureSet> getFeatures(Distribution distribution)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        // Defaults: load dependencies, copy to the meta-data dir, no dummy externals, retrieve
        // dependency files.
        return getFeatures(distribution, true, true, false, true);
    }

    public Set<FeatureSet> getFeatures(Distribution distribution, boolean loadFeatureDependencies, boolean copyToRepoBaseDir, boolean includeExternalDummyFeatures, boolean retrieveDependencyFiles)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        if ( distribution == null )
            throw new GdrException("The distribution specified was null.");

        return getFeatures(DistributionHelper.getInstance().getFeatureSetReferences(distribution), loadFeatureDependencies, copyToRepoBaseDir, includeExternalDummyFeatures, retrieveDependencyFiles);
    }

    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        return getFeatures(featureRefs, true);
    }

    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs, boolean loadFeatureDependencies)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        return getFeatures(featureRefs, loadFeatureDependencies, true);
    }

    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs, boolean loadFeatureDependencies, boolean copyToRepoBaseDir)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        return getFeatures(featureRefs, loadFeatureDependencies, copyToRepoBaseDir, false);
    }

    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs, boolean loadFeatureDependencies, boolean copyToRepoBaseDir, boolean includeExternalDummyFeatures)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        // Dependency files are retrieved by default.
        return getFeatures(featureRefs, loadFeatureDependencies, copyToRepoBaseDir, includeExternalDummyFeatures, true);
    }

    /**
     * This method loads actual referenced feature sets from the repository for the supplied feature set references.
     * <p/><br/><br/>
     * This method will also optionally copy the loaded features to the local GDR meta-data directory and will optionally
     * include dummy features for any external feature set references.
     *
     * @param featureRefs The set of feature set references to load and flatten
     * @param loadFeatureDependencies Whether or not to consume the feature set dependency information for the supplied feature set references
     * @param copyToRepoBaseDir If set to true, the actual dependency feature sets will also be persisted in the local GDR meta-data directory
     * @param includeExternalDummyFeatures When true an external feature set for external feature set dependencies will be created wth just the name (dummy) of the external feature set included in the return set
     * @param retrieveDependencyFiles Passed on to the feature loader
     * @return A flattened set of {@link FeatureSet} for the supplied feature set references
     *
     * @throws GdrException If any exceptions occurred during processing
     * @throws IOException When IO problems occur
     * @throws com.oracle.cie.repository.common.exceptions.RepositoryCommonException If there were problems resolving feature versions or processing feature set dependency information.
     */
    public Set<FeatureSet> getFeatures(Set<FeatureSetReference> featureRefs, boolean loadFeatureDependencies, boolean copyToRepoBaseDir, boolean includeExternalDummyFeatures, boolean retrieveDependencyFiles)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        Set<FeatureSet> featureSets = new LinkedHashSet<>();
        // Null or empty references give an empty set without creating the meta-data dir or
        // building a loader.
        if ( featureRefs != null && !featureRefs.isEmpty() )
        {
            try
            {
                if ( copyToRepoBaseDir )
                    createGdrMetaDataDir();

                RepositoryFeatureLoader featureLoader = new RepositoryFeatureLoader(_gdrMetaDataDir, featureRefs, loadFeatureDependencies, _restHandler, _versionResolver, _remoteRepositories, _gendeps, copyToRepoBaseDir, retrieveDependencyFiles);
                // The loader's artifacts are recorded before the feature sets are copied, so the
                // consumed set keeps loader order.
                _consumedArtifacts.addAll(featureLoader.getArtifacts());
                featureSets.addAll(featureLoader.getFeatureSets());

                // getExternalFeatures is read independently here and under gendeps, so both
                // options can be active at the same time. A dummy carries only the name and
                // version of the reference.
                if ( includeExternalDummyFeatures )
                {
                    // create external dummy FeatureSet's for any external feature dependencies
                    Set<FeatureSetReference> externalFeatures = featureLoader.getExternalFeatures();
                    if ( externalFeatures != null && !externalFeatures.isEmpty() )
                    {
                        for (FeatureSetReference externalFeature : externalFeatures)
                        {
                            FeatureSet fs = new FeatureSet(externalFeature.getName(), externalFeature.getVersion());
                            fs.setDummy(true);
                            featureSets.add(fs);
                        }
                    }
                }

                if (_gendeps) {
                    //create links for external features
                    Set<FeatureSetReference> externalFeatures = featureLoader.getExternalFeatures();
                    if ( externalFeatures != null && !externalFeatures.isEmpty() )
                    {
                        for (FeatureSetReference externalFeature : externalFeatures)
                        {
                            String featureName = externalFeature.getName();
                            Version version = _versionResolver.getFeatureSetVersion(featureName, externalFeature.getVersion());
                            Artifact externalFeatureArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.featureset", featureName,
                                    version, "xml");
                            // The external feature set is recorded as consumed before its
                            // dependency lookup. It stays consumed even if that lookup fails
                            // below.
                            _consumedArtifacts.add(externalFeatureArtifact);
                            try
                            {
                                /*
                                 * Attempt to generate and parse the latest external feature set dependencies
                                 */
                                Version latestDepVersion = _versionResolver.getFeatureSetDependencyVersion(featureName, version.getVersion(), true, false);

                                Artifact latestFeatureSetDepsArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.featureset.dependencies", featureName,
                                        latestDepVersion, "xml");

                                // The latest dependency file is only retrieved and recorded as
                                // consumed. Unlike the loaded feature dependencies, it is not
                                // parsed or registered with the resolver.
                                _restHandler.retrieveArtifact(latestFeatureSetDepsArtifact, _remoteRepositories,true);
                                if ( _log.isLoggable(Level.FINER) ) _log.finer("Adding latest external feature set dependency file to consumed artifacts for gendeps processing : " + latestFeatureSetDepsArtifact);
                                _consumedArtifacts.add(latestFeatureSetDepsArtifact);
                            }
                            catch (RepositoryCommonException e)
                            {
                                // log it, no error at this time is needed, we will continue retrieving and using the external feature set
                                _log.finest(e.getMessage());
                            }
                        }
                    }
                }
            }
            catch (GdrException e)
            {
                throw e;
            }
            catch (Exception e)
            {
                throw new GdrException(e);
            }
        }

        return featureSets;
    }

    public Artifact getFeatureArchive(String featureArchiveName, String featureArchiveVersion) throws GdrException, RestException, IOException, RepositoryCommonException {
        if ( StringUtil.isNullOrEmpty(featureArchiveName, true) )
            throw new GdrException("The feature archive name specified was null or empty");

        if ( StringUtil.isNullOrEmpty(featureArchiveVersion, true) )
            throw new GdrException("The feature archive version specified was null or empty");

        // trim in case user has slipped in a trailing space
        featureArchiveName = featureArchiveName.trim();
        featureArchiveVersion = featureArchiveVersion.trim();

        Version version = _versionResolver.getFeatureArchiveVersion(featureArchiveName, featureArchiveVersion);
        if ( version == null )
            throw new GdrException("Could not resolve feature archive version for " + featureArchiveName + " : " + featureArchiveVersion);

        Artifact featureArchiveArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.farb", featureArchiveName, version, "farb");

        _restHandler.retrieveArtifact(featureArchiveArtifact, _remoteRepositories, true);
        _consumedArtifacts.add(featureArchiveArtifact);
        if ( _log.isLoggable(Level.FINER)) _log.finer("Working with feature archive " + featureArchiveArtifact);

        return featureArchiveArtifact;
    }

    /**
     * Resolves the {@link ComponentReference}'s for the supplied set of {@link FeatureSetReference}'s and returns the
     * set of component archive (carb) artifacts for GDR consumption.
     * <br/><br/>
     * NOTE: If any feature set's have "generic" set to false (e.g.: OS feature sets), and no GDR target
     * platforms have been set on this instance of RepositoryProcessor, then those feature set's will be
     * skipped and the returned set of artifacts will exclude any from those feature set's.
     *
     * @param featureRefs The set of active feature references to consume
     * @return A Set of {@link Artifact}'s representing the released component archive versions in the repository.
     *
     * @throws GdrException If any GDR exceptions occurred whilst processing components for feature set types.
     * @throws RestException If any error occurred retrieving artifacts from the repository.
     * @throws IOException If any IO related errors occurred during processing.
     * @throws DependencyManagementException If any error occurred resolving an artifact version based on the input provided.
     * @throws RepositoryCommonException If any dependency or version related errors occurred
     */
    public Set<Artifact> getComponentArtifactsFromFeatures(Set<FeatureSetReference> featureRefs)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        Set<Artifact> artifacts = new LinkedHashSet<>();
        try
        {
            // This overload loads feature dependencies and copies to the meta-data dir, so the
            // meta-data dir must be set and writable.
            Set<FeatureSet> featureSets = getFeatures(featureRefs);

            if ( featureSets != null && !featureSets.isEmpty() )
            {
                for (FeatureSet featureSet : featureSets)
                    artifacts.addAll(getComponentArtifactsFromFeature(featureSet));
            }
        }
        catch (GdrException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GdrException(e);
        }

        return artifacts;
    }

    public Set<Artifact> getComponentArtifactsFromFeature(FeatureSet featureSet)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        return getComponentArtifactsFromFeature(featureSet, false);
    }


    public Set<Artifact> getComponentArtifactsFromFeature(FeatureSet featureSet, boolean includeComponentInfo)
            throws GdrException, RestException, IOException, DependencyManagementException, RepositoryCommonException
    {
        Set<Artifact> artifacts = new LinkedHashSet<>();
        try
        {
            _log.info("Processing components for feature set " + featureSet.toString(false));

            // Only target platforms are checked here, not locales. A non-generic feature set
            // yields an empty set and consumes nothing unless at least one target platform is set.
            if ( !featureSet.isGeneric() && (_targetPlatforms == null || _targetPlatforms.isEmpty()) )
            {
                // we are processing for general consumption and this feature is not generic so skip it
                _log.info("Skipping feature set's components because it is flagged as not generic and we are processing for generic consumption " + featureSet.toString(false));
                return new LinkedHashSet<>();
            }

            List<Components> components = featureSet.getComponents();
            if ( components != null && !components.isEmpty() )
            {
                for (Components comps : components)
                {
                    // The constraint must equal "choice" exactly, case included. Any other value
                    // makes every reference in the group required unless it is marked optional.
                    boolean choice = "choice".equals(comps.getConstraint());

                    List<ComponentReference> componentRefs = comps.getComponentReferences();
                    if ( _log.isLoggable(Level.FINEST) )
                        _log.finest("Processing components " + componentRefs + " for feature set " + featureSet.toString(false) + " with choice=" + choice);

                    artifacts.addAll(getComponentArtifacts(componentRefs, choice, includeComponentInfo));
                }
            }

        }
        catch (GdrException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new GdrException(e);
        }

        return artifacts;
    }

    public Set<Artifact> getComponentArtifacts(List<ComponentReference> componentRefs) throws RestException, IOException, DependencyManagementException, GdrException, RepositoryCommonException {
        return getComponentArtifacts(componentRefs, false);
    }

    public Set<Artifact> getComponentArtifacts(List<ComponentReference> componentRefs, boolean choice) throws RestException, IOException, DependencyManagementException, GdrException, RepositoryCommonException {
        return getComponentArtifacts(componentRefs, choice, false);
    }

    public Set<Artifact> getComponentArtifacts(List<ComponentReference> componentRefs, boolean choice, boolean includeComponentInfo)
            throws RestException, IOException, DependencyManagementException, GdrException, RepositoryCommonException
    {
        Set<Artifact> artifacts = new LinkedHashSet<>();
        Set<Artifact> componentInfoArtifacts = new LinkedHashSet<>();
        if ( componentRefs != null && !componentRefs.isEmpty() )
        {
            int filtered = 0;
            for (ComponentReference componentRef : componentRefs)
            {
                _log.finer("Processing component reference " + componentRef);
                if ( isFilteredComponent(componentRef) )
                {
                    _log.finer("Encountered filtered component " + componentRef + ", skipping...");
                    addSkippedComponent(componentRef);
                    filtered++;
                    continue;
                }

                Set<Artifact> componentArtifacts = new LinkedHashSet<>();

                ComponentInfo componentInfo = null;
                Version compInfoVersion = null;
                try
                {
                    _log.finest("Attempting to resolve component info version for " + componentRef);
                    // attempting to resolve component info for versioned component so we want to rollup to base version for
                    // component info resolution.  This just so version rules are the same for all components including generic (non versioned)
                    compInfoVersion = _versionResolver.getComponentInfoVersion(componentRef.getName(), DependencyManagementFactory.getInstance().getVersion(componentRef.getVersion()).getBaseVersion());
                    _log.finest("Resolved component info version " + compInfoVersion + " for " + componentRef);
                }
                catch (RepositoryCommonException e)
                {
                    _log.finest("Unable to resolve component-info version for " + componentRef + ", assuming base generic carb only...");
                }

                if ( compInfoVersion != null )
                {
                    // retrieve the component info artifact
                    Artifact carbInfoArtifact = DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.carb.info", componentRef.getName(), compInfoVersion, "xml");

                    File componentInfoFile = _restHandler.retrieveArtifact(carbInfoArtifact, _remoteRepositories, true);
                    componentInfo =  ComponentInfoHelper.getInstance().getComponentInfo(componentInfoFile, false);

                    componentInfoArtifacts.add(carbInfoArtifact);
                }

                // Example: patch "P" gives group "com.oracle.cie.gdr.patch.carb.P", otherwise
                // "com.oracle.cie.gdr.carb". Targeted carbs add "." plus the target identifier to
                // this group.
                String carbGroupId = componentRef.isPatch() ? "com.oracle.cie.gdr.patch.carb." + componentRef.getPatch() : "com.oracle.cie.gdr.carb";

                // A reference with no resolvable component info is treated as a plain generic
                // carb.
                boolean generic = componentInfo == null || componentInfo.isGeneric();
                if ( generic )
                {
                    // resolve and get the generic carb
                    _log.finest("Attempting to locate base/generic component artifact for " + componentRef);
                    Artifact carbArtifact = getComponentArtifact(componentRef, carbGroupId, choice);
                    if ( carbArtifact == null )
                    {
                        _log.finest("Skipped base/generic component " + componentRef + " due it being choice or optional.");
                        // A null carb means a choice or optional reference could not be resolved,
                        // and getComponentArtifact has already recorded it as skipped. Its
                        // component info artifact was still added above, so it is still consumed
                        // at the end.
                        continue;
                    }
                    if ( _log.isLoggable(Level.FINER) ) _log.finer("Working with carb " + carbArtifact);
                    componentArtifacts.add(carbArtifact);
                }

                if ( componentInfo != null )
                {
                    // get targeted component archives
                    List<FileMapTarget> targets = componentInfo.getFileMapTargets();
                    if ( targets != null && !targets.isEmpty() )
                    {
                        // A non-generic component starts out skipped and is kept only if at least
                        // one targeted carb resolves. If no target matches the active platforms
                        // and locales, it falls to the skipped-or-empty branch below.
                        boolean skipped = !generic;
                        boolean foundMatch = false;
                        for (FileMapTarget target : targets)
                        {
                            Set<String> platforms = target.getPlatforms();
                            Set<String> locales = target.getLocales();

                            // Both sets are dereferenced without a null check, so every
                            // FileMapTarget must return non-null platform and locale sets. A
                            // target with neither is the generic carb already added above.
                            if ( platforms.isEmpty() && locales.isEmpty() )
                            {
                                // this is the generic target which is already included above as we used the generic carb
                                continue;
                            }
                            else if ( !matchesTarget(platforms, locales) )
                            {
                                // this target does not match so don't bother loading up the targeted component archive
                                continue;
                            }

                            _log.finest("Processing matching target for component " + componentRef + " platforms " + platforms + " locales " + locales);

                            String targetString = ComponentArchiveUtils.getTargetIdentifier(platforms, locales);
                            // A target identifier that is null or blank cannot form a group id, so
                            // it is treated as an error rather than skipped.
                            if ( StringUtil.isNullOrEmpty(targetString, true) )
                                throw new GdrException("Encountered unexpected empty target identifier for component " + componentRef + " and component info target " + target);

                            _log.finest("Using target identifier " + targetString + " for component " + componentRef + " platforms " + platforms + " locales " + locales);

                            Artifact targetCarbArtifact = getComponentArtifact(componentRef, carbGroupId + "." + targetString, choice);
                            if ( targetCarbArtifact != null )
                            {
                                if ( _log.isLoggable(Level.FINER) ) _log.finer("Working with targeted carb " + targetCarbArtifact);
                                componentArtifacts.add(targetCarbArtifact);
                                skipped = false;
                                foundMatch = true;
                            }
                            else
                            {
                                // carb fetch failed.  if this is not a generic component, then such a fetch failure
                                // is just and indication that that the specific platform target of the targeted component archive is not
                                // supported by the current component release so skip it
                                if ( generic || foundMatch )
                                    throw new GdrException("Failed to locate targeted component " + componentRef + " at group id " + carbGroupId + "." + targetString);
                                _log.finest("Skipped non-generic component " + componentRef + " due it being choice or optional.");

                                // optional or choice but we failed to fetch the component for this target due to the corresponding platform/locale
                                // not being supported in the component release -- skip it
                                skipped = true;
                                break;
                            }
                        }

                        // A skipped component contributes no artifacts. Non-generic choice
                        // references go to the skipped list, and other non-generic ones to the
                        // empty list, which callers can pass to createEmptyComponents.
                        if ( skipped )
                        {
                            // only non-generic components are recorded as skipped or empty
                            if ( !generic )
                            {
                                if ( choice )
                                {
                                    addSkippedComponent(componentRef);
                                }
                                else
                                {
                                    addEmptyComponent(componentRef);
                                }
                            }

                            continue;
                        }
                    }
                }

                // if we got here, then we're good so add these artifacts
                artifacts.addAll(componentArtifacts);

                if ( choice )
                {
                    _log.info("Using artifact(s) " + componentArtifacts + " for \"choice\" constraint.");
                    // For a choice group the first reference that fully resolves wins, and the
                    // remaining references are never looked at.
                    break;
                }
            }

            if ( choice )
            {
                // if we haven't added any artifacts, then we failed to resolve a choice constraint or all were skipped due to filters
                if ( artifacts.isEmpty() && componentRefs.size() != filtered )
                {
                    _log.severe("Encountered unresolvable choice constraint for components " + componentRefs);
                    throw new GdrException("Unable to locate the following components " + componentRefs);
                }
            }
        }

        // Component info artifacts are always recorded as consumed. They appear in the returned
        // set only when includeComponentInfo is true, and they come after the carbs.
        _consumedArtifacts.addAll(artifacts);
        _consumedArtifacts.addAll(componentInfoArtifacts);
        if ( includeComponentInfo ) artifacts.addAll(componentInfoArtifacts);
        return artifacts;
    }

    protected Artifact getComponentArtifact(ComponentReference componentRef, String groupId, boolean choice) throws RestException, IOException, DependencyManagementException, GdrException, RepositoryCommonException {
        Version carbVersion;
        try
        {
            _log.info("Resolving version of component " + componentRef + " under group id " + groupId);
            carbVersion = _versionResolver.getComponentArchiveVersion(groupId, componentRef.getName(), componentRef.getVersion());
        }
        catch (RepositoryCommonException e)
        {
            // Choice is checked before optional. Either way the reference is recorded as skipped
            // and null is returned. A required reference rethrows the resolver exception as-is.
            if ( choice )
            {
                _log.finer("Could not locate \"choice\" constraint component " + componentRef + " under group id " + groupId + ", skipping...");
                addSkippedComponent(componentRef);
                return null;
            }
            else if ( componentRef.isOptional() ) {
                _log.info("Could not determine version of \"optional\" component " + componentRef + " under group id " + groupId + ", skipping...");
                addSkippedComponent(componentRef);
                return null;
            }
            else {
                _log.severe("Unable to resolve version of component " + componentRef + " under group id " + groupId);
                throw e;
            }
        }

        _log.finer("Resolved carb version " + carbVersion + " for " + componentRef + " under group id " + groupId);

        return DependencyManagementFactory.getInstance().getArtifact(groupId, componentRef.getName(), carbVersion, "carb");
    }

    private boolean matchesTarget(Set<String> platforms, Set<String> locales) throws GdrException {
        // With neither target platforms nor target locales set, everything matches. Platform and
        // locale names are not even parsed then, so unknown names cannot raise an error.
        if ( _targetPlatforms == null || _targetPlatforms.isEmpty() )
        {
            if ( _targetLocales == null || _targetLocales.isEmpty() )
            {
                // no target constraints, everything matches
                return true;
            }
        }

        Set<PlatformInfoHolder> platformInfoHolders = new HashSet<>();
        Set<LocaleInfoHolder> localeInfoHolders = new HashSet<>();

        if ( platforms != null && !platforms.isEmpty() )
        {
            for (String platform : platforms)
            {
                Collection<Integer> platformsIds;
                // A "p_" prefix marks an encoded list of platform IDs. Any other string must be a
                // platform or group name known to PlatformInfoHelper, otherwise this throws.
                if ( platform.startsWith("p_") ) {
                    // this is an ID expression
                    platformsIds = EncodingService.decode(platform.substring("p_".length()));
                }
                else
                {
                    Integer id = PlatformInfoHelper.getInstance().getId(platform);
                    if ( id == null )
                        throw new GdrException("Unable to locate platform or group for target name " + platform);

                    platformsIds = new ArrayList<>();
                    platformsIds.add(id);
                }

                if ( platformsIds != null )
                {
                    for (Integer platformId : platformsIds)
                    {
                        // this is generic constraint, clear the set as we don't need any platform info for generic
                        if ( platformId == PlatformInfoHelper.GENERIC_ID )
                        {
                            platformInfoHolders.clear();
                            break;
                        }

                        platformInfoHolders.addAll(PlatformInfoHelper.getInstance().getPlatformInfoHolders(platformId));
                    }
                }
            }
        }

        if ( locales != null && !locales.isEmpty() )
        {
            for (String locale : locales)
            {
                // An "l_" prefix marks an encoded list of locale IDs. A plain name must be known
                // to LocaleInfoHelper, otherwise this throws.
                if ( locale.startsWith("l_") )
                {
                    Collection<Integer> localesIds = EncodingService.decode(locale.substring("l_".length()));
                    for (Integer localeId : localesIds)
                        localeInfoHolders.add(LocaleInfoHelper.getInstance().getLocaleInfoHolderById(localeId));
                }
                else
                {
                    LocaleInfoHolder localeInfoHolder = LocaleInfoHelper.getInstance().getLocaleInfoHolder(locale);
                    if ( localeInfoHolder != null )
                        localeInfoHolders.add(localeInfoHolder);
                    else
                        throw new GdrException("Unable to locate locale for target name " + locale);
                }
            }
        }

        // The platform side matches when the target names no platforms, when no target platforms
        // are set, when the target platforms include the holder for ID 2000, or, below, when any
        // one holder is in the target platforms.
        boolean platformMatches = platformInfoHolders.isEmpty() || _targetPlatforms == null || _targetPlatforms.isEmpty() || _targetPlatforms.contains(PlatformInfoHelper.getInstance().getPlatformInfoHolder(PlatformInfoHelper.GENERIC_ID));
        if ( !platformMatches )
        {
            for (PlatformInfoHolder platformInfoHolder : platformInfoHolders)
            {
                if ( _targetPlatforms.contains(platformInfoHolder) )
                {
                    platformMatches = true;
                    break;
                }
            }
        }

        // The locale side matches when the target names no locales, when no target locales are
        // set, or when any one resolved locale is among the target locales.
        boolean localeMatches = localeInfoHolders.isEmpty() || _targetLocales == null || _targetLocales.isEmpty();
        if ( !localeMatches )
        {
            for (LocaleInfoHolder localeInfoHolder : localeInfoHolders)
            {
                if ( _targetLocales.contains(localeInfoHolder) )
                {
                    localeMatches = true;
                    break;
                }
            }
        }

        return platformMatches && localeMatches;
    }

    public Set<Component> getComponents(Set<Artifact> componentArtifacts) throws RestException, IOException, DataHandlerException
    {
        Set<Component> components = new LinkedHashSet<>();

        if ( componentArtifacts != null && !componentArtifacts.isEmpty() )
        {
            for (Artifact a : componentArtifacts)
            {
                // The compDef.xml entry is read from a path built from the artifact name and its
                // base version.
                String entryPath = new StringBuilder().append(ComponentHelper.getInstance().getComponentArchiveCarbPath(a.getName(), a.getBaseVersion())).append("/").append("compDef.xml").toString();

                _log.info("Retrieving component definition from artifact : " + a);
                byte[] compDefBytes = _restHandler.getArchiveEntryContents(a, entryPath, _remoteRepositories);
                components.add(ComponentHelper.getInstance().getRootWrapper(new String(compDefBytes)));
            }
        }

        return components;
    }

    public boolean isFilteredComponent(Reference componentReference)
    {
        // A reference is filtered only if both its name and version are non-blank. The base of its
        // version must then equal a filter entry's version exactly, and the name must match too.
        if ( _filteredComponents != null && !_filteredComponents.isEmpty() && componentReference != null )
        {
            String name = componentReference.getName();
            String version = componentReference.getVersion();
            if ( !StringUtil.isNullOrEmpty(name, true) && !StringUtil.isNullOrEmpty(version, true) )
            {
                String baseVersion = DependencyManagementFactory.getInstance().getVersion(version).getBaseVersion();
                for (Reference filteredReference : _filteredComponents) {
                    if ( name.equals(filteredReference.getName()) && baseVersion.equals(filteredReference.getVersion()) )
                        return true;
                }
            }
        }

        return false;
    }

    protected void addSkippedComponent(Reference componentRef)
    {
        if ( _skippedComponents == null )
            _skippedComponents = new LinkedHashSet<>();

        _skippedComponents.add(componentRef);
    }

    protected void addEmptyComponent(Reference componentRef)
    {
        if ( _emptyComponents == null )
            _emptyComponents = new LinkedHashSet<>();

        _emptyComponents.add(componentRef);
    }

    public void retrieveComponents(Set<Artifact> components, int maxConcurrent) throws RestException, IOException {
        if ( components != null && !components.isEmpty() )
        {
            // A maxConcurrent of 1, 0 or a negative value falls back to retrieving one artifact at
            // a time, in set order.
            if ( maxConcurrent > 1 )
            {
                _log.info("Retrieving up to " + maxConcurrent + " component archives concurrently : " + components);
                _restHandler.retrieveArtifacts(components, _remoteRepositories, true, maxConcurrent);
            }
            else
            {
                for (Artifact a : components)
                {
                    _log.info("Retrieving component archive : " + a);
                    _restHandler.retrieveArtifact(a, _remoteRepositories, true);
                }
            }
        }
    }

    public void extractComponentArchives(Set<Artifact> components, File outputDir) throws RestException, IOException {
        if ( components != null && !components.isEmpty() )
            ComponentArchiveUtils.extractCarbs(components, outputDir, _remoteRepositories);
    }

    public void createEmptyComponents(Collection<Reference> emptyComponents, File outputDir) throws DataHandlerException {
        if ( emptyComponents != null && !emptyComponents.isEmpty() )
            ComponentArchiveUtils.createEmptyComponents(emptyComponents, outputDir);
    }


    /*
     * This method is used to create a local meta-data directory.
     * This is used for distributions, features etc
     */

    private void createGdrMetaDataDir() throws IOException, GdrException {
        // A null meta-data dir is a GdrException. A path that exists as a file, or a directory
        // that cannot be created, is an IOException.
        if ( _gdrMetaDataDir == null )
            throw new GdrException("The GDR meta-data directory was null.");

        if ( _gdrMetaDataDir.exists() && !_gdrMetaDataDir.isDirectory() )
            throw new IOException("The GDR meta-data directory exists, but is not a directory : " + _gdrMetaDataDir);
        else if ( !_gdrMetaDataDir.exists() && !_gdrMetaDataDir.mkdirs() )
            throw new IOException("Failed to create directory : " + _gdrMetaDataDir);
    }
}
