/*
 * Builds patch component archives from GDR metadata: construction settles which components to
 * package, and saveShiphomeMetadata writes their archive content to a directory. Feature set
 * references and component references feed a FeatureLoader; when both are null, the components are
 * found by scanning the install directory instead. The loaded feature sets drive a
 * ComponentLoader, and each component it returns has its file targets and library expanded, a
 * group id filled in and the GDR version stamped. Any per-component failures are gathered and
 * reported in one exception. Saving writes component metadata, at most one patchDeploy.xml per
 * component, patch artifact definitions and consumption modules.
 */
package com.oracle.cie.gdr.packaging;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentLoader;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.FeatureLoader;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.Version;
import com.oracle.cie.gdr.carbdiff.PatchArtifactDefinitionProcessor;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.LabelMapHelper;
import com.oracle.cie.gdr.repository.RepositoryReleaseVersionResolver;
import com.oracle.cie.gdr.services.ComponentGroupIdService;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.TopLevelDirectoryService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.rest.RestException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/*
 * This is the implementaion of the Component Archive Packager class responsible to package
 * components for patches.
 *
 */
public class ComponentArchivePackager extends CommonPackager {

    private static final Logger _log = Logger.getLogger(ComponentArchivePackager.class.getName());
    /**
     * Assigned only in init, from the given feature set references plus one synthesized feature
     * set when component references exist.
     */
    private FeatureLoader _featureLoader;
    /**
     * Assigned only in init from the feature loader's feature sets; backs getComponentsMap and the
     * component processing in init.
     */
    private ComponentLoader _componentLoader;

    public ComponentArchivePackager(File metaDataHome, Set<Integer> platforms, Set<Integer> locales, Map<String, String> variableMap)
        throws IOException, DataHandlerException, GdrException {
        // Passes null for both reference sets, so init scans the install directory for component
        // definitions.
        this(metaDataHome, null, null, platforms, locales, variableMap, false);
    }

    public ComponentArchivePackager(File metaDataHome, Set<Reference> componentReferences, Set<Integer> platforms, Set<Integer> locales,
        Map<String, String> variableMap) throws IOException, DataHandlerException, GdrException {
        // Passes no feature references; if componentReferences is also null, init falls back to
        // scanning the install directory.
        this(metaDataHome, null, componentReferences, platforms, locales, variableMap, false);
    }

    public ComponentArchivePackager(MetaDataHome metaDataHome, Set<Reference> componentReferences, Set<Integer> platforms, Set<Integer> locales,
        Map<String, String> variableMap) throws IOException, DataHandlerException, GdrException {
        this(metaDataHome, null, componentReferences, platforms, locales, variableMap, false);
    }

    /*
     * ComponentArchivePackager constructor
     *
     */
    public ComponentArchivePackager(File metaDataHome, Set<FeatureSetReference> featureRefs, Set<Reference> componentReferences, Set<Integer> platforms,
        Set<Integer> locales, Map<String, String> variableMap, boolean reuse) throws IOException, DataHandlerException, GdrException {
        // Wraps the File in a MetaDataHome, with false as its second argument, and delegates to
        // the MetaDataHome constructor.
        this(new MetaDataHome(metaDataHome, false), featureRefs, componentReferences, platforms, locales, variableMap, reuse);
    }

    /*
     * ComponentArchivePackager constructor
     *
     */
    public ComponentArchivePackager(MetaDataHome metaDataHome, Set<FeatureSetReference> featureRefs, Set<Reference> componentReferences,
        Set<Integer> platforms, Set<Integer> locales, Map<String, String> variableMap, boolean reuse)
        throws IOException, DataHandlerException, GdrException {
        super(metaDataHome, platforms, locales, variableMap);
        // Runs only after the parent constructor has taken the metadata home, platforms, locales
        // and variable map, which init then reads.
        init(featureRefs, componentReferences, reuse);
    }

    public FeatureLoader getFeatureLoader() {
        return this._featureLoader;
    }

    public ComponentLoader getComponentLoader() {
        return this._componentLoader;
    }

