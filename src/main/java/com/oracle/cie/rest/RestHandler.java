package com.oracle.cie.rest;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Version;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Handler for REST operations against artifact repositories.
 */
public interface RestHandler {

    /**
     * Constant specifying the MD5 file extension.
     */
    public static final String MD5_CHECKSUM_EXTENSION = ".md5";

    /**
     * Constant specifying the SHA1 file extension.
     */
    public static final String SHA1_CHECKSUM_EXTENSION = ".sha1";

    /**
     * Constant specifying the default extension for a checksum file. If not set specifically it defaults to MD5.
     */
    public static final String CHECKSUM_FILE_EXT = MD5_CHECKSUM_EXTENSION;

    /**
     * Constant specifying the properties file name used for local artifact cache.
     */
    public static final String LOCAL_ARTIFACT_PROPERTIES_FILE = ".artifact.properties";

    /**
     * Retrieve multiple artifacts.
     *
     * @param artifacts
     * @param repositories
     * @param verifyChecksums
     * @param maxConcurrent
     *            The largest number of artifacts retrieved at the same time.
     * @return The downloaded artifacts.
     * @throws RestException
     * @throws IOException
     */
    public Map<Artifact, File> retrieveArtifacts(Collection<Artifact> artifacts, List<Repository> repositories, boolean verifyChecksums, int maxConcurrent)
            throws RestException, IOException;
    
    /**
     * Retrieve multiple artifacts.
     *
     * @param artifacts
     * @param repositories
     * @param localRepository
     * @param verifyChecksums
     * @param maxConcurrent
     *            The largest number of artifacts retrieved at the same time.
     * @return The downloaded artifacts.
     * @throws RestException
     * @throws IOException
     */
    public Map<Artifact, File> retrieveArtifacts(Collection<Artifact> artifacts, List<Repository> repositories, Repository localRepository, boolean verifyChecksums, int maxConcurrent)
            throws RestException, IOException;

    /**
     * Retrieve an artifact.
     *
     * @param artifact
     * @param repository
     * @param verifyChecksums
     * @return The downloaded artifact.
     * @throws RestException
     * @throws IOException
     */
    public File retrieveArtifact(Artifact artifact, Repository repository, boolean verifyChecksums) throws RestException, IOException;
    
    /**
     * Retrieve an artifact.
     *
     * @param artifact
     * @param repositories
     * @param verifyChecksums
     * @return The downloaded artifact.
     * @throws RestException
     * @throws IOException
     */
    public File retrieveArtifact(Artifact artifact, List<Repository> repositories, boolean verifyChecksums) throws RestException, IOException;
    
    /**
     * Retrieve an artifact.
     *
     * @param artifact
     * @param repository
     * @param localRepository
     * @param verifyChecksums
     * @return The downloaded artifact.
     * @throws RestException
     * @throws IOException
     */
    public File retrieveArtifact(Artifact artifact, Repository repository, Repository localRepository, boolean verifyChecksums) throws RestException, IOException;

    /**
     * Retrieve an artifact.
     *
     * @param artifact
     * @param repositories
     * @param localRepository
     * @param verifyChecksums
     * @return The downloaded artifact.
     * @throws RestException
     * @throws IOException
     */
    public File retrieveArtifact(Artifact artifact, List<Repository> repositories, Repository localRepository, boolean verifyChecksums) throws RestException, IOException;
    
    /**
     * Retrieving file info for the specified artifact.
     *
     * @param artifact
     * @param repository
     * @return The file info.
     * @throws RestException
     * @throws IOException
     */
    public FileInfo getFileInfo(Artifact artifact, Repository repository) throws RestException, IOException;
    
    /**
     * Retrieving file info for the specified artifact.
     *
     * @param artifact
     * @param repositories
     * @return The file info.
     * @throws RestException
     */
    public FileInfo getFileInfo(Artifact artifact, List<Repository> repositories) throws RestException;
    
