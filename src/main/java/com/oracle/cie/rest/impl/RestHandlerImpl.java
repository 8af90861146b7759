/*
 * Retrieves Maven-layout artifacts into a local cache and finds their latest versions. Each
 * retrieveArtifact overload ends in the four-argument one, which reuses the cached file or tries
 * each repository in turn through download. download streams the file into a .tmp sibling while
 * computing SHA-1 and MD5, may check it against the repository's checksum file, then moves it into
 * place and writes both sums beside it, where isVerified checks later calls. latestVersionSearch
 * turns a wildcard pattern into a regex and picks the highest version that listVersions collects
 * from cache folders or maven-metadata.xml.
 */
package com.oracle.cie.rest.impl;

import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.dependency.mgmt.impl.VersionImpl;
import com.oracle.cie.rest.ArtifactVersionsResult;
import com.oracle.cie.rest.Build;
import com.oracle.cie.rest.BuildInfo;
import com.oracle.cie.rest.Checksum;
import com.oracle.cie.rest.ChecksumSearchResult;
import com.oracle.cie.rest.FileInfo;
import com.oracle.cie.rest.FolderInfo;
import com.oracle.cie.rest.GavcSearchResult;
import com.oracle.cie.rest.MetadataSearchResult;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RepositoryType;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestHandler;
import com.oracle.cie.rest.RestHandlerConfig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.logging.Logger;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A RestHandler for repositories in Maven layout, reached by URL (HTTP(S) with the repository's
 * user and password, or file:) or as cache directories. Artifacts are retrieved into a local cache
 * of the same layout, next to their .sha1 and .md5 checksum files, and are taken from there while
 * their checksum holds. The versions of an artifact come from the maven-metadata.xml of a remote
 * repository and from the version folders of a cache.
 */
public class RestHandlerImpl implements RestHandler {

    private static final Logger _log = Logger.getLogger(RestHandlerImpl.class.getName());
    /**
     * The file whose nested versions elements listVersions reads, under the group and artifact
     * folders of a remote repository.
     */
    private static final String METADATA_FILE = "maven-metadata.xml";

    /**
     * The default cache repository is built anew from these settings on each call that names no
     * cache, so a later change to the default takes effect.
     */
    private final RestHandlerConfig _config;

    public RestHandlerImpl(RestHandlerConfig config) {
        _config = config;
    }

    /**
     * @param maxConcurrent the largest number of artifacts retrieved at the same time
     */
    @Override
    public Map<Artifact, File> retrieveArtifacts(Collection<Artifact> artifacts, List<Repository> repositories, boolean verifyChecksums, int maxConcurrent)
            throws RestException, IOException {
        // The configured default cache serves as the local repository.
        return retrieveArtifacts(artifacts, repositories, _config.getDefaultCacheRepository(), verifyChecksums, maxConcurrent);
    }

