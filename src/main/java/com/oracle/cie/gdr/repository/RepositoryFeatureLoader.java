package com.oracle.cie.gdr.repository;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads a set of feature set instances by retrieving the referenced feature set artifacts from the
 * specified repository. Optionally it will retrieve the specified feature set dependencies.
 */
public class RepositoryFeatureLoader extends FeatureLoader {

  private final static Logger _log = Logger.getLogger(RepositoryFeatureLoader.class.getName());

  private RestHandler _restHandler;

  private RepositoryVersionResolver _versionResolver;

  private List<Artifact> _artifacts = new ArrayList<Artifact>();

  private List<Repository> _remoteRepositories;

  private boolean _gendeps = false;

  private boolean _copyToMetaDataHome = true;

  private boolean _retrieveDependencyFiles = true;

  /**
   * Construct an instance of <code>RepositoryFeatureLoader</code> from a meta-data directory.
   *
   * @param metaDataDir the meta-data directory, may be null.
   * @param featureRefs the feature set references to load.
   * @param loadFeatureDependencies true if feature set dependencies are to be loaded.
   * @param restHandler the handler used to retrieve artifacts.
   * @param versionResolver the resolver for feature set versions.
   * @param remoteRepositories the Repository instances from which artifacts are to be loaded.
   * @param gendeps true if the latest dependencies file is to be included in the consumed artifacts.
   * @param copyToMetaDataHome true if the retrieved files are to be copied to the meta-data home.
   * @param retrieveDependencyFiles true if feature set dependencies files are to be retrieved.
   * @exception IOException
   * @exception com.oracle.cie.common.dao.DataHandlerException
   * @exception GdrException
   */
  public RepositoryFeatureLoader(File metaDataDir, Set<FeatureSetReference> featureRefs, boolean loadFeatureDependencies,
      RestHandler restHandler, RepositoryVersionResolver versionResolver, List<Repository> remoteRepositories,
      boolean gendeps, boolean copyToMetaDataHome, boolean retrieveDependencyFiles)
    throws GdrException, IOException, DataHandlerException {
    // A null directory gives a null meta-data home, which validate() accepts only when
    // copyToMetaDataHome is false.
    this(metaDataDir != null ? new MetaDataHome(metaDataDir) : null, featureRefs, loadFeatureDependencies, restHandler,
        versionResolver, remoteRepositories, gendeps, copyToMetaDataHome, retrieveDependencyFiles);
  }

  /**
   * Construct an instance of <code>RepositoryFeatureLoader</code> from a meta-data home.
   *
   * @param metaDataHome the meta-data home instance.
   * @param featureRefs the feature set references to load.
   * @param loadFeatureDependencies true if feature set dependencies are to be loaded.
   * @param restHandler the handler used to retrieve artifacts.
   * @param versionResolver the resolver for feature set versions.
   * @param remoteRepositories the Repository instances from which artifacts are to be loaded.
   * @param gendeps true if the latest dependencies file is to be included in the consumed artifacts.
   * @param copyToMetaDataHome true if the retrieved files are to be copied to the meta-data home.
   * @param retrieveDependencyFiles true if feature set dependencies files are to be retrieved.
   * @exception IOException
   * @exception com.oracle.cie.common.dao.DataHandlerException
   * @exception GdrException
   */
  public RepositoryFeatureLoader(MetaDataHome metaDataHome, Set<FeatureSetReference> featureRefs,
      boolean loadFeatureDependencies, RestHandler restHandler, RepositoryVersionResolver versionResolver,
      List<Repository> remoteRepositories, boolean gendeps, boolean copyToMetaDataHome, boolean retrieveDependencyFiles)
    throws GdrException, IOException, DataHandlerException {
    this._metaDataHome = metaDataHome;
    this._loadFeatureDependencies = loadFeatureDependencies;
    this._restHandler = restHandler;
    this._versionResolver = versionResolver;
    this._remoteRepositories = remoteRepositories;
    this._gendeps = gendeps;
    this._copyToMetaDataHome = copyToMetaDataHome;
    this._retrieveDependencyFiles = retrieveDependencyFiles;
    // validate() reads _copyToMetaDataHome and _metaDataHome, so every field must be assigned
    // before it runs and before init() is called.
    validate();
    init(featureRefs, null);
  }