    /**
     * Retrieves folder info for the specified folder.
     *
     * @param repository
     * @param folderPath
     * @return The folder info.
     * @throws RestException
     *             with MISSING_RESOURCE error if the artifact does not exist
     * @throws IOException
     */
    public FolderInfo getFolderInfo(Repository repository, String folderPath) throws RestException, IOException;

    /**
     * Retrieves folder info for the specified folder.
     *
     * @param repository
     * @param folderPath
     * @param deep
     *            Whether it should return all children under the artifact in a recursive manner.
     * @return The folder info.
     * @throws RestException
     *             with MISSING_RESOURCE error if the artifact does not exist
     * @throws IOException
     */
    public FolderInfo getFolderInfo(Repository repository, String folderPath, boolean deep) throws RestException, IOException;

    /**
     * Deploy an artifact to a particular repository.
     *
     * @param artifact
     *            The artifact to be deployed.
     * @param repository
     *            The repository the artifact is being deployed to.
     * @param artifactFile
     *            The artifact to upload. If null, then the artifact must be found in the cache.
     */
    public URI deployArtifact(Artifact artifact, Repository repository, File artifactFile) throws RestException, IOException;

    /**
     * Deploy an artifact to a particular repository.
     *
     * @param artifact
     *            The artifact to be deployed.
     * @param repository
     *            The repository the artifact is being deployed to.
     * @return The file location of the deployed artifact
     * @throws RestException
     * @throws IOException
     */
    public URI deployArtifact(Artifact artifact, Repository repository) throws RestException, IOException;

    /**
     * Deploy an artifact to a particular repository.
     *
     * @param artifact
     *            The artifact to be deployed.
     * @param repository
     *            The repository the artifact is being deployed to.
     * @param localRepository
     *            The local repository used to find the artifact.
     * @return The file location of the deployed artifact
     * @throws RestException
     * @throws IOException
     */
    public URI deployArtifact(Artifact artifact, Repository repository, Repository localRepository) throws RestException, IOException;
    
    /**
     * Deploy an artifact to a particular repository.
     *
     * @param artifact
     *            The artifact to be deployed.
     * @param repository
     *            The repository the artifact is being deployed to.
     * @param localRepository
     *            The local repository used to find the artifact.
     * @param artifactFile
     *            The artifact to upload. If null, then the artifact must be found in the cache.
     * @return The file location of the deployed artifact
     * @throws RestException
     * @throws IOException
     */
    public URI deployArtifact(Artifact artifact, Repository repository, Repository localRepository, File artifactFile) throws RestException, IOException;

    /**
     * Verifies an artifact from the specified repository by comparing the checksums of the downloaded artifact with the
     * checksum on the artifact.
     *
     * @param artifact
     * @param repository
     * @throws RestException
     * @throws IOException
     */
    public void verifyArtifact(Artifact artifact, Repository repository) throws RestException, IOException;

    /**
     * Verifies an artifact from the specified repository by comparing the checksums of the downloaded artifact with the
     * checksum on the artifact.
     *
     * @param artifact
     * @param artifactLocationFile
     * @param repository
     * @throws RestException
     * @throws IOException
     */
    public void verifyArtifact(Artifact artifact, File artifactLocationFile, Repository repository) throws IOException, RestException;

    /**
     * Verifies an artifact by comparing the checksums of the downloaded artifact with the checksum on the artifact.
     *
     * @param artifact
     * @param repository
     * @param localRepository
     * @throws RestException
     * @throws IOException
     */
    public void verifyArtifact(Artifact artifact, Repository repository, Repository localRepository) throws IOException, RestException;

