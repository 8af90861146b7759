package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.DependencyManagementHelper;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.common.NextGenHelper;
import com.oracle.cie.repository.common.NextGenHelperFactory;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.repository.resolver.RepositoryVersionResolver;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestFactory;
import com.oracle.cie.rest.RestHandler;
import com.oracle.cie.rest.RestHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Retrieves artifacts from repositories configured through variables and resolves their versions.
 * Each instance records what it downloaded, so the result can be written out as a pom.
 */
public class RepositoryService {
    private static final Logger _log = Logger.getLogger(RepositoryService.class.getName());
    
    public static final String REPOSITORY_URLS = "REPOSITORY_URLS";
    public static final String REPOSITORY_USERNAME = "REPOSITORY_USERNAME";
    public static final String REPOSITORY_PASSWORD = "REPOSITORY_PASSWORD";
    public static final String LOCAL_CACHE_REPOSITORY = "LOCAL_CACHE_REPOSITORY";

    private RestHandler _restHandler;
    private RestHelper _restHelper;
    /**
     * Static, so it is shared by all instances. Each constructor call replaces it, even with null,
     * and a null value makes the next retrieval build a new resolver.
     */
    private static RepositoryVersionResolver _repositoryVersionResolver;
    
    /**
     * Shared by all instances. loadRepositories appends to this list.
     */
    private static List<Repository> _repositories = new ArrayList<Repository>();
    
    private VariableResolverService _variableResolverService;
    /**
     * Repositories are loaded once per class. Later changes to REPOSITORY_URLS or
     * LOCAL_CACHE_REPOSITORY are not read again.
     */
    private static boolean _repositoriesLoaded = false;
    
    /**
     * Per instance; filled only by successful retrievals.
     */
    private List<Artifact>_consumedArtifacts = new ArrayList<Artifact>();
    
    public RepositoryService(VariableResolverService variableResolverService) {
        this(variableResolverService, null);
    }
    
    public RepositoryService(VariableResolverService variableResolverService, RepositoryVersionResolver repositoryVersionResolver) {
        _variableResolverService = variableResolverService;
        _repositoryVersionResolver = repositoryVersionResolver;
    }
    
    /**
     * @return the VariableResolverService instance used by this instance.
     */
    public VariableResolverService getVariableResolverService() {
        return _variableResolverService;
    }
    
    /**
     * @return the RestHandler instance used by this instance, created on first use.
     */
    public RestHandler getRestHandler() {
        if (_restHandler == null) {
            _restHandler = RestFactory.getRestHandler();
        }
    
        return _restHandler;
    }

    /**
     * @return the RestHelper instance used by this instance, created on first use.
     */
    public RestHelper getRestHelper() {
        if (_restHelper == null) {
            _restHelper = RestFactory.getRestHelper(getRestHandler());
        }
    
        return _restHelper;
    }

    /**
     * Gets the Repositories configured by this instance.
     * @return the Repositories configured by this instance.
     */
    public List<Repository>getRepositories(){
        // Returns the live shared list.
        return _repositories;
    }

    /**
     * Gets the Repositories configured by this instance as an array with the same length as the list
     * returned by {@link #getRepositories()}.
     * @return the Repositories configured by this instance.
     */
    public Repository[]getRepositoriesArray(){
        // A snapshot; later additions to the list are not reflected in it.
        return _repositories.toArray(new Repository[_repositories.size()]);
    }

    /**
     * Sets the Repositories used by this instance.
     * @param repositories the Repositories to use.
     */
    public void setRepositories(List<Repository> repositories){
        // Stores a copy, and null gives an empty list. This does not mark repositories as loaded,
        // so a later first load still appends the configured URLs to this list.
        _repositories = new ArrayList<Repository>();
        if (repositories != null){
            _repositories.addAll(repositories);
        }
    }

    /**
     * @return the RepositoryVersionResolver instance configured for this instance.
     */
    public RepositoryVersionResolver getRepositoryVersionResolver() {
        return _repositoryVersionResolver;
    }

    /**
     * @return the list of artifacts retrieved by this service from the 
     * remote Dependency Management Repositories.
     */
    public List<Artifact> getConsumedArtifacts(){
        return _consumedArtifacts;
    }

    public boolean hasConsumedArtifacts(){
        return !_consumedArtifacts.isEmpty();
    }
    
