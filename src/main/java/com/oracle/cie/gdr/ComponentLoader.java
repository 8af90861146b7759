/*
 * Builds, per feature set, the collection of component definitions it references, each carrying
 * the component targets computed for the given mode. All public constructors delegate to the
 * private one, which does the whole load eagerly; the getters only read the result. Loaded
 * components are cached by reference across feature sets, so a reference seen again reuses the
 * same instance and its targets. Targets come from FeatureSetHelper through the directory map, or
 * are built directly as packaging targets when no map is given.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dei.DeInstallInfo;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.lbm.LabelMap;
import com.oracle.cie.gdr.dao.nfo.InstallerComponentInfo;
import com.oracle.cie.gdr.dao.nfo.InstallerDistributionInfo;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.helpers.InstallerInfoHelper;
import com.oracle.cie.gdr.packaging.PackagerComponentTarget;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads the component definitions of the component references of feature sets for a mode, and
 * resolves their file maps to component targets through a directory map (without one, in a
 * packaging mode, every file map becomes a packaging target). A component referenced by several
 * feature sets is loaded once. An optional component that cannot be found is left out.
 */
public class ComponentLoader
{
    private static final Logger _log = Logger.getLogger(ComponentLoader.class.getName());

    /**
     * Filled once by the constructor, with one entry per feature set in the order the given set
     * iterates; each value is a LinkedHashSet, so a reference listed twice in one feature set adds
     * its cached component only once.
     */
    private final Map<FeatureSet, Collection<Component>> _componentsMap = new LinkedHashMap<FeatureSet, Collection<Component>>();

    public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder, Mode mode, Set<FeatureSet> featureSets,
                           DirectoryMap directoryMap, LabelMap labelMap)
        throws GdrException, IOException, DataHandlerException
    {
        // Passes null for both the installer distribution info and the deinstall info.
        this(metaDataHome, serviceHolder, mode, featureSets, directoryMap, null, labelMap, null);
    }

    public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder, Mode mode, Set<FeatureSet> featureSets,
                           DirectoryMap directoryMap, DeInstallInfo deInstallInfo)
        throws GdrException, IOException, DataHandlerException
    {
        // Deinstall variant: no installer distribution info and no label map are passed, only the
        // deinstall info handed on to the target computation.
        this(metaDataHome, serviceHolder, mode, featureSets, directoryMap, null, null, deInstallInfo);
    }

    /**
     * @param installerDistributionInfo the packaging states (disks) of the components, may be null.
     * @param labelMap the label map locating base and extension definitions, may be null.
     */
    public ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder, Mode mode, Set<FeatureSet> featureSets,
                           DirectoryMap directoryMap, InstallerDistributionInfo installerDistributionInfo, LabelMap labelMap)
        throws GdrException, IOException, DataHandlerException
    {
        this(metaDataHome, serviceHolder, mode, featureSets, directoryMap, installerDistributionInfo, labelMap, null);
    }

    private ComponentLoader(MetaDataHome metaDataHome, ServiceHolder serviceHolder, Mode mode, Set<FeatureSet> featureSets,
                            DirectoryMap directoryMap, InstallerDistributionInfo installerDistributionInfo, LabelMap labelMap,
                            DeInstallInfo deInstallInfo)
        throws GdrException, IOException, DataHandlerException
    {
        // Without a directory map, setComponentTargets turns every file map into a packaging
        // target, which fits only a packaging mode; any other mode fails here before anything is
        // loaded.
        if (directoryMap == null && !mode.isPackagingMode())
        {
            throw new GdrException("A directory map is required to load components for " + mode);
        }
        ComponentHelper helper = ComponentHelper.getInstance(metaDataHome.getClassLoader());
        // Cache shared by all feature sets of this load; an entry is added only after the
        // component's reference and targets are set, so a hit returns a fully prepared component.
        Map<ComponentReference, Component> loaded = new LinkedHashMap<ComponentReference, Component>();
        for (FeatureSet featureSet : featureSets)
        {
            Collection<Component> components = new LinkedHashSet<Component>();
            // External and dummy feature sets load nothing but still get an entry with an empty
            // collection.
            if (!featureSet.isExternal() && !featureSet.isDummy())
            {
                for (ComponentReference ref : featureSet.getComponentReferences())
                {
                    Component component = loaded.get(ref);
                    if (component == null)
                    {
                        // Installer component info is looked up only when distribution info was
                        // given; otherwise null is passed to the helper.
                        InstallerComponentInfo cinfo = installerDistributionInfo != null
                            ? InstallerInfoHelper.getInstance().getInstallerComponentInfo(installerDistributionInfo, featureSet, ref) : null;
                        try
                        {
                            component = helper.getComponent(metaDataHome, labelMap, ref, cinfo, mode);
                        }
                        catch (FileNotFoundException e)
                        {
                            // A missing required component aborts the whole load with the original
                            // exception, while a missing optional one is logged and skipped. It is
                            // not cached, so a later feature set listing the same reference tries
                            // to load it again.
                            if (!ref.isOptional())
                            {
                                throw e;
                            }
                            _log.log(Level.FINE, "Optional component not found: " + ref, e);
                            continue;
                        }
                        component.setComponentReference(ref);
                        setComponentTargets(component, mode, directoryMap, serviceHolder, deInstallInfo);
                        loaded.put(ref, component);
                    }
                    components.add(component);
                }
            }
            _componentsMap.put(featureSet, components);
        }
    }

    /**
     * Sets the targets of the component and its extensions on the component.
     */
    private void setComponentTargets(Component component, Mode mode, DirectoryMap directoryMap,
                                     ServiceHolder serviceHolder, DeInstallInfo deInstallInfo) throws GdrException
    {
        // Targets of the base definition come first, then those of each extension in the order
        // returned, all gathered into one list set on the base component.
        List<ComponentTarget> targets = new ArrayList<ComponentTarget>();
        List<Component> definitions = new ArrayList<Component>();
        definitions.add(component);
        if (component.hasComponentExtensions())
        {
            definitions.addAll(component.getComponentExtensions());
        }
        for (Component definition : definitions)
        {
            // Reached only in a packaging mode because of the constructor check. Example: a base
            // with two file maps and one extension with one file map yield three packaging
            // targets.
            if (directoryMap == null)
            {
                for (FileMap fileMap : definition.getFileMaps())
                {
                    targets.add(new PackagerComponentTarget(definition, fileMap, serviceHolder, mode));
                }
            }
            else
            {
                targets.addAll(FeatureSetHelper.getInstance().getComponentTargets(mode, definition, directoryMap, serviceHolder, deInstallInfo));
            }
        }
        component.setComponentTargets(targets);
    }

    /**
     * @return the components of each feature set, in the order of the feature sets.
     */
    public Map<FeatureSet, Collection<Component>> getComponentsMap()
    {
        // Returns the internal map itself, not a copy, so changes made through it also change what
        // getComponents returns.
        return _componentsMap;
    }

    /**
     * @return the components of all feature sets, each once.
     */
    public Set<Component> getComponents()
    {
        // A component shared by several feature sets appears once, at the position of its first
        // feature set.
        Set<Component> components = new LinkedHashSet<Component>();
        for (Collection<Component> featureComponents : _componentsMap.values())
        {
            components.addAll(featureComponents);
        }
        return components;
    }
}