    /**
     * Verifies an artifact by comparing the checksums of the downloaded artifact with the checksum on the artifact.<br/>
     * This method will first check if the checksums are specified in a local artifact properties file,
     * <code>LOCAL_ARTIFACT_PROPERTIES_FILE</code>. If not found, then the checksums are retrieved from the remote server. <br/>
     * <br/>
     * The checksums will be saved to the local repository to avoid repeated requests.
     *
     * @param artifact
     *            The artifact to verify.
     * @param artifactLocationFile
     *            The location of the local artifact.
     * @param repository
     *            The remote repository the artifact is present in
     * @param localRepository
     *            The local cache repository for checksum and properties files. This can only be of type CACHE.
     * @throws RestException
     * @throws IOException
     */
    public void verifyArtifact(Artifact artifact, File artifactLocationFile, Repository repository, Repository localRepository) throws IOException, RestException;

    /**
     * Verifies an artifact by comparing the checksums of the downloaded artifact with the checksum on the artifact.<br/>
     * This method will first check if the checksums are specified in a local artifact properties file,
     * <code>LOCAL_ARTIFACT_PROPERTIES_FILE</code>. If not found, then the checksums are retrieved from the remote server. <br/>
     * To improve speed, if the caller has already retrieved a listing of the artifact's state, it can be set in the
     * fileInfo parameter. This avoids an additional REST API call to the repository to get this info, which can
     * improve the overall verification time.
     *
     * @param artifact
     *            The artifact to verify.
     * @param artifactLocationFile
     *            The location of the local artifact.
     * @param fileInfo
     *            An optional FileInfo instance with of the remote artifact being verified. This value may be null.
     * @param repository
     *            The remote repository the artifact is present in.
     * @param allowRemoteRequest
     *            Whether requests to the remote repository are allowed.
     * @throws RestException
     * @throws IOException
     */
    public void verifyArtifact(Artifact artifact, File artifactLocationFile, FileInfo fileInfo, Repository repository, boolean allowRemoteRequest)
            throws IOException, RestException;

    /**
     * Install an artifact into the local cache.
     *
     * @param artifact
     *            The artifact to be installed.
     * @param localArtifactFile
     *            The absolute path to where the artifact is located.
     * @return The file location of the artifact in the cache
     * @throws IOException
     * @throws RestException
     */
    public File installArtifact(Artifact artifact, File localArtifactFile) throws RestException, IOException;

    /**
     * Install an artifact into a local cache.
     *
     * @param artifact
     *            The artifact to be installed.
     * @param localArtifactFile
     *            The local artifact to retrieve.
     * @param localRepository
     *            The local repository to write to.
     * @return The file location of the artifact in the cache
     * @throws IOException
     * @throws RestException
     */
    public File installArtifact(Artifact artifact, File localArtifactFile, Repository localRepository) throws RestException, IOException;

    /**
     * Return the list of repositories accessible by the current rest handler.
     *
     * @param repositoryType
     * @param username
     * @param password
     * @return The list of repositories in 'production'.
     * @throws RestException
     */
    public Repository[] getRepositories(RepositoryType repositoryType, String username, String password) throws RestException;

    /**
     * Return the list of repositories accessible by the current rest handler.
     *
     * @param repositoryType - the repository type
     * @param repositoryURL
     * @param username
     * @param password
     * @return The list of repositories in 'production'.
     * @throws RestException
     */
     public Repository[] getRepositories(RepositoryType repositoryType, String repositoryURL, String username, String password) throws RestException;
        
    /**
     * Check that a repository exists and is accessible.
     *
     * @param repository
     * @return True if the repository exists and is accessible, otherwise false.
     * @throws RestException
     */
    boolean repositoryExists(Repository repository) throws RestException;

    /**
     * Check if an artifact exists in a repository and is accessible.
     *
     * @param artifact
     * @param repository
     * @return True if the artifact exists in the repository and is accessible, otherwise false.
     * @throws RestException
     */
    public boolean artifactExists(Artifact artifact, Repository repository) throws RestException;

    /**
     * Check if an artifact exists in a repository and is accessible.
     *
     * @param artifact
     * @param repositories
     * @return True if the artifact exists in the repository and is accessible, otherwise false.
     * @throws RestException
     */
    public boolean artifactExists(Artifact artifact, List<Repository> repositories) throws RestException;