    /**
     * @param maxConcurrent the largest number of artifacts retrieved at the same time
     */
    @Override
    public Map<Artifact, File> retrieveArtifacts(Collection<Artifact> artifacts, List<Repository> repositories, Repository localRepository, boolean verifyChecksums, int maxConcurrent)
            throws RestException, IOException {
        // Math.max keeps the pool at one thread or more, since newFixedThreadPool rejects zero or
        // negative sizes; maxConcurrent 0 thus retrieves the artifacts one after another.
        ExecutorService pool = Executors.newFixedThreadPool(Math.max(1, maxConcurrent));
        try {
            // LinkedHashMap keeps the input order, so the result lists files in the order the
            // artifacts were given. An artifact equal to one already added replaces its future,
            // though both tasks still run.
            Map<Artifact, Future<File>> futures = new LinkedHashMap<>();
            for (Artifact artifact : artifacts) {
                // All tasks are submitted before any result is awaited, so up to the pool size of
                // them download at once.
                futures.put(artifact, pool.submit(() -> retrieveArtifact(artifact, repositories, localRepository, verifyChecksums)));
            }
            Map<Artifact, File> files = new LinkedHashMap<>();
            for (Map.Entry<Artifact, Future<File>> entry : futures.entrySet()) {
                // Results are awaited in submission order; the first failure met in that order
                // ends the loop and is reported by the catch clauses below.
                files.put(entry.getKey(), entry.getValue().get());
            }
            return files;
        } catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted while retrieving " + artifacts, e);
        } catch (ExecutionException e) {
            // The task's own RestException or IOException is rethrown unwrapped, as from a single
            // retrieveArtifact. Any other cause, such as a runtime exception, becomes a
            // RestException without error type.
            if (e.getCause() instanceof RestException) {
                throw (RestException) e.getCause();
            }
            if (e.getCause() instanceof IOException) {
                throw (IOException) e.getCause();
            }
            throw new RestException("Failed to retrieve " + artifacts, e.getCause());
        } finally {
            // Runs after success and failure alike; after a failure it interrupts running tasks
            // and drops queued ones, so the remaining downloads are abandoned.
            pool.shutdownNow();
        }
    }

    @Override
    public File retrieveArtifact(Artifact artifact, Repository repository, boolean verifyChecksums) throws RestException, IOException {
        // One repository becomes a single-element list, and the default cache is used.
        return retrieveArtifact(artifact, Collections.singletonList(repository), verifyChecksums);
    }

    @Override
    public File retrieveArtifact(Artifact artifact, List<Repository> repositories, boolean verifyChecksums) throws RestException, IOException {
        return retrieveArtifact(artifact, repositories, _config.getDefaultCacheRepository(), verifyChecksums);
    }

    @Override
    public File retrieveArtifact(Artifact artifact, Repository repository, Repository localRepository, boolean verifyChecksums) throws RestException, IOException {
        // Same as the list form with an explicit cache, for one repository.
        return retrieveArtifact(artifact, Collections.singletonList(repository), localRepository, verifyChecksums);
    }

    /**
     * Takes the artifact from the local cache when it is there (and its checksum holds, when
     * checksums are verified), else from the first repository that has it, in the order given.
     */
    @Override
    public File retrieveArtifact(Artifact artifact, List<Repository> repositories, Repository localRepository, boolean verifyChecksums) throws RestException, IOException {
        // The cache file path comes from the artifact under the cache location; a download writes
        // to this same file.
        File file = artifact.getLocalLocation(localRepository.getCacheLocation());
        // With verification off, any regular file at the cache path is reused as it is. With it
        // on, the file must also match the .sha1 file beside it, or it is fetched again.
        if (file.isFile() && (!verifyChecksums || isVerified(file))) {
            return file;
        }
        // A null list consults only the cache. A null or empty list ends in the missing-resource
        // exception when the cache misses.
        if (repositories != null) {
            for (Repository repository : repositories) {
                // A repository that lacks the path (download returns false) passes the search to
                // the next one. An I/O error or a checksum mismatch stops the search and
                // propagates.
                if (download(artifact.getRepoPath(), repository, file, verifyChecksums)) {
                    _log.fine("Retrieved " + artifact + " from " + repository);
                    return file;
                }
            }
        }
        // MISSING_RESOURCE lets callers tell a not-found artifact from other failures.
        throw new RestException(RestException.ErrorType.MISSING_RESOURCE, "Artifact " + artifact + " was not found in " + repositories);
    }

    /**
     * Copies a file of a repository into the cache file, checking it against the repository's
     * .sha1 (or else .md5) checksum when asked, and writes both checksums beside the cache file.
     * @return false if the repository does not have the file
     */
    private boolean download(String path, Repository repository, File target, boolean verifyChecksums) throws RestException, IOException {
        // Both digests fill in the same pass that copies the body, so the download is read only
        // once.
        MessageDigest sha1 = digest("SHA-1");
        MessageDigest md5 = digest("MD5");
        // A .tmp sibling holds the bytes until the move below, so a partial or rejected download
        // never sits at the cache path.
        File tmp = new File(target.getPath() + ".tmp");
        try (InputStream in = open(repository, path)) {
            // A null stream means the repository does not have the path. Returning false here,
            // before any folder is created, lets the caller try the next repository.
            if (in == null) {
                return false;
            }
            // Creates the cache file's parent folders as needed.
            Files.createDirectories(target.getParentFile().toPath());
            // The nested DigestInputStreams feed each byte to SHA-1, then to MD5, as Files.copy
            // reads it. REPLACE_EXISTING overwrites a .tmp left by an earlier attempt.
            try (InputStream digesting = new DigestInputStream(new DigestInputStream(in, sha1), md5)) {
                Files.copy(digesting, tmp.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        // digest() completes and resets each MessageDigest, so each one is turned into hex only
        // once.
        String sha1Sum = hex(sha1);
        String md5Sum = hex(md5);
        if (verifyChecksums) {
            // The SHA-1 file is preferred; the MD5 file is fetched, and compared with the MD5 sum,
            // only when the repository has no SHA-1 file.
            String expected = readChecksum(repository, path + SHA1_CHECKSUM_EXTENSION);
            String actual = sha1Sum;
            if (expected == null) {
                expected = readChecksum(repository, path + MD5_CHECKSUM_EXTENSION);
                actual = md5Sum;
            }
            // With no checksum file at all, the download is kept with a warning rather than
            // rejected.
            if (expected == null) {
                _log.warning("No checksum to verify " + path + " in " + repository);
            } else if (!expected.equalsIgnoreCase(actual)) {
                // The temp file is removed before throwing, so a mismatched download never reaches
                // the cache path.
                Files.delete(tmp.toPath());
                throw new RestException(RestException.ErrorType.CHECKSUM_MISMATCH,
                        "Checksum of " + path + " from " + repository + " is " + actual + ", expected " + expected);
            }
        }
        // REPLACE_EXISTING overwrites a stale cache file, such as one that failed isVerified in
        // retrieveArtifact.
        Files.move(tmp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        // Both sums are written even when verification is off. A later verified retrieveArtifact
        // can then check the cached file through isVerified instead of downloading it again.
        Files.writeString(new File(target.getPath() + SHA1_CHECKSUM_EXTENSION).toPath(), sha1Sum);
        Files.writeString(new File(target.getPath() + MD5_CHECKSUM_EXTENSION).toPath(), md5Sum);
        return true;
    }

    /**
     * @return whether the file matches the .sha1 checksum file beside it
     */
    private static boolean isVerified(File file) throws IOException {
        // Only the SHA-1 file counts here. A cached file with no .sha1 beside it is treated as
        // unverified and is downloaded again.
        File checksum = new File(file.getPath() + SHA1_CHECKSUM_EXTENSION);
        if (!checksum.isFile()) {
            return false;
        }
        MessageDigest sha1 = digest("SHA-1");
        try (InputStream in = new DigestInputStream(Files.newInputStream(file.toPath()), sha1)) {
            // The stream is drained into a null sink only to run every byte through the digest.
            in.transferTo(OutputStream.nullOutputStream());
        }
        // firstToken drops anything after the first whitespace, so stored text "0a1b name.jar"
        // compares as "0a1b".
        return firstToken(Files.readString(checksum.toPath())).equalsIgnoreCase(hex(sha1));
    }

    private static String readChecksum(Repository repository, String path) throws IOException {
        try (InputStream in = open(repository, path)) {
            // Null means the repository lacks the checksum file. The text is read as ASCII and cut
            // to its first token, which is an empty string for a blank file and then matches no
            // sum.
            return in == null ? null : firstToken(new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    /**
     * Opens a path of a repository, with basic authentication when the repository has a user.
     * @return the stream, or null if the repository does not have the path
     */
    private static InputStream open(Repository repository, String path) throws IOException {
        String base = repository.getURL().toString();
        // Exactly one slash joins the base and the path, whether or not the base ends with one;
        // base .../repo and path a/b give .../repo/a/b.
        URLConnection connection = new URL(base.endsWith("/") ? base + path : base + "/" + path).openConnection();
        // Sends HTTP basic credentials as user:password, Base64 of the UTF-8 bytes, with an empty
        // password when none is set.
        if (repository.getUsername() != null) {
            String credentials = repository.getUsername() + ":" + (repository.getPassword() != null ? repository.getPassword() : "");
            connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
        }
        // FileNotFoundException, which HttpURLConnection raises for a 404 and a file: URL raises
        // for a missing file, maps to null. Other failures propagate as IOException.
        try {
            return connection.getInputStream();
        } catch (FileNotFoundException e) {
            return null;
        }
    }

    /**
     * Returns the trimmed text up to its first whitespace, or an empty string for blank text.
     */
    private static String firstToken(String text) {
        String trimmed = text.trim();
        return trimmed.isEmpty() ? trimmed : trimmed.split("\\s+")[0];
    }

    /**
     * SHA-1 and MD5 are required of every Java platform, so the IllegalStateException marks a
     * broken runtime, not an expected failure.
     */
    private static MessageDigest digest(String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Lower-case hex with two digits per byte, so leading zeros stay (byte 0x0a gives 0a). Calling
     * digest() also resets the MessageDigest.
     */
    private static String hex(MessageDigest digest) {
        StringBuilder buf = new StringBuilder();
        for (byte b : digest.digest()) {
            buf.append(String.format("%02x", b));
        }
        return buf.toString();
    }

    /**
     * Reads one entry of an archive artifact, retrieving the artifact into the default cache first.
     */
    @Override
    public byte[] getArchiveEntryContents(Artifact artifact, String entryPath, List<Repository> repositories) throws RestException {
        // Always retrieves through the default cache with checksums verified. A RestException from
        // retrieval passes through unchanged, while I/O errors, including an unreadable zip,
        // become a RestException without error type.
        try (ZipFile zip = new ZipFile(retrieveArtifact(artifact, repositories, true))) {
            ZipEntry entry = zip.getEntry(entryPath);
            // This RestException is not an IOException, so the catch below lets it through with
            // MISSING_RESOURCE intact.
            if (entry == null) {
                throw new RestException(RestException.ErrorType.MISSING_RESOURCE, "Entry " + entryPath + " was not found in " + artifact);
            }
            try (InputStream in = zip.getInputStream(entry)) {
                return in.readAllBytes();
            }
        } catch (IOException e) {
            throw new RestException("Failed to read " + entryPath + " from " + artifact, e);
        }
    }

    @Override
    public byte[] getArchiveEntryContents(Artifact artifact, String entryPath, Repository repository) throws RestException {
        // One repository becomes a single-element list.
        return getArchiveEntryContents(artifact, entryPath, Collections.singletonList(repository));
    }

    /**
     * @param versionPattern the versions to consider, * matching any text and ? any character
     *            (such as 12.2.1-*); null for all
     * @return the highest of the matching versions that any of the repositories holds, or null if none
     */
    @Override
    public Version latestVersionSearch(String groupId, String artifactId, String versionPattern, List<Repository> repositories) throws RestException {
        // Each * becomes .* and each ? becomes ., and other characters are quoted literally.
        // matches() must then cover the whole version, so 12.2.1-* matches 12.2.1-3 but not
        // 12.2.10.
        Pattern pattern = null;
        if (versionPattern != null) {
            StringBuilder regex = new StringBuilder();
            for (char c : versionPattern.toCharArray()) {
                regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
            }
            pattern = Pattern.compile(regex.toString());
        }
        Version latest = null;
        for (Repository repository : repositories) {
            // The dots of the group id become folders, as in Maven layout: group com.a with
            // artifact lib gives com/a/lib.
            for (String v : listVersions(repository, groupId.replace('.', '/') + "/" + artifactId)) {
                Version version = new VersionImpl(v);
                // The pattern tests the raw text, while compareTo orders the parsed versions. The
                // highest version across all repositories wins, and among equal versions the first
                // found is kept, since only a greater one replaces it.
                if ((pattern == null || pattern.matcher(v).matches()) && (latest == null || version.compareTo(latest) > 0)) {
                    latest = version;
                }
            }
        }
        // Null when no repository holds a matching version; callers must handle it.
        return latest;
    }

    private static List<String> listVersions(Repository repository, String path) throws RestException {
        List<String> versions = new ArrayList<>();
        if (repository.getType().isCache()) {
            // A cache lists the names of its subfolders under the artifact path. A missing folder
            // makes listFiles return null, which counts as no versions.
            File[] dirs = new File(repository.getCacheLocation(), path).listFiles(File::isDirectory);
            for (File dir : dirs != null ? dirs : new File[0]) {
                versions.add(dir.getName());
            }
            return versions;
        }
        // A remote repository's versions come from its metadata file; a missing file yields an
        // empty list rather than an error.
        try (InputStream in = open(repository, path + "/" + METADATA_FILE)) {
            if (in != null) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // Refusing DOCTYPE declarations stops the parser from loading DTDs or external
                // entities named in the metadata. If the parser does not support this feature, the
                // setup error is caught below.
                factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                NodeList list = factory.newDocumentBuilder().parse(in).getElementsByTagName("version");
                for (int x = 0; x < list.getLength(); x++) {
                    Element version = (Element) list.item(x);
                    // Only version elements directly under versions are taken; version elements
                    // elsewhere in the metadata are skipped.
                    if ("versions".equals(version.getParentNode().getNodeName())) {
                        versions.add(version.getTextContent().trim());
                    }
                }
            }
            return versions;
        } catch (Exception e) {
            // Any failure, including a parse or parser-setup error, becomes a RestException
            // without error type.
            throw new RestException("Failed to read the versions of " + path + " from " + repository, e);
        }
    }

    // The members below are not used by this program.

    @Override
    public FileInfo getFileInfo(Artifact artifact, Repository repository) {
        // Throws UnsupportedOperationException with the method name as its message, like the
        // members that follow.
        throw new UnsupportedOperationException("getFileInfo");
    }

    @Override
    public FileInfo getFileInfo(Artifact artifact, List<Repository> repositories) {
        throw new UnsupportedOperationException("getFileInfo");
    }

    @Override
    public FolderInfo getFolderInfo(Repository repository, String folderPath) {
        throw new UnsupportedOperationException("getFolderInfo");
    }

    @Override
    public FolderInfo getFolderInfo(Repository repository, String folderPath, boolean deep) {
        throw new UnsupportedOperationException("getFolderInfo");
    }

    @Override
    public URI deployArtifact(Artifact artifact, Repository repository, File artifactFile) {
        // All four deployArtifact overloads throw, so this handler cannot publish artifacts.
        throw new UnsupportedOperationException("deployArtifact");
    }

    @Override
    public URI deployArtifact(Artifact artifact, Repository repository) {
        throw new UnsupportedOperationException("deployArtifact");
    }

    @Override
    public URI deployArtifact(Artifact artifact, Repository repository, Repository localRepository) {
        throw new UnsupportedOperationException("deployArtifact");
    }

    @Override
    public URI deployArtifact(Artifact artifact, Repository repository, Repository localRepository, File artifactFile) {
        throw new UnsupportedOperationException("deployArtifact");
    }

    @Override
    public void verifyArtifact(Artifact artifact, Repository repository) {
        // All five verifyArtifact overloads throw. Verification instead happens inside
        // retrieveArtifact through download and isVerified.
        throw new UnsupportedOperationException("verifyArtifact");
    }

    @Override
    public void verifyArtifact(Artifact artifact, File artifactLocationFile, Repository repository) {
        throw new UnsupportedOperationException("verifyArtifact");
    }

    @Override
    public void verifyArtifact(Artifact artifact, Repository repository, Repository localRepository) {
        throw new UnsupportedOperationException("verifyArtifact");
    }

    @Override
    public void verifyArtifact(Artifact artifact, File artifactLocationFile, Repository repository, Repository localRepository) {
        throw new UnsupportedOperationException("verifyArtifact");
    }

    @Override
    public void verifyArtifact(Artifact artifact, File artifactLocationFile, FileInfo fileInfo, Repository repository, boolean allowRemoteRequest) {
        throw new UnsupportedOperationException("verifyArtifact");
    }

    @Override
    public File installArtifact(Artifact artifact, File localArtifactFile) {
        // Installing a local file into the cache is not supported. download is the way files reach
        // the cache here.
        throw new UnsupportedOperationException("installArtifact");
    }

    @Override
    public File installArtifact(Artifact artifact, File localArtifactFile, Repository localRepository) {
        throw new UnsupportedOperationException("installArtifact");
    }

    @Override
    public Repository[] getRepositories(RepositoryType repositoryType, String username, String password) {
        throw new UnsupportedOperationException("getRepositories");
    }

    @Override
    public Repository[] getRepositories(RepositoryType repositoryType, String repositoryURL, String username, String password) {
        throw new UnsupportedOperationException("getRepositories");
    }

    @Override
    public boolean repositoryExists(Repository repository) {
        throw new UnsupportedOperationException("repositoryExists");
    }

    @Override
    public boolean artifactExists(Artifact artifact, Repository repository) {
        throw new UnsupportedOperationException("artifactExists");
    }

    @Override
    public boolean artifactExists(Artifact artifact, List<Repository> repositories) {
        throw new UnsupportedOperationException("artifactExists");
    }

    @Override
    public void deleteArtifact(Artifact artifact, Repository repository) {
        throw new UnsupportedOperationException("deleteArtifact");
    }

    @Override
    public void deleteArtifact(Artifact artifact, Repository repository, boolean deleteChecksums) {
        throw new UnsupportedOperationException("deleteArtifact");
    }

    @Override
    public void copyArtifact(Artifact patchArtifact, Repository sourceRepository, Repository targetRepository) {
        throw new UnsupportedOperationException("copyArtifact");
    }

    @Override
    public void copyArtifact(Artifact patchArtifact, Repository sourceRepository, Repository targetRepository, boolean overWrite) {
        throw new UnsupportedOperationException("copyArtifact");
    }

    @Override
    public void copyArtifact(Artifact sourceArtifact, Artifact targetArtifact, Repository sourceRepository, Repository targetRepository) {
        throw new UnsupportedOperationException("copyArtifact");
    }

    @Override
    public void copyArtifact(Artifact sourceArtifact, Artifact targetArtifact, Repository sourceRepository, Repository targetRepository, boolean overWrite) {
        throw new UnsupportedOperationException("copyArtifact");
    }

    @Override
    public Properties getArtifactProperties(Artifact artifact, List<Repository> repositories) {
        throw new UnsupportedOperationException("getArtifactProperties");
    }

    @Override
    public Properties getArtifactProperties(Artifact artifact, Repository repository) {
        throw new UnsupportedOperationException("getArtifactProperties");
    }

    @Override
    public void setArtifactProperties(Artifact artifact, Repository repository, Properties properties) {
        throw new UnsupportedOperationException("setArtifactProperties");
    }

    @Override
    public void deleteArtifactProperties(Artifact artifact, Repository repository, String... propertyNames) {
        throw new UnsupportedOperationException("deleteArtifactProperties");
    }

    @Override
    public Collection<String> getBuildNames(Repository repository) {
        throw new UnsupportedOperationException("getBuildNames");
    }

    @Override
    public Collection<Build> getBuilds(String buildName, Repository repository) {
        throw new UnsupportedOperationException("getBuilds");
    }

    @Override
    public BuildInfo getBuildInfo(Build build, Repository repository) {
        throw new UnsupportedOperationException("getBuildInfo");
    }

    @Override
    public void promoteBuild(Build build, Repository sourceRepository, Repository targetRepository, String status, String comment, Properties properties,
            boolean dryRun, boolean copy) {
        throw new UnsupportedOperationException("promoteBuild");
    }

    @Override
    public void deleteBuild(Build build, Repository repository, boolean buildArtifacts) {
        throw new UnsupportedOperationException("deleteBuild");
    }

    @Override
    public ChecksumSearchResult checksumSearch(Checksum checksum, Repository repository) {
        throw new UnsupportedOperationException("checksumSearch");
    }

    @Override
    public ArtifactVersionsResult artifactVersionsSearch(Artifact artifact, Repository repository) {
        throw new UnsupportedOperationException("artifactVersionsSearch");
    }

    @Override
    public ArtifactVersionsResult artifactVersionsSearch(String groupId, String artifactId, Repository repository) {
        throw new UnsupportedOperationException("artifactVersionsSearch");
    }

    /**
     * Version sets are not offered; the pattern form of latestVersionSearch is the supported way
     * to find versions.
     */
    @Override
    public Set<Version> artifactVersionsSearch(String groupId, String artifactId, String packaging, Repository repository, boolean ascendingOrdered) {
        throw new UnsupportedOperationException("artifactVersionsSearch");
    }

    @Override
    public Set<Version> artifactVersionsSearch(String groupId, String artifactId, String packaging, List<Repository> repositories, boolean ascendingOrdered) {
        throw new UnsupportedOperationException("artifactVersionsSearch");
    }

    @Override
    public Version latestVersionSearch(String groupId, String artifactId, String packaging, Repository repository, boolean includeSnapshots) {
        // Unlike the pattern form of latestVersionSearch above, this packaging overload throws.
        throw new UnsupportedOperationException("latestVersionSearch");
    }

    @Override
    public MetadataSearchResult propertySearch(Properties properties, Repository repository) {
        throw new UnsupportedOperationException("propertySearch");
    }

    @Override
    public MetadataSearchResult propertySearch(Properties properties, Repository repository, boolean caseSensitive) {
        throw new UnsupportedOperationException("propertySearch");
    }

    @Override
    public GavcSearchResult gavcSearch(String groupId, String artifactId, String version, String classifier, Repository repository) {
        // Searches by group, artifact, version and classifier throw, like the property and
        // checksum searches above.
        throw new UnsupportedOperationException("gavcSearch");
    }

    @Override
    public GavcSearchResult gavcSearch(String groupId, String artifactId, String version, String classifier, Repository repository, boolean ascendingOrdered) {
        throw new UnsupportedOperationException("gavcSearch");
    }
}