  /**
   * Validate the instance variables.
   *
   * @exception GdrException
   */
  @Override
  protected void validate() throws GdrException {
    // A null meta-data home is allowed only when nothing is copied, because loadFeatureSet uses
    // the home only in its copy branch.
    if (this._copyToMetaDataHome && this._metaDataHome == null) {
      GdrException ex = new GdrException("The meta-data home provided was null.");
      _log.throwing(FeatureLoader.class.getName(), "validate", ex);
      throw ex;
    }
  }

  /**
   * Load the specified feature set instance by retrieving the referenced feature set artifacts
   * from the specified repository. Optionally it will retrieve the specified feature set
   * dependencies.
   *
   * @param metaDataHome the meta-data home instance.
   * @param featureRef the feature set reference.
   * @return FeatureSet the loaded feature set.
   * @exception IOException
   * @exception DataHandlerException
   * @exception GdrException
   */
  @Override
  protected FeatureSet loadFeatureSet(MetaDataHome metaDataHome, FeatureSetReference featureRef) throws IOException,
      DataHandlerException, GdrException {
    try {
      if (featureRef == null) {
        throw new GdrException("The feature ref provided was null.");
      }

      // Feature set artifact.
      String featureName = featureRef.getName();
      String featureVersion = featureRef.getVersion();
      // Every later lookup uses this resolved version, not the raw version string from the
      // reference.
      Version version = this._versionResolver.getFeatureSetVersion(featureName, featureVersion);
      Artifact featureSetArtifact =
          DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.featureset", featureName,
              version, "xml");
      // The artifact is recorded before retrieval, so it stays in getArtifacts() even if retrieval
      // or parsing fails. Repeated loads append again; duplicates are not removed.
      this._artifacts.add(featureSetArtifact);

      if (_log.isLoggable(Level.FINER)) {
        _log.finer("Working with feature set " + featureSetArtifact);
      }

      File featureFile = this._restHandler.retrieveArtifact(featureSetArtifact, this._remoteRepositories, true);

      if (this._retrieveDependencyFiles) {
        // Feature set dependencies artifact.
        Version depVersion = null;
        // A missing dependencies version surfaces as RepositoryCommonException. It is logged at
        // FINEST and handled like "no dependencies file", leaving depVersion null.
        try {
          depVersion = this._versionResolver.getFeatureSetDependencyVersion(featureName, version.getVersion());
        } catch (RepositoryCommonException e) {
          _log.finest(e.getMessage());
        }
        if (depVersion != null) {
          Artifact featureSetDepArtifact =
              DependencyManagementFactory.getInstance().getArtifact(
                  "com.oracle.cie.gdr.featureset.dependencies", featureName, depVersion,
                  "xml");
          this._artifacts.add(featureSetDepArtifact);
          File featureDepFile =
              this._restHandler.retrieveArtifact(featureSetDepArtifact, this._remoteRepositories, true);
          Module featureDepModule =
              DependencyManagementFactory.getInstance().getDependencyFileHandler().readDependenciesFile(featureDepFile);
          // The module is registered with the shared resolver, so feature sets loaded later
          // through this instance use the same resolver state.
          this._versionResolver.addDependencyModule(featureDepModule);
          if (_log.isLoggable(Level.FINER)) {
            _log.finer("Working with feature set dependencies " + featureSetDepArtifact);
          }
        } else {
          if (_log.isLoggable(Level.FINER)) {
            _log.finer("No feature set dependencies file found for " + featureSetArtifact);
          }
        }
        // If the user specified generate dependencies, always include the latest version of the
        // dependencies file in the consumed artifact list
        if (depVersion == null && _gendeps) {
          // This block runs only when dependency files are retrieved and no matching dependencies
          // version was found.
          try {
            Version latestDepVersion =
                _versionResolver.getFeatureSetDependencyVersion(featureName, version.getVersion(), true, false);
            Artifact latestFeatureSetDepsArtifact =
                DependencyManagementFactory.getInstance().getArtifact(
                    "com.oracle.cie.gdr.featureset.dependencies", featureName, latestDepVersion,
                    "xml");
            // retrieve it
            this._restHandler.retrieveArtifact(latestFeatureSetDepsArtifact, this._remoteRepositories, true);
            if (_log.isLoggable(Level.FINER)) {
              _log
                  .finer("Adding latest feature set dependency file to consumed artifacts for gendeps processing : "
                      + latestFeatureSetDepsArtifact);
            }
            // Unlike the other artifacts, this one is recorded only after retrieval succeeds, so a
            // failed lookup or download leaves it out of getArtifacts().
            this._artifacts.add(latestFeatureSetDepsArtifact);
          } catch (RepositoryCommonException e) {
            // A failure here is swallowed and the feature set still loads, just without the latest
            // dependencies artifact.
            _log.finest(e.getMessage());
          }
        }
      }

      // Feature set resources artifact.
      // Use the base version of the feature set for the resources.
      File featureResourcesFile = null;
      Artifact featureResourcesArtifact = null;
      Version featureResourceVersion = null;
      try {
        featureResourceVersion =
            this._versionResolver.getFeatureSetResourcesVersion(featureName, version.getBaseVersion());
      } catch (RepositoryCommonException e) {
        _log.log(Level.FINEST, e.getMessage(), e);
      }
      // A missing resources version is not fatal. featureResourcesFile stays null, both branches
      // below skip the resources, and the feature set has no resource bundle.
      if (featureResourceVersion == null) {
        _log.warning("Could not resolve feature set resources version for " + featureName + " : "
            + version.getBaseVersion());
      } else {
        featureResourcesArtifact =
            DependencyManagementFactory.getInstance().getArtifact("com.oracle.cie.gdr.featureset.resources",
                featureName, featureResourceVersion, "jar");
        this._artifacts.add(featureResourcesArtifact);
        _log.finest("Using feature set resources artifact " + featureResourcesArtifact);
        featureResourcesFile =
            this._restHandler.retrieveArtifact(featureResourcesArtifact, this._remoteRepositories, true);

        if (_log.isLoggable(Level.FINER)) {
          _log.finer("Working with feature set resources " + featureResourcesArtifact);
        }
      }

      // Copy the feature set and its resources to the meta-data home.
      FeatureSet featureSet;
      if (this._copyToMetaDataHome) {
        // The destination name uses the artifact's base version, so feature set versions sharing a
        // base version map to the same path.
        File featureFileDest =
            new File(metaDataHome.getGdrMetaDataHome(), "featuresets" + File.separator
                + FeatureSetHelper.getInstance().getFeatureSetFileName(featureName, featureSetArtifact.getBaseVersion()));

        // The feature set is parsed from the copied file further down, so the copy must finish
        // first.
        FileCopy.copy(featureFile, featureFileDest, true);

        if (featureResourcesFile != null) {
          File featureResourcesFileDest =
              new File(this._metaDataHome.getGdrMetaDataHome(), "featuresets" + File.separator
                  + FeatureSetHelper.getInstance().getResourceLocation(featureName,
                      featureResourcesArtifact.getBaseVersion()));
          FileCopy.copy(featureResourcesFile, featureResourcesFileDest, true);
        }

        featureSet = FeatureSetHelper.getInstance().getFeatureSet(featureFileDest);
      } else {
        // Attach the resources bundle from the retrieved artifact to the feature set.
        featureSet = FeatureSetHelper.getInstance().getFeatureSet(featureFile, false);
        if (featureResourcesFile != null) {
          // Nothing is written to the meta-data home in this branch, so the resources jar is
          // attached directly from its retrieved location.
          ResourceBundleInfo rbi =
              new ResourceBundleInfo(featureResourcesFile, featureSet.getName(), featureSet.getVersion(),
                  FeatureSetHelper.getInstance());
          featureSet.setResourceBundleInfo(rbi);
        }

      }
      // Add ref information to the instance.
      featureSet.setFeatureRefAttributes(featureRef);
      return featureSet;

    } catch (Exception e) {
      // Every failure is wrapped here, including the null-reference GdrException, so callers
      // always receive a GdrException and never a raw IOException or DataHandlerException.
      throw new GdrException(e);
    }
  }

  /**
   * Returns the specified set of <code>FeatureSet</code> instances unchanged.
   *
   * @param featureSets the input set of <code>FeatureSet</code> instances.
   */
  @Override
  protected Set<FeatureSet> sortFeatureSets(Set<FeatureSet> featureSets) {
    // No ordering is applied. Iteration order is whatever the given set provides.
    return featureSets;
  }

  /**
   * This returns the live internal list, not a copy. It accumulates feature set, dependencies and
   * resources artifacts across all loads and is never cleared.
   */
  public List<Artifact> getArtifacts() {
    return this._artifacts;
  }
}