    /**
     * This method deletes the artifact from the corresponding repository.
     *
     * @param artifact
     * @param repository
     */
    public void deleteArtifact(Artifact artifact, Repository repository) throws RestException;

    /**
     * This is an overload of the two-argument deleteArtifact that adds the deleteChecksums flag.
     * It returns nothing and reports failure only through RestException, never IOException.
     */
    public void deleteArtifact(Artifact artifact, Repository repository, boolean deleteChecksums) throws RestException;
    
    /**
     * Retrieve the contents of an entry in an archive.
     *
     * @param artifact
     * @param entryPath
     * @param repositories
     * @return The entry contents.
     * @throws RestException
     */
    public byte[] getArchiveEntryContents(Artifact artifact, String entryPath, List<Repository> repositories) throws RestException;
    
    /**
     * Retrieve the contents of an entry in an archive.
     *
     * @param artifact
     * @param entryPath
     * @param repository
     * @return The entry contents.
     * @throws RestException
     */
    public byte[] getArchiveEntryContents(Artifact artifact, String entryPath, Repository repository) throws RestException;
    
    /**
     * Performs a copy operation. Copies the artifact from the source repository to the target repository. WARNING: This
     * creates another copy of the artifact in the target repository. If a previous artifact exists with the same
     * coordinates, it will be overwritten, so be careful when using this method.
     *
     * @param patchArtifact
     * @param sourceRepository
     * @param targetRepository
     */
    public void copyArtifact(Artifact patchArtifact, Repository sourceRepository, Repository targetRepository) throws RestException, IOException;
    
    /**
     * 
     * Performs a copy operation. Copies the artifact and its source and javadoc related artifacts from the source repository to
     * the target repository, including the CRC and meta data files.
     * 
     * @param patchArtifact
     * @param sourceRepository
     * @param targetRepository
     * @param overWrite - if set to true the target repository will be overwritten with the source repository
     * @throws RestException
     * @throws IOException
     */
    public void copyArtifact(Artifact patchArtifact, Repository sourceRepository, Repository targetRepository, boolean overWrite) throws RestException, IOException; 

    /**
     * 
     * Performs a copy operation. Copies the artifact and its source and javadoc related artifacts from the source repository to
     * the target repository, including the CRC and meta data files.
     * 
     * WARNING: This creates another copy of the artifact in the target repository. If a previous
     * artifact exists with the same coordinates, it will be overwritten, so be careful when using
     * this method.
     * 
     * @param sourceArtifact
     * @param targetArtifact
     * @param sourceRepository
     * @param targetRepository
     * @throws RestException
     * @throws IOException
     */
    public void copyArtifact(Artifact sourceArtifact, Artifact targetArtifact, Repository sourceRepository, Repository targetRepository) throws RestException, IOException; 

    /**
     * Performs a copy operation. Copies the artifact and its source and javadoc related artifacts from the source repository to
     * the target repository, including the CRC and meta data files.
     * 
     * WARNING: This creates another copy of the artifact in the target repository. If a previous
     * artifact exists with the same coordinates, it will be overwritten, so be careful when using
     * this method.
     * 
     * @param sourceArtifact
     * @param targetArtifact
     * @param sourceRepository
     * @param targetRepository
     * @param overWrite - if true the target repository gets cleaned up/overwritten
     * @throws RestException
     * @throws IOException
     */
    public void copyArtifact(Artifact sourceArtifact, Artifact targetArtifact, Repository sourceRepository, Repository targetRepository, boolean overWrite) throws RestException, IOException;
    
    /**
     * Retrieve the properties associated to a specified artifact.
     *
     * @param artifact
     * @param repositories
     * @return The artifact properties.
     * @throws RestException
     */
    public Properties getArtifactProperties(Artifact artifact, List<Repository> repositories) throws RestException;

    /**
     * Retrieve the properties associated to a specified artifact.
     *
     * @param artifact
     * @param repository
     * @return The artifact properties.
     * @throws RestException
     */
    public Properties getArtifactProperties(Artifact artifact, Repository repository) throws RestException;