    /**
     * Saves a generated pom file with the consumed artifacts from the Components corresponding
     * the list of components passed in as a parameter and saves it to the target file
     * specified as a parameter.
     * @param components a collection of Components.
     * @param consumptionFile the file where the consumption module should be written to.
     * @throws GdrException if a problem occurs while writing the consumption module.
     * @throws IOException if a problem occurs while writing the consumption module.
     */
    public static void saveMergedConsumptionModule(Collection<Component> components, File consumptionFile) throws GdrException, IOException {
        // Fixed coordinates. The pom is written even when there are no components or artifacts,
        // and it then has no dependencies.
        Module consumptionModule = DependencyManagementFactory.getInstance().getModule("com.oracle.cie.gdr.carb.artifacts", "merged-carb-artifacts", "1.0.0", DependencyFileType.pom.name());
        
        if (components != null && !components.isEmpty()){
            List<Artifact> consumedArtifacts = new ArrayList<Artifact>();
            for (Component component : components) {
                RepositoryService repositoryService = component.getRepositoryService();
                if (repositoryService != null) {
                    List<Artifact> compArtifacts = repositoryService.getConsumedArtifacts();
                    if(compArtifacts != null && ! compArtifacts.isEmpty()) {
                        // Artifacts are concatenated in component order. The same artifact
                        // consumed by several components appears several times in this list.
                        consumedArtifacts.addAll(compArtifacts);
                    }
                }
            }
            
            if (!consumedArtifacts.isEmpty()){
                consumptionModule.setDependencies(DependencyManagementHelper.convertToDependencies(consumedArtifacts, true));
                
            }        
        }
        
        try {
            DependencyManagementFactory.getInstance().getDependencyFileHandler(DependencyFileType.pom).writeDependenciesFile(consumptionModule, consumptionFile);
        } catch (DependencyManagementException e) {
            throw new GdrException(e);
        }
    }
    
    /**
     * Constructs a Module instance using the _consumedArtifacts list and writes the Module to the specified consumptionFile as a pom.
     * @throws GdrException if a problem occurs while writing the consumption module.
     * @throws IOException if a problem occurs while writing the consumption module.
     */
    public void saveConsumptionModule(String name, String version, File consumptionFile) throws GdrException, IOException {
        // The module is created with type "carb", but it is always written by the pom handler.
        Module consumptionModule = DependencyManagementFactory.getInstance().getModule("com.oracle.cie.gdr.carb", name, version, "carb");
        
        if (_consumedArtifacts != null && !_consumedArtifacts.isEmpty()){
            consumptionModule.setDependencies(DependencyManagementHelper.convertToDependencies(_consumedArtifacts, true));
        }

        try {
            if (consumptionFile.isDirectory()) {
                Artifact consumptionModuleArtifact = consumptionModule.getArtifact();
                // The type is switched to pom before getFileName is called, so the derived file
                // name is built from the pom type.
                consumptionModuleArtifact.setType(DependencyFileType.pom.name());
                consumptionFile = new File(consumptionFile, consumptionModuleArtifact.getFileName());
            }

            DependencyManagementFactory.getInstance().getDependencyFileHandler(DependencyFileType.pom).writeDependenciesFile(consumptionModule, consumptionFile);
        } catch (DependencyManagementException e) {
            throw new GdrException(e);
        }
    }

    /**
     * Retrieves the artifact specified by the RepositoryArtifact instance passed in as a parameter from all
     * of the configured repositories for this instance and version resolves the RepositoryArtifact instance to the latest version available for it
     * if one is not specified or if the specified version is a base version. 
     * @param repoArtifact represents the artifact to retrieve.
     * @return the File representing the downloaded artifact in the local cache.
     * @throws IOException an error occurs while downloading the artifacts.
     * @throws RestException an error occurs while downloading the artifacts.
     * @throws GdrException if the dependency management coordinates of the repoArtifact is null or if
     * the returned File is null.
     * @throws RepositoryCommonException if any problems are encountered while resolving the version.
     * @see #getRepositories()
     */
    public File retrieveRepositoryArtifact(RepositoryArtifact repoArtifact) throws IOException, RestException, GdrException, DependencyManagementException, RepositoryCommonException {
        // Runs before the null check, so even a null argument can trigger loading repositories and
        // the resolver.
        loadRepositoryVersionResolver();

        if (repoArtifact == null) {
            GdrException ex = new GdrException("The repository artifact specified was null.");
            _log.throwing(RepositoryService.class.getName(), "retrieveRepositoryArtifact", ex);
            throw ex;
        }

        String group = repoArtifact.getGroup();
        if (StringUtil.isNullOrEmpty(group, true)) {
            GdrException ex = new GdrException(
                "The group value specified was null or empty for " + repoArtifact);
            _log.throwing(RepositoryService.class.getName(), "retrieveRepositoryArtifact", ex);
            throw ex;
        }

        String artifactName = repoArtifact.getArtifact();
        if (StringUtil.isNullOrEmpty(artifactName, true)) {
            GdrException ex = new GdrException(
                "The artifact name value specified was null or empty for " + repoArtifact);
            _log.throwing(RepositoryService.class.getName(), "retrieveRepositoryArtifact", ex);
            throw ex;
        }

        String classifier = repoArtifact.getClassifier();
        String type = repoArtifact.getType();

        String versionStr = repoArtifact.getVersion();
        String baseVersionStr = repoArtifact.getBaseVersion();

        Version version = null;
        try {
            version = getRepositoryVersionResolver().getBuildArtifactVersion(group, artifactName, versionStr, baseVersionStr, type, classifier);
            // The caller's RepositoryArtifact keeps the resolved version, even if the download
            // below fails.
            repoArtifact.setVersion(version.getVersion());
        } catch (RepositoryCommonException e) {
            _log.log(Level.SEVERE, "Failed to get version for repository artifact: " + repoArtifact, e);
            throw e;
        }
        
        Artifact artifact = DependencyManagementFactory.getInstance().getArtifact(group, artifactName, version, type);
        if (!StringUtil.isNullOrEmpty(classifier, true)){
            artifact.setClassifier(classifier);
        }

        // The version is already resolved, so no second resolution is done.
        return retrieveRepositoryArtifact(artifact, false);
    }

