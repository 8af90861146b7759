package com.oracle.cie.gdr;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.dbd.DirectoryMap;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.dao.dbd.FeatureSetGroup;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.helpers.DistributionHelper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * The distribution target for a distribution. Provides a view of the distribution
 * consisting of feature sets, installed components, feature set groups etc.
 */
public class DistributionTarget
{
    private static final Logger _log = Logger.getLogger(DistributionTarget.class.getName());

    /** The distribution definition used to "load" this target. */
    private Distribution _distribution;

    /** The applicable list of feature sets per the distribution rules. */
    private Set<FeatureSet> _featureSets;

    /** The dynamically added features. **/
    private Set<FeatureSet> _dynamicFeatureSets;

    /** For every feature set reference marked as external, a dummy feature set for easy access. */
    private Map<FeatureSetReference, FeatureSet> _externalFeatureRefs =
            new HashMap<FeatureSetReference, FeatureSet>();

    /**
     * Constructor, takes a distribution and features.
     *
     * @param distribution the distribution for which to create a dynamic target
     * @param featureSets the initial set of feature sets
     */
    public DistributionTarget(Distribution distribution, Set<FeatureSet> featureSets)
    {
        if (distribution == null) {
            NullPointerException ex = new NullPointerException("The distribution provided was null.");
            _log.throwing(DistributionTarget.class.getName(), "DistributionTarget", ex);
            throw ex;
        }

        _distribution = distribution;

        if (featureSets != null) {
            // The caller's set is copied, so later changes to it do not affect this target. Its
            // iteration order is preserved.
            _featureSets = new LinkedHashSet<FeatureSet>(featureSets);
        } else {
            // Initialise to an empty set
            _featureSets = new LinkedHashSet<FeatureSet>();
        }

        // Build list of expected external dependencies from references
        Set<FeatureSetReference> refs = DistributionHelper.getInstance().getExternalFeatureSetReferences(_distribution);
        for (FeatureSetReference ref : refs) {
            FeatureSet fs = new FeatureSet(ref.getName(), ref.getVersion());
            fs.setDummy(true);

            _externalFeatureRefs.put(ref, fs);
        }
    }

    /**
     * Get the distribution definition.
     *
     * @return the distribution definition
     */
    public Distribution getDistribution()
    {
        return _distribution;
    }

    /**
     * Get the name of the distribution.
     */
    public String getDistributionName()
    {
        return _distribution.getName();
    }

    /**
     * Get the version of this distribution.
     */
    public String getDistributionVersion()
    {
        return _distribution.getVersion();
    }

    /**
     * Get all the feature sets that processed, per the distribution rules.
     */
    public Set<FeatureSet> getFeatureSets()
    {
        // A new set is returned on each call. Dynamic feature sets are appended after the initial
        // ones, and any that are equal to an initial one collapse into it.
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>(_featureSets);
        Set<FeatureSet> dynamicFeatureSets = getDynamicFeatureSets();
        if (dynamicFeatureSets != null) {
            featureSets.addAll(dynamicFeatureSets);
        }
        return featureSets;
    }

    /**
     * Get all the dynamic feature sets.
     */
    public Set<FeatureSet> getDynamicFeatureSets()
    {
        return _dynamicFeatureSets;
    }

    /**
     * Set the dynamic feature sets.
     */
    public void setDynamicFeatureSets(Set<FeatureSet> dynamicFeatureSets)
    {
        // The set is stored by reference, not copied. It may be null, and callers of
        // getDynamicFeatureSets must allow for that.
        _dynamicFeatureSets = dynamicFeatureSets;
    }

