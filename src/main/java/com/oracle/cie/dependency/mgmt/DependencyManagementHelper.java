package com.oracle.cie.dependency.mgmt;

import com.oracle.cie.common.util.IOUtil;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.rest.Repository;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

public class DependencyManagementHelper
{
    /** Object for logging */
    private static final Logger _log = Logger.getLogger(DependencyManagementHelper.class.getName());
    /** default replacement for spaces in names */
    public static final String DEFAULT_SPACE_REPLACEMENT="_";


    /**
     * Converts spaces in a string to underscores
     * @param s the string to convert
     * @return the converted string
     */
    public static String convertSpaces(String s)
    {
        return convertSpaces(s, DEFAULT_SPACE_REPLACEMENT);
    }

    /**
     * Converts spaces in a string to the specified value.
     * @param s the string to convert
     * @return the converted string
     */
    public static String convertSpaces(String s, String replacementValue)
    {
        // Null or empty input is returned as is. Trimming happens first, so outer spaces are
        // removed rather than replaced. For example, "  my lib " becomes "my_lib". Only the space
        // character is replaced, not tabs.
        if(StringUtil.isNullOrEmpty(s))
            return s;

        s = s.trim();
        return s.replace(" ", replacementValue);
    }

    /**
     * Retrieves the collection of dependencies from the specified module filtered
     * to only those that are contained with a similar group as the group specified.
     *
     * @param module the module to retrieve all of the dependencies from
     * @param group the group for dependencies that will be returned
     * @return the collection of dependencies that exist with the same group as the one specified
     */
    public static Collection<Dependency> getGroupFilteredDependencies(Module module, String group)
    {
        // Group matching is exact equality after space conversion, not a similarity test.
        return getFilteredDependencies(module, group, null, null, null);
    }

    /**
     * Retrieves the collection of artifacts from the specified collection filtered
     * to only those that are contained with a similar group as the group specified.
     *
     * @param artifacts the collection of artifacts to retrieve all of the artifacts from
     * @param group the group for artifacts that will be returned
     * @return the collection of artifacts that exist with the same group as the one specified
     */
    public static <T extends Artifact> Collection<T> getGroupFilteredArtifacts(Collection<T> artifacts, String group)
    {
        return getFilteredArtifacts(artifacts, group, null, null, null);
    }
    
    /**
     * Retrieves the filtered dependencies of all of the modules specified.
     */
    public static Collection<Dependency> getFilteredDependencies(List<Module> modules, String group, String name,
                                                                    String baseVersion, String type, String classifier, String... qualifiers)
    {
        // A null list gives an empty result. A dependency present in several modules appears once
        // per module.
        Collection<Dependency> dependencies = new ArrayList<Dependency>();
        if(modules!=null)
        {
            for(Module module : modules)
            {
                dependencies.addAll(getFilteredDependencies(module, group, name, baseVersion, type, classifier, qualifiers));
            }
        }
        return dependencies;
    }

    /**
     * Retrieves the collection of dependencies from the specified module filtered
     * to only those that have the specified group, artifact name and baseVersion.
     *
     * @param module the module to retrieve all of the dependencies from
     * @param group the group of the dependencies that will be returned, or null if any are valid
     * @param name the artifact name of the dependencies that will be returned, or null if any are valid
     * @param baseVersion the base version of the dependency artifacts that will be returned, or null if any are valid
     * 
     * @return the collection of dependencies that exist with the same group, artifact name and base version as specified
     */
    public static Collection<Dependency> getFilteredDependencies(Module module, String group, String name,
                                                                    String baseVersion, String type, String... qualifiers)
    {
        return getFilteredDependencies(module, group, name, baseVersion, type, null, qualifiers);
    }