    /**
     * Grab relavent information from the FMW home to initialize the GDR API
     *
     * @param featureRefs -
     *            the feature set references to load
     * @param componentReferences -
     *            flat list of components
     * @param reuse
     */
    protected void init(Set<FeatureSetReference> featureRefs, Set<Reference> componentReferences, boolean reuse)
        throws IOException, DataHandlerException, GdrException {
        // When RELEASE_VERSION is set, the singleton release version resolver is configured with
        // it plus the localRepo and repoURL variables; REST and repository errors are rethrown
        // wrapped in a GdrException.
        if (!StringUtil.isNullOrEmpty(_serviceHolder.getVariableResolverService().get("RELEASE_VERSION"))) {
            try {
                RepositoryReleaseVersionResolver.getInstance().configure(_serviceHolder.getVariableResolverService().get("RELEASE_VERSION"),
                    _serviceHolder.getVariableResolverService().get("localRepo"), _serviceHolder.getVariableResolverService().get("repoURL"));
            } catch (RestException | RepositoryCommonException e) {
                throw new GdrException(e);
            }
        }
        // The scan happens only when both sets are null: with featureRefs null and an empty but
        // non-null componentReferences, no scan runs, the check below fails and the "no components
        // or features were provided" exception is thrown.
        if ((featureRefs == null) && (componentReferences == null)) {
            File installDir = getMetaDataHome().getInstallDir();
            componentReferences = ComponentHelper.getInstance().findComponents(installDir, true, reuse);
            if ((componentReferences == null) || (componentReferences.isEmpty())) {
                GdrException ex = new GdrException("Failed to package component archives because no component definitions were " + "found under " +
                        installDir);
                _log.throwing(ComponentArchivePackager.class.getName(), "init", ex);
                throw ex;
            }
        }
        // Continues only if at least one of the two sets is non-empty, whether passed in or found
        // by the scan.
        if (((featureRefs != null) && (!featureRefs.isEmpty())) || ((componentReferences != null) && (!componentReferences.isEmpty()))) {
            Set<FeatureSet> dummyFeature = null;
            // Plain component references are wrapped in one feature set named
            // ComponentArchiveFeature so the FeatureLoader handles them like any other feature
            // set; with only featureRefs, dummyFeature stays null.
            if ((componentReferences != null) && (!componentReferences.isEmpty())) {
                dummyFeature = new HashSet<FeatureSet>();
                dummyFeature.add(FeatureSetHelper.getInstance().createFeatureSet("ComponentArchiveFeature", "12.0.0.0.0", componentReferences));
            }
            this._featureLoader = new FeatureLoader(getMetaDataHome(), featureRefs, dummyFeature);
            if (_log.isLoggable(Level.FINER)) {
                _log.finer("Loaded " + this._featureLoader.getFeatureSets().size() + " feature sets.");
            }
            // The name of the GDR metadata home directory yields the series, and the label map
            // covers every component reference the feature loader collected.
            String tld = getMetaDataHome().getGdrMetaDataHome().getName();
            String series = TopLevelDirectoryService.getSeriesFromTopLevelDirectory(tld);
            LabelMap labelMap = LabelMapHelper.getInstance().createLabelMap(series,tld, this._featureLoader.getComponentReferences());
            // Loads the components in PACKAGE_COMPONENT mode from the loaded feature sets and the
            // label map, passing null for the fifth argument.
            this._componentLoader = new ComponentLoader(getMetaDataHome(), getServiceHolder(), Mode.PACKAGE_COMPONENT,
                this._featureLoader.getFeatureSets(), null, labelMap);
            Set<Component> components = this._componentLoader.getComponents();
            List<String> failedComponents = new ArrayList();
            // Each component is handled on its own: a GdrException is recorded as "name: exception
            // class: message" and the loop goes on, so all failures are reported together; other
            // exceptions stop init at once.
            for (Component component : components) {
                try {
                    Collection<ComponentTarget> targets = component.getComponentTargets();
                    for (ComponentTarget target : targets) {
                        // getFileTargets is called only for its effect, with its result discarded,
                        // and only on targets whose file map is not yet expanded.
                        if (!target.getComponentFileMap().isExpanded()) {
                            target.getFileTargets();
                        }
                    }
                    ComponentHelper.getInstance().expandLibrary(component);
                    // An existing group id is kept; only a null or empty one is looked up from the
                    // component name.
                    if (StringUtil.isNullOrEmpty(component.getGroupId())) {
                        component.setGroupId(ComponentGroupIdService.getInstance().getGroupId(component.getName()));
                    }
                    component.setGdrVersion(Version.getVersion());
                } catch (GdrException e) {
                    failedComponents.add(new StringBuilder().append(component.getName()).append(": ").append(e.getClass()).append(": ").append(e.getMessage())
                        .toString());
                }
            }
            // With two failures the message reads "2 Errors were found while processing
            // components:" followed by each failure on its own line.
            if (!failedComponents.isEmpty()) {
                Iterator<String> failures = failedComponents.iterator();
                StringBuffer message = new StringBuffer();
                message.append(failedComponents.size() + " Errors were found while processing components:");
                while (failures.hasNext()) {
                    message.append(System.lineSeparator());
                    String failure = failures.next();
                    message.append(failure);
                }
                throw new GdrException(message.toString());
            }
            // Feature include validation runs only once every component has been processed without
            // error.
            FeatureSetHelper.getInstance().validateFeatureInclude(this._featureLoader.getFeatureSets(), getComponentLoader().getComponents());
        } else {
            GdrException ex = new GdrException("Failed to package component archives because no components or features were provided.");
            _log.throwing(ComponentArchivePackager.class.getName(), "init", ex);
            throw ex;
        }
    }