    /**
     * Set the list of properties associated to a specified artifact.
     *
     * @param artifact
     * @param repository
     * @param properties
     * @throws RestException
     */
    public void setArtifactProperties(Artifact artifact, Repository repository, Properties properties) throws RestException;

    /**
     * Delete the specified properties from the artifact. If no properties are specified, then all will be deleted.
     *
     * @param artifact
     * @param repository
     * @param propertyNames
     * @throws RestException
     */
    public void deleteArtifactProperties(Artifact artifact, Repository repository, String... propertyNames) throws RestException;

	/**
     * Get the list of build names available from the server.
     * 
     * @param repository
     * @return The build names.
     * @throws RestException
     */
    public Collection<String> getBuildNames(Repository repository) throws RestException;

    /**
     * Get the builds available from the server for the specified build name.
     * 
     * @param buildName
     * @param repository
     * @return The builds.
     * @throws RestException
     */
    public Collection<Build> getBuilds(String buildName, Repository repository) throws RestException;

    /**
     * Get the build information for the specified build.
     * 
     * @param build The build instance with name and number specified.
     * @param repository
     * @return The build information.
     * @throws RestException
     */
    public BuildInfo getBuildInfo(Build build, Repository repository) throws RestException;

    /**
     * 
     * @param build
     * @param sourceRepository The repository name (e.g. ext-snapshot-local)
     * @param targetRepository The target repository to copy to (empty if no copy)
     * @param status The promotion status for this promotion (Release, Validate, etc)
     * @param comment Optional comment to describe the purpose of the promotion
     * @param properties Optional key/value pairs used to augment the promoted artifacts
     * @param dryRun Set true to pretend to promote a build
     * @param copy Set true to temporarily use the copy api and leave the original content intact in the source
     *        repository
     */
    public void promoteBuild(Build build, Repository sourceRepository, Repository targetRepository, String status, String comment, Properties properties,
            boolean dryRun, boolean copy) throws RestException;

    /**
     * The buildArtifacts flag is the only option besides the build and repository. Nothing is
     * returned, and failures surface only as RestException.
     */
    public void deleteBuild(Build build, Repository repository, boolean buildArtifacts) throws RestException;
    
    /**
     * Lists one or more artifact matching the specified checksum.
     *
     * @param checksum The file checksum.
     * @param repository 
     * @return The search result.
     */
    public ChecksumSearchResult checksumSearch(Checksum checksum, Repository repository) throws RestException;

    /**
     * Returns the artifact versions matching against the specified artifact.
     *
     * @param artifact
     * @param repository - the repository where the versions are being searched
     *
     * @return The search result.
     */
    public ArtifactVersionsResult artifactVersionsSearch(Artifact artifact, Repository repository) throws RestException;

    /**
     * Returns the artifact versions matching against the specified groupId and artifactId. Results do not differentiate
     * by packaging value (e.g. 'war', 'jar', 'ear', etc)
     *
     * @param groupId
     * @param artifactId
     * @param repository - the repository where the versions are being searched
     * @return The search result.
     */
    public ArtifactVersionsResult artifactVersionsSearch(String groupId, String artifactId, Repository repository) throws RestException;

    /**
     * Returns the artifact versions matching against the specified groupId, artifactId and packaging. This is similar
     * to {@link RestHandler#artifactVersionsSearch(String, String, Repository)} except that the returned Set
     * is filtered out based on the provided 'packaging' argument.
     *
     * @param groupId
     * @param artifactId
     * @param packaging
     *            The artifact packaging
     * @param repository - the repository where the versions are being searched
     * @param ascendingOrdered
     * @return The search result.
     */
    public Set<Version> artifactVersionsSearch(String groupId, String artifactId, String packaging, Repository repository, boolean ascendingOrdered) throws RestException;
    