    /**
     * Retrieves the collection of dependencies from the specified module filtered
     * to only those that have the specified group, artifact name and baseVersion.
     *
     * @param module the module to retrieve all of the dependencies from
     * @param group the group of the dependencies that will be returned, or null if any are valid
     * @param name the artifact name of the dependencies that will be returned, or null if any are valid
     * @param baseVersion the base version of the dependency artifacts that will be returned, or null if any are valid
     *
     * @return the collection of dependencies that exist with the same group, artifact name and base version as specified
     */
    public static Collection<Dependency> getFilteredDependencies(Module module, String group, String name,
                                                                    String baseVersion, String type, String classifier, String... qualifiers)
    {
        // A null module yields an empty collection.
        return getFilteredArtifacts(module!=null ? module.getDependencies() : null, group, name, baseVersion, type, classifier, qualifiers);
    }

    /**
     * Retrieves the collection of artifacts filtered on the specified group, artifact name
     * and base version and qualifiers.
     *
     * @param artifacts the collection of artifacts to retrieve all of the artifacts from
     * @param group the group of the artifacts that will be returned, or null if any are valid
     * @param name the artifact name of the artifacts that will be returned, or null if any are valid
     * @param baseVersion the base version of the artifacts that will be returned, or null if any are valid
     * @param qualifiers an optional list of qualifiers used to filter the remaining artifacts, or null if any are valid
     *
     * @return the collection of artifacts that exist with the restrictions specified (groupId, artifactName, baseVersion, type) provided
     */
    public static <T extends Artifact> Collection<T> getFilteredArtifacts(Collection<T> artifacts, String group, String name, String baseVersion, String type, String... qualifiers)
    {
        return getFilteredArtifacts(artifacts, group, name, baseVersion, type, null, qualifiers);
    }

    /**
     * Retrieves the collection of artifacts filtered on the specified group, artifact name
     * and base version and qualifiers.
     *
     * @param artifacts the collection of artifacts to retrieve all of the artifacts from
     * @param group the group of the artifacts that will be returned, or null if any are valid
     * @param name the artifact name of the artifacts that will be returned, or null if any are valid
     * @param baseVersion the base version of the artifacts that will be returned, or null if any are valid
     * @param qualifiers an optional list of qualifiers used to filter the remaining artifacts, or null if any are valid
     *
     * @return the collection of artifacts that exist with the restrictions specified (groupId, artifactName, baseVersion, type) provided
     */
    public static <T extends Artifact> Collection<T> getFilteredArtifacts(Collection<T> artifacts, String group, String name, String baseVersion, String type, String classifier, String... qualifiers)
    {
        // A new list is always returned, empty for null or empty input, and the input collection
        // is never modified.
        List<T> matched = new ArrayList<T>();

        if(artifacts!=null && !artifacts.isEmpty())
        {
            // reformat the group and artifact names to make sure that spaces are represented by underscores.
            group = group!=null ? DependencyManagementHelper.convertSpaces(group) : null;
            name = name!=null ? DependencyManagementHelper.convertSpaces(name) : null;

            for(T d : artifacts)
            {
                if(artifactMatches(d, group, name, baseVersion, type, classifier, qualifiers))
                    matched.add(d);
            }
        }

        return matched;
    }
    
    public static <T extends Artifact> boolean artifactMatches(T artifact, String group, String name, String baseVersion, String type, String... qualifiers)
    {
        return artifactMatches(artifact, group, name, baseVersion, type, null, qualifiers);
    }

    public static <T extends Artifact> boolean artifactMatches(T artifact, String group, String name, String baseVersion, String type, String classifier, String... qualifiers)
    {
        // All criteria are compared literally, never as regular expressions.
        return artifactMatches(artifact, group, false, name, false, baseVersion, false, type, false, classifier, false, qualifiers, false);
    }