    @Override
    public Map<FeatureSet, Collection<Component>> getComponentsMap() {
        // Relies on init having built the component loader, which a successfully constructed
        // instance always has.
        return getComponentLoader().getComponentsMap();
    }

    @Override
    public void saveShiphomeMetadata(File dir) throws GdrException, DataHandlerException, IOException {
        // Steps run in a fixed order: component metadata, then patch deploys, then patch artifact
        // definitions, then consumption modules in each component's archive directory.
        Collection<Component> comps = getComponents();
        ComponentHelper.getInstance().saveComponentsInShipHomeStructure(dir, true, comps);
        // VALIDATE_PATCH_DEPLOY defaults to true; when set, Boolean.valueOf gives true only for
        // "true" in any case, so a value such as "yes" turns validation off.
        boolean validatePatchDeploy = true;
        if (!StringUtil.isNullOrEmpty(_serviceHolder.getVariableResolverService().get("VALIDATE_PATCH_DEPLOY"))) {
            validatePatchDeploy = Boolean.valueOf(_serviceHolder.getVariableResolverService().get("VALIDATE_PATCH_DEPLOY"));
        }
        savePatchDeploysInShipHomeStructure(dir, validatePatchDeploy, comps);
        PatchArtifactDefinitionProcessor.getInstance().processPatchArtifactDefinitions(dir, comps);
        // With a null or empty component collection, no consumption modules are written, merged or
        // not.
        if ((comps != null) && (!comps.isEmpty())) {
            for (Component component : comps) {
                File compDir = ComponentHelper.getInstance().getComponentArchiveDir(dir, component.getName(), component.getVersion());
                // Creates the component's archive directory when the earlier steps have not
                // already made it.
                if (!compDir.exists()) {
                    compDir.mkdirs();
                }
                RepositoryService rservice = component.getRepositoryService();
                // Components with no repository service get no consumption module in their archive
                // directory.
                if (rservice != null) {
                    rservice.saveConsumptionModule(component.getName(), component.getVersion(), compDir);
                }
            }
            String consumedArtifactFilePath =
                VariableResolverService.getVariableResolverService().get("CONSUMED_ARTIFACT_FILE");
            
            // When CONSUMED_ARTIFACT_FILE is set, the consumption modules of all components are
            // also merged into that single file.
            if (!StringUtil.isNullOrEmpty(consumedArtifactFilePath,true)){
                RepositoryService.saveMergedConsumptionModule(comps, new File(consumedArtifactFilePath));
            }
            
            }

    }

    @Override
    public void updateInstallerInfo(File dir) throws DataHandlerException, IOException {
        return;
    }