    /**
     * Retrieves the artifact specified by the Artifact instance passed in as a parameter from all
     * of the configured repositories for this instance.
     * @param artifact The artifact to retrieve.
     * @param resolveVersion a flag that indicates whether version of the artifact parameter
     * should be resolved i.e either a determined based on the base version of the Artifact instance if one
     * is specified or the latest version is determined from the repositories.
     * @return the File representing the downloaded artifact in the local cache.
     * @throws IOException Thrown if an error occurs while downloading the artifacts.
     * @throws RestException Thrown if an error occurs while downloading the artifacts.
     * @throws GdrException Thrown if the returned file is null. 
     * @throws DependencyManagementException Thrown if an error occurs while resolving the version
     * of the specified artifact.
     * @throws RepositoryCommonException if any problems are encountered while resolving the version
     * for the resolveVersion parameter is true.
     * @see #getRepositories() 
     */
    public File retrieveRepositoryArtifact(Artifact artifact, boolean resolveVersion) throws IOException, RestException, GdrException, DependencyManagementException, RepositoryCommonException {
        if (artifact == null) {
            GdrException ex = new GdrException("The artifact specified was null.");
            _log.throwing(RepositoryService.class.getName(), "retrieveRepositoryArtifact", ex);
            throw ex;
        }

        if (resolveVersion){
            loadRepositoryVersionResolver();
            
            Version version = null;
            try{
                 // For an empty version, the base version passed is null and the resolver
                 // determines the version from the repositories. Otherwise the version's base
                 // version is passed.
                 String baseVersion = (artifact.getVersion().isEmptyVersion())?null: artifact.getVersion().getBaseVersion();
                 version = getRepositoryVersionResolver().getBuildArtifactVersion (artifact.getGroup(), artifact.getName(), null, baseVersion , artifact.getType(), artifact.getClassifier());
            }catch(RepositoryCommonException e){
                _log.log(Level.SEVERE, "Failed to get version for repository artifact: " + artifact, e);
                throw e;
            }
            
            // The caller's Artifact is updated in place.
            artifact.setVersion(version);
        }

        loadRepositories();

        if(_log.isLoggable(Level.FINER)){
            _log.finer("Attempting to retrieve artifact:" + artifact + " from repositories " + getRepositories());
        }
        
        // The third argument is passed as false.
        File artifactFile = getRestHandler().retrieveArtifact(artifact, getRepositories(), false);
        if (artifactFile == null) {
            GdrException ex =
                new GdrException("Failed to retrieve artifact from repositories " + getRepositories() + ", " +
                                 "File returned was null for artifact: " + artifact);
            _log.throwing(RepositoryService.class.getName(), "retrieveRepositoryArtifact", ex);
            throw ex;
        }
        
        // If the download was successful then add this artifact as a consumed artifact.
        _consumedArtifacts.add(artifact);
        
        // Populate the variable object store if a variable service has been provided.
        IObjectStore objectStore = (_variableResolverService != null) ? _variableResolverService.getObjectStore("repo-artifact-namespace") : null;
        if (objectStore != null) {
            objectStore.storeObject("group", artifact.getGroup());
            objectStore.storeObject("artifact", artifact.getName());
            objectStore.storeObject("extension", artifact.getType());
            objectStore.storeObject("version", artifact.getVersion());
            objectStore.storeObject("baseVersion", artifact.getBaseVersion());
            
            // Set the qualifier values if present
            String qualifiers = null;
            if (artifact.getVersion().hasQualifier()) {
                // Qualifiers 1 to 4 are checked. Missing ones are removed so values from an
                // earlier artifact do not remain. When the version has no qualifier, these
                // per-index keys are left untouched.
                for (int x = 1; x < 5; ++x) {
                    String q = artifact.getVersion().getQualifier(x);
                    if (q != null) {
                        objectStore.storeObject("qualifier" + x, q);
                        if (qualifiers == null) {
                            qualifiers = q;
                        } else {
                            // Joined with '-', e.g. qualifiers "a" and "b" give "a-b".
                            qualifiers += ("-" + q);
                        }
                    } else {
                        objectStore.removeObject("qualifier" + x);
                    }
                }
            }
            
            if (qualifiers != null) {
                objectStore.storeObject("qualifiers", qualifiers);
            } else {
                objectStore.removeObject("qualifiers");
            }
        }

        return artifactFile;
    }
    