    public static <T extends Artifact> boolean artifactMatches(T artifact, String group, boolean groupRegex,
                                                                String name, boolean nameRegex,
                                                                String baseVersion, boolean baseVersionRegex,
                                                                String type, boolean typeRegex,
                                                                String classifier, boolean classifierRegex,
                                                                String[] qualifiers, boolean qualifiersRegex)
    {
        // Fields are checked in order, and the first mismatch stops the check. A null criterion
        // accepts any value.
        if(!valueMatches(artifact.getGroup(), group, groupRegex))
            return false;

        if(!valueMatches(artifact.getName(), name, nameRegex))
            return false;

        if(!valueMatches(artifact.getBaseVersion(), baseVersion, baseVersionRegex))
            return false;

        if(!valueMatches(artifact.getType(), type, typeRegex))
            return false;

        if(!valueMatches(artifact.getClassifier(), classifier, classifierRegex))
            return false;

        // perform the qualifier match
        if(qualifiers!=null && qualifiers.length>0)
        {
            // Qualifier positions in getQualifier start at 1, while the array starts at 0, so
            // qualifiers[0] is compared with getQualifier(1). A null entry accepts any value at
            // its position, and qualifiers beyond the array length are not checked. For example,
            // {null, "b"} constrains only position 2.
            for(int x=1; x<qualifiers.length+1; x++)
            {
                if(!valueMatches(artifact.getQualifier(x), qualifiers[x-1], qualifiersRegex))
                {
                    return false;
                }
            }
        }

        return true;
    }

    /** 
     * Function used to determine if the match specified is valid against a value
     * @param value the value being matched
     * @param matchValue the value to match against the value specified
     * @param regex flag indicating whether or not this is a regex match
     * @return {@code true} if the match value is valid against the value specified
     */
    private static boolean valueMatches(String value, String matchValue, boolean regex)
    {
        // a match value of null means regardless of the value it is a valid match
        if(matchValue==null)
            return true;

        if(regex)
        {
            // a null value will never be a regex match
            if(value!=null)
                return value.matches(matchValue);

            return false;
        }

        // A literal match is case-sensitive, and a null value never equals a non-null match value.
        return matchValue.equals(value);
    }

    /**
     * Attempts to detect the {@code DependencyFileType} that the {@code File} specified is
     * by parsing the file and attempting to identify the root element in the dependency file.
     * @param file the file to detect the dependency file type of
     * @return the right dependency file type or {@code null} if this cannot be determined
     */
    public static DependencyFileType detectDependencyFileType(File file)
                                        throws IOException
    {
        BufferedReader br = null;
        try
        {
            br =  new BufferedReader(new FileReader(file));
            String line;
            while ((line=br.readLine())!=null)
            {
                // Markers are plain substring tests checked line by line, and the first hit
                // decides. A "<project" line appearing before any "<ivy-module" line classifies
                // the file as pom, even if it sits inside a comment. The file is read with the
                // platform default charset.
                if(line.contains("<ivy-module"))
                    return DependencyFileType.ivy;
                else if(line.contains("<project"))
                    return DependencyFileType.pom;
            }

            return null;
        }
        finally
        {
            // The reader is closed on every exit path, including the early returns from the loop.
            if(br!=null)
                br.close();
        }
    }

    /**
     * Converts the collection of artifacts to dependencies.
     * @param artifacts a collection of artifacts to be converted to dependencies.
     * @return the list of Dependency objects populated by all of the individual artifacts
     */
    public static <T extends Artifact> List<Dependency> convertToDependencies(Collection<T> artifacts)
    {
        return convertToDependencies(artifacts, false);
    }

    /**
     * Converts the collection of artifacts to dependencies.
     * @param artifacts a collection of artifacts to be converted to dependencies.
     * @param dependencyManagement a flag to indicate if the converted dependencies should be considered managed dependencies
     * @return the list of Dependency objects populated by all of the individual artifacts
     */
    public static <T extends Artifact> List<Dependency> convertToDependencies(Collection<T> artifacts, boolean dependencyManagement)
    {
        return convertToDependencies(artifacts, dependencyManagement, null);
    }

