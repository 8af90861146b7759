package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dao.rgy.ComponentInfo;
import com.oracle.cie.gdr.dao.rgy.DistributionInfo;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.helpers.DaoHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.nextgen.common.inventory.InventoryUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * An installed home. Its inventory directory holds the registry (the platform of the home, the
 * distributions installed and the components and targets each installed) and the meta-data of
 * what was installed, in ship home structure: distributions, feature sets and component
 * definitions.
 */
public class Home
{
    public static final String REGISTRY_FILE = "registry.xml";

    private final File _home;
    private final File _inventoryDirectory;
    private MetaDataHome _metaDataHome;
    private Registry _registry;
    private Collection<DistributionTarget> _installedDistributions;

    /**
     * @throws GdrException if the directory has no inventory.
     */
    public Home(File home) throws IOException, DataHandlerException, GdrException
    {
        _home = home.getAbsoluteFile();
        _inventoryDirectory = new File(_home, InventoryUtils.INVENTORY_DIR);
        refresh();
    }

    public static Home getHome(File home) throws IOException, DataHandlerException, GdrException
    {
        return new Home(home);
    }

    /**
     * Reads the registry and meta-data of the home again, with the installed distributions.
     *
     * @throws GdrException if the meta-data of an installed distribution could not be loaded.
     */
    public void refresh() throws IOException, DataHandlerException, GdrException
    {
        if (!_inventoryDirectory.isDirectory())
        {
            throw new GdrException("The directory " + _home + " is not a home: it has no " + _inventoryDirectory.getName() + " directory.");
        }
        _metaDataHome = new MetaDataHome(_inventoryDirectory, _inventoryDirectory, _home, true);
        File registryFile = getRegistryFile();
        _registry = registryFile.isFile() ? RegistryHelper.getInstance().getRootWrapper(registryFile)
            : RegistryHelper.getInstance().getRootWrapper();
        Collection<DistributionTarget> targets = new ArrayList<DistributionTarget>();
        for (DistributionInfo info : _registry.getDistributions())
        {
            DistributionTarget target = new DistributionLoader(_metaDataHome, info.getName(), info.getVersion()).getDistributionTarget();
            for (FeatureSet featureSet : target.getFeatureSets())
            {
                setInstallationStates(featureSet, _registry);
            }
            targets.add(target);
        }
        _installedDistributions = targets;
    }

    public File getHome()
    {
        return _home;
    }

    public File getInventoryDirectory()
    {
        return _inventoryDirectory;
    }

    public File getRegistryFile()
    {
        return new File(_inventoryDirectory, REGISTRY_FILE);
    }

    /**
     * @return the meta-data of what is installed, in the inventory directory.
     */
    public MetaDataHome getMetaDataHome()
    {
        return _metaDataHome;
    }

    public ClassLoader getClassLoader()
    {
        return _metaDataHome.getClassLoader();
    }

    public Registry getRegistry()
    {
        return _registry;
    }

    public RegistryHelper getRegistryHelper()
    {
        return RegistryHelper.getInstance();
    }

    /**
     * @return the distributions recorded in the registry, with the statuses of their feature sets
     * and components set from it.
     */
    public Collection<DistributionTarget> getInstalledDistributions()
    {
        return _installedDistributions;
    }

    /**
     * Sets whether the feature set and its components are installed: a component when the registry
     * holds it, a feature set when all its components that are not optional are.
     *
     * @param registry the registry of the home, null when it has none.
     */
    public static void setInstallationStates(FeatureSet featureSet, Registry registry)
    {
        boolean installed = !featureSet.isDummy();
        for (ComponentReference ref : featureSet.getComponentReferences())
        {
            boolean componentInstalled = registry != null && RegistryHelper.getInstance().getComponentInfoFromDist(
                registry.getDistributions(), ref.getName(), ref.getVersion()) != null;
            ref.setStatus(componentInstalled ? Status.installed : Status.notinstalled);
            installed &= componentInstalled || ref.isOptional();
        }
        featureSet.setStatus(installed ? Status.installed : Status.notinstalled);
    }

    /**
     * @return the installed distribution of that name and version, null if none.
     */
    public DistributionTarget getInstalledDistribution(String name, String version)
    {
        for (DistributionTarget target : getInstalledDistributions())
        {
            if (target.getDistributionName().equals(name) && target.getDistributionVersion().equals(version))
            {
                return target;
            }
        }
        return null;
    }

    /**
     * @return the installed distributions that installed the component.
     */
    public Collection<DistributionTarget> getInstalledDistributions(ComponentReference ref)
    {
        Collection<DistributionTarget> targets = new ArrayList<DistributionTarget>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            if (target.getInstalledComponents().contains(ref))
            {
                targets.add(target);
            }
        }
        return targets;
    }

    /**
     * @return the installed feature sets of all installed distributions.
     */
    public Set<FeatureSet> getInstalledFeatures()
    {
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
        for (DistributionTarget target : getInstalledDistributions())
        {
            featureSets.addAll(target.getInstalledFeatureSets());
        }
        return featureSets;
    }

    /**
     * @return the components the registry holds.
     */
    public Collection<ComponentReference> getInstalledComponents()
    {
        Set<ComponentReference> refs = new LinkedHashSet<ComponentReference>();
        for (DistributionInfo distribution : _registry.getDistributions())
        {
            for (ComponentInfo component : distribution.getComponents())
            {
                ComponentReference ref = new ComponentReference(component.getName(), component.getVersion());
                ref.setStatus(Status.installed);
                refs.add(ref);
            }
        }
        return refs;
    }

    @Override
    public String toString()
    {
        return _home.toString();
    }

    /**
     * Reads and writes the registry of a home.
     */
    public static class RegistryHelper extends DaoHelper<Registry>
    {
        public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/rgy";
        public static final String REGISTRY = "registry";

        private static final RegistryHelper _instance = new RegistryHelper();

        private RegistryHelper()
        {
            super(Registry.class);
        }

        public static RegistryHelper getInstance()
        {
            return _instance;
        }

        public String getNamespace()
        {
            return NAMESPACE;
        }

        public String getRootElement()
        {
            return REGISTRY;
        }

        public String getPath()
        {
            return InventoryUtils.INVENTORY_DIR;
        }

        /**
         * @return the first of the components of the distributions with that name and version, null
         * if none.
         */
        public ComponentInfo getComponentInfoFromDist(List<DistributionInfo> distributions, String name, String version)
        {
            for (DistributionInfo distribution : distributions)
            {
                for (ComponentInfo component : distribution.getComponents())
                {
                    if (name.equals(component.getName()) && version.equals(component.getVersion()))
                    {
                        return component;
                    }
                }
            }
            return null;
        }
    }
}
