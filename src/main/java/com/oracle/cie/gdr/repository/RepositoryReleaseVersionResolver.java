package com.oracle.cie.gdr.repository;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.dao.rvd.ReleaseVersion;
import com.oracle.cie.gdr.helpers.ReleaseVersionHelper;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.common.config.RepoCommonConfig;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestFactory;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Resolves a release token as defined in a release version file within the repository.
 */
public class RepositoryReleaseVersionResolver {

  /** The configuration parameters for the default cache and remote repositories. */
  private RepoCommonConfig _repoCommon;

  /** The collection of release version token-value pairs mapped into an in-memory object. */
  private List<ReleaseVersion> releaseVersions;

  /** Rest handler used to retrieve archives from the remote repository. */
  private RestHandler _restHandler = RestFactory.getRestHandler();

  /** The release. */
  private String _release;

  private static RepositoryReleaseVersionResolver _instance = new RepositoryReleaseVersionResolver();

  /** Flag indicating this class has been properly configured. */
  private boolean _isConfigured = false;

  private RepositoryReleaseVersionResolver() {
  }

  /**
   * Configure this class.
   * 
   * @param releaseVersion the production release.
   * @param localCacheRepository the local cache repository.
   * @param remoteRepositoryURL the comma separated remote repository locations.
   * 
   * @throws RestException
   * @throws RepositoryCommonException
   */
  public void configure(String releaseVersion, String localCacheRepository, String remoteRepositoryURL)
    throws RestException, RepositoryCommonException {
    configure(releaseVersion, RepoCommonConfig.createRepoCommonConfig(
        createRemoteRepositories(remoteRepositoryURL), localCacheRepository, null, null));
  }

  /**
   * Configure this class.
   * 
   * @param releaseVersion the production release.
   * @param repoCommonConfig the <link>RepoCommonConfig</link>.
   */
  public void configure(String releaseVersion, RepoCommonConfig repoCommonConfig){
    this._release = releaseVersion;
    this.releaseVersions = null;
    this._repoCommon = repoCommonConfig;
    this._isConfigured = true;
  }

  /**
   * _instance is created during class initialization, so this always returns that one shared
   * instance. configure() on it affects every caller.
   */
  public static RepositoryReleaseVersionResolver getInstance() {
    if (_instance == null) {
      _instance = new RepositoryReleaseVersionResolver();
    }
    return _instance;
  }

  private static List<Repository> createRemoteRepositories(String repos) {
    List<Repository> repositories = new ArrayList<Repository>();
    // A null or empty string gives an empty list. Each comma-separated entry becomes one
    // repository, untrimmed, so "a,b" gives two.
    if (!StringUtil.isNullOrEmpty(repos, true)) {
      String[] locations = repos.split(",");
      for (String location : locations) {
        repositories.add(RestFactory.getRepository(null, location, null, null));
      }
    }
    return repositories;

  }

  /**
   * Load all release version tokens from the local cache or the remote repository.
   * 
   * @throws GdrException
   */
  private void load() throws GdrException {
    try {
      // The definitions are read once and cached in the field. Later calls reuse them.
      if (this.releaseVersions == null) {
        Artifact releaseVersionDefs =
            retrieveLatestArtifact("com.oracle.cie.gdr.version", "release-version-def",
                this._release, "xml");

        if (releaseVersionDefs == null) {
          throw new GdrException("There are no release-version-definitions to process for release: "
              + this._release);
        }
        // The local cache is tried first, and the remote repositories only when the file is not
        // already cached.
        File file = releaseVersionDefs.getLocalLocation(this._repoCommon.getCacheRepository().getCacheLocation());
        if (!file.exists()) {
          file =
              this._restHandler.retrieveArtifact(releaseVersionDefs, this._repoCommon.getRemoteRepositories(),
                  this._repoCommon.getCacheRepository(), true);
          if (!file.exists()) {
            throw new GdrException("Unable to locate artifact: " + releaseVersionDefs.toString());
          }
        }
        this.releaseVersions =
            ReleaseVersionHelper.getInstance().getReleaseVersion(file).getReleaseVersions().getReleaseVersions();
      }
    } catch (Exception e) {
      // Every failure, including the GdrExceptions above, is rewrapped with the release name.
      throw new GdrException("Failed to load release versions for " + this._release, e);
    }
  }

  /**
   * Retrieve the latest version of a specific artifact matching a specified base version.
   *
   * @param groupId the group ID.
   * @param artifactId the artifact ID.
   * @param version the base version.
   * @param type the artifact type.
   * @return the latest version.
   */
  protected Artifact retrieveLatestArtifact(String groupId, String artifactId, String version, String type)
    throws RestException {
    List<Repository> repositories = Arrays.asList(this._repoCommon.getRepositories());
    // The search pattern is the release plus "-*". For example, release "12.2.1" searches
    // "12.2.1-*" across all configured repositories.
    Version latestVersion = this._restHandler.latestVersionSearch(groupId, artifactId, version + "-*", repositories);

    return DependencyManagementFactory.getInstance()
        .getArtifact(groupId, artifactId, latestVersion, type);
  }

  /**
   * Get the token value for the specified token. The first character of the token is dropped
   * before a linear look-up.
   * 
   * @param token the token to be found
   * @return the token's value. If no value can be found, null is returned.
   * @exception com.oracle.cie.gdr.utils.GdrException
   */
  public String getTokenValue(String token) throws GdrException {
    load();
    // Only the first character is dropped, so "$X" is looked up as "X". A null token throws
    // NullPointerException, and an empty one throws StringIndexOutOfBoundsException.
    token = token.substring(1);
    for (ReleaseVersion releaseVersion : this.releaseVersions) {
      // Matching is exact and case-sensitive, and the first match wins.
      if (releaseVersion.getToken().equals(token)) {
        return releaseVersion.getValue();
      }
    }
    return null;
  }

  /**
   * If the specified version string starts with a $ and this class is configured, it is considered
   * a version token and its value is returned. Otherwise, the version is returned unchanged.
   * 
   * @param version the version or token to be examined.
   * @return the resolved version, or the given version if it is not a token.
   * @exception com.oracle.cie.gdr.utils.GdrException
   */
  public String replaceVersionToken(String version) throws GdrException {
    // Non-token versions, and any version while unconfigured, pass through unchanged. A token with
    // no match returns null, not the original string.
    if (StringUtil.isNullOrEmpty(version) == false && isConfigured() && version.startsWith("$")) {
      try {
        version = getTokenValue(version);
      } catch (Exception e) {
        throw new GdrException(e);
      }
    }
    return version;
  }

  /**
   * Flag indicating this class has been properly configured.
   * 
   * @return true if configured.
   */
  public boolean isConfigured() {
    return this._isConfigured;
  }
}
