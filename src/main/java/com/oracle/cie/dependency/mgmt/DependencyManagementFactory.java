package com.oracle.cie.dependency.mgmt;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.impl.DependencyManagementFactoryImpl;
import com.oracle.cie.rest.Build;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The DependencyManagementFactory class is the entrypoint for all of the functionality
 * and API exposed by the Dependency Management library.
 */
public abstract class DependencyManagementFactory
{
    /**
     * The dependency file type used when no type is specified explicitly.
     */
    public static final DependencyFileType DEFAULT_DEPENDENCY_FILE_TYPE = 
                                        DependencyFileType.ivy;
    
    /** The shared instance of the DependencyManagementFactory implementation. */
    private static DependencyManagementFactory _instance = new DependencyManagementFactoryImpl();
    
    /**
     * Retrieve an instance of the DependencyManagement factory.
     * @return an instance of the DependencyManagementFactory.
     */
    public static DependencyManagementFactory getInstance()
    {
        // One implementation instance is created when this class loads, and every caller of
        // getInstance shares it, including the static helpers below.
        return _instance;
    }


    public DependencyFileHandler getDependencyFileHandler() throws DependencyManagementException
    {
        // Uses DEFAULT_DEPENDENCY_FILE_TYPE, which is ivy.
        return getDependencyFileHandler(DEFAULT_DEPENDENCY_FILE_TYPE);
    }
    
    public abstract DependencyFileHandler getDependencyFileHandler(DependencyFileType dependencyFileType)
                            throws DependencyManagementException;

    /**
     * Reads the dependency file specified and populates a model representation of the file.
     * @param file the dependency file located on disk that is to be parsed.
     * @return the Module representation of the dependency file specified.
     * @throws DependencyManagementException if any errors occur
     * @throws IOException if any errors occur reading the file from disk
     */
    public Module readDependenciesFile(File file)
                            throws DependencyManagementException, 
                                   IOException
    {
        // With no default type, a file whose type cannot be detected raises an exception instead
        // of falling back.
        return readDependenciesFile(file, null);
    }
    
    /**
     * Reads the dependency file specified and populates a model representation of the file.
     * @param file the dependency file located on disk that is to be parsed.
     * @param defaultDependencyFileType the default dependency file type in case we are unable to determine this automatically
     * @return the Module representation of the dependency file specified.
     * @throws DependencyManagementException if any errors occur
     * @throws IOException if any errors occur reading the file from disk
     */
    public Module readDependenciesFile(File file, DependencyFileType defaultDependencyFileType)
                    throws DependencyManagementException, 
                           IOException
    {
        return readDependenciesFile(file, defaultDependencyFileType, null);
    }
    
    /**
     * Reads the dependency file specified and populates a model representation of the file.
     * @param file the dependency file located on disk that is to be parsed.
     * @return the Module representation of the dependency file specified.
     * @throws DependencyManagementException if any errors occur
     * @throws IOException if any errors occur reading the file from disk
     */
    public Module readDependenciesFile(File file, DependencyFileType defaultDependencyFileType, DependencyFileHandlerCallBack callBack)
                            throws DependencyManagementException, 
                                   IOException
    {
        // The type is resolved in a fixed order: file extension first, then the file contents,
        // then the caller's default. An explicit default therefore never overrides a recognisable
        // extension or content marker.
        if(file==null)
            throw new DependencyManagementException("The dependencies file specified was null.");
        
        if(!file.exists() || !file.isFile())
            throw new DependencyManagementException("The dependencies file specified did not exist or was not a file " + file);
        
        // attempt to detect the type of dependency file by its name
        DependencyFileType dependencyFileType = null;
        String fileName = file.getName();
        for(DependencyFileType dft : DependencyFileType.values())
        {
            // Only a suffix of a dot plus the enum constant name counts, compared
            // case-sensitively, and the first constant in declaration order wins. For example,
            // "module.ivy" resolves to ivy, while "pom.xml" matches nothing here and falls through
            // to content detection.
            if(fileName.endsWith("." + dft.name()))
            {
                dependencyFileType = dft;
                break;
            }
        }
        
        // if we couldn't identify the file type from its name try and detect it from the 
        // file contents
        if(dependencyFileType==null)
        {
            // This reads the file, so an unreadable file surfaces as an IOException here even when
            // a default type was supplied.
            dependencyFileType = DependencyManagementHelper.detectDependencyFileType(file);
        }
            
        if(dependencyFileType==null)
        {
            // if we can't work out the file type and the user doesn't specify a default failover type then give up
            if(defaultDependencyFileType==null)
                throw new DependencyManagementException("Unable to determine dependencies file type from file extension " + file);
            
            // if we can't detect what type of file it is then fall back to treating as whatever the caller 
            // provided as a default failover type
            dependencyFileType = defaultDependencyFileType;
        }
        
        // The callback is passed on unchanged and may be null.
        return getDependencyFileHandler(dependencyFileType).readDependenciesFile(file, callBack);
    }
    
    /**
     * Create a new instance of a Module from the parameters provided.
     */
    public abstract Module getModule(String group, String name);
    