    public void savePatchDeploysInShipHomeStructure(File dir, boolean validate, Collection<Component> comps)
        throws GdrException, IOException, DataHandlerException {
        // A missing target directory is created; if creation fails, or the path exists but is not
        // a directory, a GdrException is thrown before any component is touched.
        if (!dir.exists()) {
            if (!dir.mkdirs()) {
                GdrException ex = new GdrException("Directory specified did not exist and could not be created: " + dir);
                _log.throwing(ComponentHelper.class.getName(), "savePatchDeploysInShipHomeStructure", ex);
                throw ex;
            }
        }
        if (!dir.isDirectory()) {
            GdrException ex = new GdrException("Directory specified was not a directory: " + dir);
            _log.throwing(ComponentHelper.class.getName(), "savePatchDeploysInShipHomeStructure", ex);
            throw ex;
        }
        if ((comps != null) && (!comps.isEmpty())) {
            for (Component component : comps) {
                // The lookups below run on the result of copy(), not on the component held in the
                // collection.
                component = component.copy();
                File patchDeploy = getSinglePatchDeploy(component, component.getComponentExtensions());
                File compDir = ComponentHelper.getInstance().getComponentArchiveDir(dir, component.getName(), component.getVersion());
                // Validation runs before the archive directory is created and also when
                // patchDeploy is null.
                if (validate) {
                    validatePatchDeploy(patchDeploy);
                }
                if (!compDir.exists()) {
                    compDir.mkdirs();
                }
                if (patchDeploy != null) {
                    _log.info("Patch deploy found is located in :" + patchDeploy.getAbsolutePath());
                    // The found file is copied into the component's archive directory under the
                    // fixed name patchDeploy.xml.
                    FileCopy.copy(patchDeploy, new File(compDir, "patchDeploy.xml"));
                } else {
                    _log.info("Patch deploy was not found in components.");
                }
            }
        }
    }

    /**
     * Looks for patchDeploy.xml beside the component definition file of the component and of each
     * extension, returning the one found or null when there is none or the component is null.
     */
    private File getSinglePatchDeploy(Component component, Collection<Component> extensions) throws GdrException {
        _log.entering(getClass().getName(), "getSinglePatchDeploy", new Object[]{component, extensions});
        File patchDeploy = null;
        // Without extensions only the component's own definition directory is checked.
        if ((component != null) && ((extensions == null) || (extensions.isEmpty()))) {
            _log.finest("Searching for patch deploy in component " + component.toString() +
                    " with no extensions.");
            patchDeploy = new File(component.getCompDefLocation().getParentFile(), "patchDeploy.xml");
            if (!patchDeploy.exists()) {
                patchDeploy = null;
            }
        }
        // With extensions the component's directory is checked first, then each extension's in
        // iteration order, and a second match anywhere throws.
        if ((component != null) && (extensions != null) && (!extensions.isEmpty())) {
            _log.finest("Searching for patch deploy in component " + component.toString() +
                    " with extensions.");
            patchDeploy = new File(component.getCompDefLocation().getParentFile(), "patchDeploy.xml");
            Collection<File> patchDeploys = new ArrayList<File>();
            if (patchDeploy.exists()) {
                patchDeploys.add(patchDeploy);
            }
            for (Component extComp : extensions) {
                patchDeploy = new File(extComp.getCompDefLocation().getParentFile(), "patchDeploy.xml");
                if (patchDeploy.exists()) {
                    // A match throws only if one was already collected: if the component and one
                    // extension both have the file, the extension's match throws; if only one
                    // extension has it, that file is returned.
                    if (!patchDeploys.isEmpty()) {
                        _log.severe("Multiple patch deploys were found and only 1 is allowed.");
                        throw new GdrException("Only 1 patch deploy is allowed per component and extensions. " + "Component " +
                                component.toString() + " has more than 1.");
                    }
                    patchDeploys.add(patchDeploy);
                }
            }
            // patchDeploy was overwritten inside the loop, so the result is taken from the
            // collected list, or null when it is empty.
            if (!patchDeploys.isEmpty()) {
                patchDeploy = patchDeploys.iterator().next();
            } else {
                patchDeploy = null;
            }
        }
        _log.exiting(getClass().getName(), "getSinglePatchDeploy", patchDeploy);
        return patchDeploy;
    }

    private void validatePatchDeploy(File patchDeploy) throws GdrException {
        _log.entering(getClass().getName(), "validatePatchDeploy", patchDeploy);

        _log.exiting(getClass().getName(), "validatePatchDeploy", patchDeploy);
    }

}