    /**
     * Converts the collection of artifacts to dependencies.
     *
     * @param artifacts a collection of artifacts to be converted to dependencies.
     * @param dependencyManagement a flag to indicate if the converted artifacts should be considered managed dependencies
     * @param scope the scope the dependency will be converted to
     * @return the list of Dependency objects populated by all of the individual artifacts
     */
    public static <T extends Artifact> List<Dependency> convertToDependencies(Collection<T> artifacts, boolean dependencyManagement, String scope)
    {
        List<Dependency> dependencies = new ArrayList<Dependency>();
        if(artifacts!=null && !artifacts.isEmpty())
        {
            for(Artifact artifact : artifacts)
            {
                Dependency dependency;
                // An existing Dependency is reused, not copied, so the flags set below change the
                // caller's object. Other artifacts are rebuilt from group, name, version and type
                // only.
                if(artifact instanceof Dependency)
                    dependency = (Dependency)artifact;
                else
                    dependency = DependencyManagementFactory.getInstance().getDependency(artifact.getGroup(), artifact.getName(), artifact.getVersion(), artifact.getType());

                // The managed flag is only ever set here, never cleared.
                if(dependencyManagement)
                    dependency.setDependencyManagement(true);

                // A missing scope leaves any existing scope unchanged.
                if(!StringUtil.isNullOrEmpty(scope, true))
                    dependency.setScope(scope);

                dependencies.add(dependency);
            }
        }

        return dependencies;
    }

    /**
     * Merges dependencies from a list of modules.
     * 
     * @param modules the list of modules containing dependencies to be merged.
     * @return a new module with the specified coordinates containing the merged dependencies
     */
    public static Module mergeModules(List<Module> modules, String group, String name, String version, String type)
    {
        // merge all the dependencies
        List<Dependency> dependencies = new ArrayList<Dependency>();
        // The modules list and its entries must be non-null. Duplicates are detected through
        // Dependency.equals. The first occurrence wins, and first-seen order is kept.
        for(Module m : modules)
        {
            List<Dependency> deps = m.getDependencies();
            if(deps!=null && !deps.isEmpty())
            {            
                for(Dependency dependency : deps)
                {
                    if(!dependencies.contains(dependency))
                        dependencies.add(dependency);
                }
            }            
        }

        // The merged module takes its coordinates from the parameters, not from any input module.
        Module module = DependencyManagementFactory.getInstance().getModule(group, name, version, type);
        module.setDependencies(dependencies);
        return module;
    }

    /**
     * Retrieves a set of Artifacts that exist in the repository.
     * @return the set of all of the artifacts that exist in the repository
     */
    public static Set<Artifact> getArtifacts(Repository repository)
        throws IOException, DependencyManagementException
    {
        // Only cache repositories are accepted. The repository itself must not be null.
        if(!repository.getType().isCache())
            throw new DependencyManagementException("The specified repository was not a local cache repository.");
        
        Set<Artifact> artifacts = new HashSet<Artifact>();
        
        File repoDir = repository.getCacheLocation();
        // A missing or non-directory cache location yields an empty set, not an error.
        if(repoDir!=null && repoDir.isDirectory())
        {
            // retrieve all of the files in the directory
            Set<File> artifactFiles = IOUtil.getFiles(repoDir, true,
                                                        new FileFilter()
            {
                @Override
                public boolean accept(File pathname)
                {
                    // Directories always pass the filter. Files are judged against their two
                    // parent directory names.
                    if(pathname.isDirectory())
                        return true;

                    // The expected layout ends in name/version/file. For
                    // ".../lib/1.0/lib-1.0-sources.jar", only files whose names start with
                    // "lib-1.0" are kept. Checksum, .lastUpdated and .tmp files are excluded.
                    String[] split = pathname.getAbsolutePath().replace("\\", "/").split("/");
                    if(split.length < 3)
                        return false;

                    String version = split[split.length-2];
                    String name = split[split.length-3];

                    String fileName = pathname.getName();

                    // return everything that starts with this pattern but doesn't end with md5, sha1 and isn't a temp file template
                    return (fileName.startsWith(name + "-" + version)) &&
                            !(fileName.endsWith(".md5") || fileName.endsWith(".sha1") || fileName.endsWith(".lastUpdated") || fileName.endsWith(".tmp"));
                }
            });

            // iterate through all of the files and convert to artifacts
            for(File artifactFile : artifactFiles)
            {
                // Paths that fail parsing come back null and are skipped. The set collapses
                // artifacts that are equal.
                Artifact artifact = DependencyManagementHelper.getArtifactFromPath(repoDir, artifactFile);
                if(artifact!=null)
                    artifacts.add(artifact);
            }
        }

        // return the set of artifacts
        return artifacts;
    }