    /**
     * Returns the artifact versions matching against the specified groupId, artifactId and packaging. This is similar
     * to {@link RestHandler#artifactVersionsSearch(String, String, Repository)} except that the returned Set
     * is filtered out based on the provided 'packaging' argument.
     *
     * @param groupId
     * @param artifactId
     * @param packaging
     *            The artifact packaging
     * @param repositories - the repositories where the versions are being searched
     * @param ascendingOrdered
     * @return The search result.
     */
    public Set<Version> artifactVersionsSearch(String groupId, String artifactId, String packaging, List<Repository> repositories, boolean ascendingOrdered) throws RestException;

    /**
     * Returns the lastest version for the specified artifact.
     *
     * @param groupId
     * @param artifactId
     * @param packaging
     *            The artifact packaging
     * @param repository
     * @param includeSnapshots
     */
    public Version latestVersionSearch(String groupId, String artifactId, String packaging, Repository repository, boolean includeSnapshots) throws RestException;
    
    /**
     * Returns the latest version for the specified artifact.
     *
     * @param groupId
     * @param artifactId
     * @param versionPattern The versions to consider, * matching any text and ? any character (such as 12.2.1-*); null for all
     * @param repositories The list of repositories to check against. They will be searched in the order that they are specified.
     * @return the specified artifact version or null if the artifact is unknown 
     */
    public Version latestVersionSearch(String groupId, String artifactId, String versionPattern, List<Repository> repositories) throws RestException;
    
    /**
     * Return the list of artifact UUIDs matching the provides specified Properties. Each entry in the returned list is
     * a Map instance with one or more artifacts matching the attributes: groupId, artifactId, version, repository
     * This is done through the 'Quick Search' REST API end point.
     *
     * @param properties
     * @param repository
     * @return The UUIDs of the artifacts matching the specified property.
     * @throws RestException
     */
    public MetadataSearchResult propertySearch(Properties properties, Repository repository) throws RestException;
    
   /**
    * Return the list of artifact UUIDs matching the provides specified Properties. Each entry in the returned list is
    * a Map instance with one or more artifacts matching the attributes: groupId, artifactId, version, repository
    * This is done through the 'Quick Search' REST API end point.
    *
    * @param properties
    * @param repository
    * @param caseSensitive
    * @return The UUIDs of the artifacts matching the specified property.
    * @throws RestException
    */
    public MetadataSearchResult propertySearch(Properties properties, Repository repository, boolean caseSensitive) throws RestException;
                                                      
    /**
     * Search for an artifact by name using Artifactory's GAVC search. If an empty string is passed in as a parameter,
     * it is ignored to avoid unnecessary loading of the server (in GAVC search, every query is restricted by a specific
     * field to avoid loading the server).<br>
     * <br>
     * Note that the search parameters themselves are also regex, so we follow Artifactory's wildcard supports on their
     * search api ('?' for single character match and '*' for multi character match).
     *
     * @param groupId
     * @param artifactId
     * @param version
     * @param classifier
     * @param repository
     * @return The search result.
     * @throws RestException
     */
    public GavcSearchResult gavcSearch(String groupId, String artifactId, String version, String classifier, Repository repository) throws RestException;

    /**
     * Search for an artifact by name using Artifactory's GAVC search. If an empty string is passed in as a parameter,
     * it is ignored to avoid unnecessary loading of the server (in GAVC search, every query is restricted by a specific
     * field to avoid loading the server).<br>
     * <br>
     * Note that the search parameters themselves are also regex, so we follow Artifactory's wildcard supports on their
     * search api ('?' for single character match and '*' for multi character match).
     *
     * @param groupId
     * @param artifactId
     * @param version
     * @param classifier
     * @param repository
     * @param ascendingOrdered
     *            Whether the results are in ascending order.
     * @return The search result.
     * @throws RestException
     */
    public GavcSearchResult gavcSearch(String groupId, String artifactId, String version, String classifier, Repository repository, boolean ascendingOrdered) throws RestException;
       
}