    private void loadRepositories() throws RestException {
        if (!_repositoriesLoaded){
            String variableValue = _variableResolverService.get(REPOSITORY_URLS);
            if (!StringUtil.isNullOrEmpty(variableValue, true)){
                String username = _variableResolverService.get(REPOSITORY_USERNAME);
                String password = _variableResolverService.get(REPOSITORY_PASSWORD);
                
                // The repository urls are given as a comma separated list.
                String[]split = variableValue.split(",");
                // Entries are trimmed and blank ones are skipped, so "u1, ,u2" yields two
                // repositories. All of them share the same username and password.
                for (String s : split) {
                    s = s.trim();
                    if (!StringUtil.isNullOrEmpty(s, true)){
                        Repository repository = RestFactory.getRepository(null, s, username, password);
                        _repositories.add(repository);
                    }
                }
            }
            
            variableValue = _variableResolverService.get(LOCAL_CACHE_REPOSITORY);
            if(!StringUtil.isNullOrEmpty(variableValue, true)){
                File cacheRepo = new File(variableValue);
                // Sets the default cache on the shared RestFactory handler config, not just for
                // this instance.
                RestFactory.getRestHandlerConfig().setDefaultCacheRepository(cacheRepo);
            }
            
            // Set even when no URLs were configured, so loading is not retried.
            _repositoriesLoaded = true;
        }
    }
    
    private void loadRepositoryVersionResolver() throws RestException,
                                                        IOException,
                                                        DependencyManagementException,
                                                        RepositoryCommonException {
        // Load the version resolver if none has been provided.
        if (_repositoryVersionResolver != null){
            return;
        }
        
        // Must run before the resolver is built, because the resolver receives an array snapshot
        // of the repositories.
        loadRepositories();
        
        NextGenHelper nextGenHelper = NextGenHelperFactory.getNextGenHelper(getRestHandler());
        List<Module> manifestModules = nextGenHelper.getOverrideDependencyModules(_variableResolverService.get("DEPENDENCY_OVERRIDE_COORDINATES"),
                                                                                  _variableResolverService.get("DEPENDENCY_OVERRIDE_FILE"),
                                                                                  getRepositories());
        
        _repositoryVersionResolver =
                new RepositoryVersionResolver(nextGenHelper, getRepositoriesArray(), manifestModules, Boolean.valueOf(_variableResolverService.get("USE_LATEST")));
    }


    /**
     * Checks if the RepositoryArtifact instance passed in as a parameter corresponds to the 
     * Artifact instance passed in as a parameter.
     * @param repositoryArtifact a RepositoryArtifact instance.
     * @param artifact and Artifact instance.
     * @return true if the RepositoryArtifact instance passed in as a parameter corresponds to the 
     * Artifact instance passed in as a parameter. 
     */
    public static boolean equalsRepositoryArtifact(RepositoryArtifact repositoryArtifact, Artifact artifact){
        
        // Check if artifact and dependency parameters are null
        if(repositoryArtifact == null || artifact == null){
            return false;
        }
        
        Artifact a = DependencyManagementFactory.getInstance().getArtifact(repositoryArtifact.getGroup(), repositoryArtifact.getArtifact(), repositoryArtifact.getVersion(), repositoryArtifact.getType());
        // The classifier is copied as it is, including null or empty.
        a.setClassifier(repositoryArtifact.getClassifier());
        
       return artifact.equals(a);
    }
}