    /**
     * @return the artifact identified by the path or {@code null} if this artifact is invalid
     */
    public static Artifact getArtifactFromPath(File repoDir, File artifactFile)
        throws DependencyManagementException
    {
        if(repoDir==null)
            throw new DependencyManagementException("The repository directory provided was null.");

        if(artifactFile==null)
            throw new DependencyManagementException("The artifact file provided was null.");

        String repoDirPath = repoDir.getAbsolutePath();
        String path = artifactFile.getAbsolutePath();
        // What remains after the repository prefix usually starts with a separator, and that
        // separator is removed in the overload below.
        if(!path.startsWith(repoDirPath))
            throw new IllegalArgumentException("The artifact file provided (" + artifactFile + ") was not under the specified repository " +
                    "directory (" + repoDir.getAbsolutePath() + ").");

        // get the relative path of the artifact file from the repository location
        return getArtifactFromPath(path.substring(repoDirPath.length()));
    }

    /**
     * @param relativePath the path of the artifact file relative to the repository location
     * @return the artifact identified by the path or {@code null} if this artifact is invalid
     */
    public static Artifact getArtifactFromPath(String relativePath)
        throws DependencyManagementException
    {
        if(StringUtil.isNullOrEmpty(relativePath, true))
            throw new DependencyManagementException("The path specified was null or empty.");

        // replace all of the windows separators with unix ones to make it easier to parse
        String path = relativePath.replace("\\", "/");
        // if the path starts with a file separator, omit this from the path
        if(path.startsWith("/"))
            path = path.substring(1);

        if(StringUtil.isNullOrEmpty(path, true))
            throw new DependencyManagementException("The path specified was invalid " + relativePath);

        // extract the individual path items and work out the type and artifact details
        String[] split = path.split("/");
        // For the path "org/foo/lib/1.0/lib-1.0-sources.jar", the type is "jar", the version is
        // "1.0", the name is "lib" and the group is "org.foo". The path needs at least three
        // segments.
        int extIndex = split[split.length-1].lastIndexOf(".");
        String type = split[split.length-1].substring(extIndex+1);
        String version = split[split.length-2];
        String name = split[split.length-3];
        // build the group from the leading path tokens
        String group = null;
        // With exactly three segments the loop does not run and the group stays null.
        for(int x=0; x<split.length-3; x++)
        {
            if(group==null)
                group = "";
            else
                group += ".";

            group += split[x];
        }

        Artifact artifact = DependencyManagementFactory.getInstance().getArtifact(group, name, version, type);

        String classifier = null;

        // try and calculate the classifier from the file name
        String artifactFileName = artifact.getFileName();
        // The classifier is whatever lies between the generated file name, without its extension,
        // and the final dot. If the generated name were lib-1.0.jar, the stem would be lib-1.0 (7
        // characters), and lib-1.0-sources.jar would yield the substring from index 8 to the dot:
        // "sources".
        if(!artifactFileName.equals(split[split.length-1]))
        {
            // if the file name is not the same then check if it will contain a classifier
            artifactFileName = artifactFileName.substring(0, artifactFileName.lastIndexOf("."));
            if(split[split.length-1].length() > artifactFileName.length())
            {
                classifier = split[split.length-1].substring(artifactFileName.length()+1, extIndex); //+1 for dash
            }
        }

        if(classifier!=null)
            artifact.setClassifier(classifier);

        // make sure that the artifact we create accurately represents this artifact
        if(!artifact.getRepoPath().equals(path))
        {
            _log.warning("Failed to accurately create artifact from path " + path + ", the resulting artifact [" + artifact + "] will be omitted.");
            return null;
        }

        return artifact;
    }
}