    /**
     * Get a feature by its name and version if it exists in this distribution
     *
     * @param name feature name
     * @param version feature version
     * @return the feature, otherwise null if not found
     */
    public FeatureSet getFeatureSet(String name, String version)
    {
        // Both name and version must be non-empty. Initial feature sets are searched before
        // dynamic ones, and the first exact match wins.
        if (!StringUtil.isNullOrEmpty(name) && !StringUtil.isNullOrEmpty(version)) {
            for (FeatureSet feature : getFeatureSets()) {
                if (name.equals(feature.getName())) {
                    if (version.equals(feature.getVersion())) {
                        return feature;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Get all the components that are applicable to this distribution.
     *
     * @return the set of components
     */
    public Set<ComponentReference> getComponents()
    {
        Set<ComponentReference> installed = new HashSet<ComponentReference>();
        Set<FeatureSet> features = getFeatureSets();

        if (features != null && !features.isEmpty()) {
            for (FeatureSet feature : features) {
                installed.addAll(feature.getComponentReferences());
            }
        }

        return installed;
    }

    /**
     * Get all the installed feature sets that processed, per the distribution rules.
     */
    public Set<FeatureSet> getInstalledFeatureSets()
    {
        // A HashSet is used here, so the order of getFeatureSets is not kept in the result.
        Set<FeatureSet> installed = new HashSet<FeatureSet>(getFeatureSets());

        for (Iterator<FeatureSet> it = installed.iterator(); it.hasNext(); ) {
            FeatureSet featureSet = it.next();

            if (!featureSet.getStatus().isInstalled()) {
                it.remove();
            }
        }

        return installed;
    }

    /**
     * Get all installed components.
     */
    public Set<ComponentReference> getInstalledComponents()
    {
        Set<ComponentReference> installed = new HashSet<ComponentReference>();
        Set<FeatureSet> features = getInstalledFeatureSets();

        if (features != null && !features.isEmpty()) {
            for (FeatureSet feature : features) {
                installed.addAll(getInstalledComponentsInternal(feature));
            }
        }

        return installed;
    }

    /**
     * Get the installed components for a given feature set.
     *
     * @return the installed components for the given feature set
     */
    public Set<ComponentReference> getInstalledComponents(FeatureSet feature)
    {
        Set<ComponentReference> installed = new HashSet<ComponentReference>();

        if (feature != null) {
            // The feature is looked up again by name and version, so the component status comes
            // from this target's own instance. A feature not in the target yields an empty set.
            FeatureSet currentFeature = getFeatureSet(feature.getName(), feature.getVersion());
            installed.addAll(getInstalledComponentsInternal(currentFeature));
        }

        return installed;
    }

    private Set<ComponentReference> getInstalledComponentsInternal(FeatureSet feature)
    {
        Set<ComponentReference> installed = new HashSet<ComponentReference>();

        if (feature != null) {
            List<ComponentReference> components = feature.getComponentReferences();

            for (ComponentReference component : components) {
                if (component.getStatus().isInstalled()) {
                    installed.add(component);
                }
            }
        }

        return installed;
    }

    /**
     *  Get the list of feature set groups per the distribution definition.
     *
     * @return the list of feature set groups per the distribution definition
     */
    public List<FeatureSetGroup> getFeatureSetGroups()
    {
        return _distribution.getFeatureSetGroups();
    }

    /**
     * Get the set of feature set references that point to external features.
     *
     * @return the set of feature set references that are marked as external
     */
    public Set<FeatureSetReference> getExternalFeatureRefs()
    {
        // Returns copies, so callers cannot change the external reference map.
        return new HashSet<FeatureSetReference>(_externalFeatureRefs.keySet());
    }

    /**
     * Get a set of dummy feature sets, marked as external.
     *
     * @return the set of dummy feature sets that are marked as external
     */
    public Set<FeatureSet> getDummyExternalFeatureSets()
    {
        return new HashSet<FeatureSet>(_externalFeatureRefs.values());
    }

    /**
     * Get the directory map set on the distribution definition.
     *
     * @return the directory map set on the definition
     */
    public DirectoryMap getDirectoryMap()
    {
        return _distribution.getDirectoryMap();
    }

    /**
     * Set an override directory map on the distribution target.
     *
     * @param directoryMap the directory map to use
     */
    public void setOverrideDirectoryMap(DirectoryMap directoryMap)
    {
        _distribution.setOverrideDirectoryMap(directoryMap);
    }

    /**
     * Upgrade the feature set with a replacement.
     *
     * @param feature the feature that will be replaced
     * @param upgrade the feature that will replace the feature
     */
    public void upgradeFeature(FeatureSet feature, FeatureSet upgrade)
    {
        // The superseded and upgrade links are set in both directions before the swap in
        // _featureSets.
        feature.setSuperseded(upgrade);
        upgrade.setUpgrades(feature);
        replaceFeature(feature, upgrade);
    }

    /**
     * Replace the current feature, replacing it with an alternative version.
     *
     * @param current the feature who needs replaced
     * @param replacement the feature to use as replacement
     */
    public void replaceFeature(FeatureSet current, FeatureSet replacement)
    {
        // Rebuilding the set keeps the replacement at the position of the replaced feature. If
        // current is absent, the contents are unchanged. If the replacement already equals another
        // entry, the two collapse. Dynamic feature sets are not touched.
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();

        for (FeatureSet featureSet : _featureSets) {
            if (featureSet.equals(current)) {
                featureSets.add(replacement);
            } else {
                featureSets.add(featureSet);
            }
        }

        _featureSets = featureSets;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;

        // Accepts o only when it is a DistributionTarget and this target is an instance of o's
        // class. Only the distribution name and version are then compared.
        if (!(o instanceof DistributionTarget) || !o.getClass().isAssignableFrom(this.getClass())) return false;

        // For distribution target we only check name version
        DistributionTarget distTarget = (DistributionTarget) o;

        String name = getDistributionName();
        String version = getDistributionVersion();
        String otherName = distTarget.getDistributionName();
        String otherVersion = distTarget.getDistributionVersion();

        return (name != null ? name.equals(otherName) : otherName == null) && (version != null ? version.equals(otherVersion) : otherVersion == null);
    }

    @Override
    public String toString()
    {
        return getDistribution().toString();
    }

    @Override
    public int hashCode()
    {
        String name = getDistributionName();
        String version = getDistributionVersion();
        return 31 * (name != null ? name.hashCode() : 0) + (version != null ? version.hashCode() : 0);
    }
}