    public abstract Module getModule(String group, String name, String version);
    
    public abstract Module getModule(String group, String name, String version, String type);
    
    public abstract Module getModule(String group, String name, String version, String type, String... qualifiers);
    
    public abstract Module getModule(String group, String name, String version, String type, LegalInformation legalInfo, String... qualifiers);
    
    public abstract Module getModule(String group, String name, Version version);
    
    public abstract Module getModule(String group, String name, Version version, String type);
    
    /**
     * Constructs a new Artifact instance.
     * @param group the group name
     * @param name the artifact name
     * @param version the base artifact version
     * @return an Artifact instance populated with the parameters provided
     */
    public abstract Artifact getArtifact(String group, String name, String version);
    
    /**
     * Constructs a new Artifact instance
     * @param group the group name
     * @param name the artifact name
     * @param version the base artifact version
     * @param type the artifact type
     * @return an Artifact instance populated with the parameters provided
     */
    public abstract Artifact getArtifact(String group, String name, String version, String type);
    
    /**
     * Constructs a new Artifact instance
     * @param group the group name
     * @param name the artifact name
     * @param version the base artifact version
     * @param type the artifact type
     * @param qualifiers zero or more qualifiers to create the version information for the specified artifact
     * @return an Artifact instance populated with the parameters provided
     */
    public abstract Artifact getArtifact(String group, String name, String version, String type, String... qualifiers);
    
    /**
     * Constructs a new Artifact instance
     * @param group the group name
     * @param name the artifact name
     * @param version the base artifact version
     * @return an Artifact instance populated with the parameters provided
     */
    public abstract Artifact getArtifact(String group, String name, Version version);
    
    /**
     * Constructs a new Artifact instance
     * @param group the group name
     * @param name the artifact name
     * @param version the base artifact version
     * @param type the artifact type
     * @return an Artifact instance populated with the parameters provided
     */
    public abstract Artifact getArtifact(String group, String name, Version version, String type);
    
    /**
     * Constructs a new Artifact instance
     * @param gav the GAV [group/artifactName/baseVersion] formatted string used to create the Artifact
     * @return an Artifact instance populated with the parameters provided
     */
    public static Artifact getArtifact(String gav)
        throws DependencyManagementException
    {
        if(StringUtil.isNullOrEmpty(gav))
            throw new DependencyManagementException("The GAV specified was null or empty.");
        
        // split the GAV into its component parts
        String[] tokens = gav.trim().split(":");
        // split never returns null. Zero tokens occurs only when the input is made entirely of
        // colons, such as ":".
        if(tokens==null || tokens.length==0)
            throw new DependencyManagementException("GAV [groupId:artifactId:version] has not been specified " + gav);
        
        for(int x=0; x<tokens.length; x++)
            tokens[x] = tokens[x].trim();
        
        // Three tokens give group, name and version. Four tokens add a type. Five tokens also add
        // a classifier, as in "org.foo:lib:1.0:jar:sources". Any other count is rejected.
        if(tokens.length==3) // group:artifactId:version
        {
            return getInstance().getArtifact(tokens[0], tokens[1], tokens[2]);
        }
        else if(tokens.length==4 || tokens.length==5) // group:artifactId:version:type[:classifier]
        {
            Artifact artifact = getInstance().getArtifact(tokens[0], tokens[1], tokens[2], tokens[3]);
            if(tokens.length==5)
                artifact.setClassifier(tokens[4]);
            return artifact;
        }
        else
            throw new DependencyManagementException("Invalid GAV [groupId:artifactId:version] specified " + gav);
    }
    
    public static Artifact[] parse(String string)
        throws DependencyManagementException
    {
        if(StringUtil.isNullOrEmpty(string))
            return new Artifact[0];
        
        // split the string up into the individual GAVs
        String[] gavs = string.split(",");
        if(gavs==null || gavs.length==0)
            return new Artifact[0];
        
        
        List<Artifact> coordinates = new ArrayList<Artifact>();
        // The first invalid entry throws, and no partial result is returned. Order and duplicates
        // are preserved.
        for(String gav : gavs)
        {
            Artifact c = getArtifact(gav);
            coordinates.add(c);
        }
        
        return coordinates.toArray(new Artifact[coordinates.size()]);
    }
    
    public abstract Dependency getDependency(String group, String name, String version);
    
    public abstract Dependency getDependency(String group, String name, String version, String type);
    
    public abstract Dependency getDependency(String group, String name, String version, String type, String... qualifiers);
    
    public abstract Dependency getDependency(String group, String name, Version version);
    
    public abstract Dependency getDependency(String group, String name, Version version, String type);
    
    public abstract Dependency getDependency(Artifact artifact);
    
    public abstract Version getVersion();
    
    public abstract Version getVersion(String baseVersion);
    
    public abstract Version getVersion(String baseVersion, String... qualifiers);
    
    public abstract Build getBuild(String buildName, String buildNumber);
    
    public abstract Build getBuild(String buildName, String buildNumber, String uri);
}
