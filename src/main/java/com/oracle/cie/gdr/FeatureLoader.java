/*
 * Collects the feature sets of a meta-data home, either every feature set file found there or
 * those named by references plus any built in memory. It then optionally adds the feature sets
 * they depend on and finally orders them by dependency. Each public constructor stores the home,
 * runs validate and then init; the protected no-argument constructor does neither, leaving the
 * home null and the feature sets empty. init replaces _featureSets with the sorted result, while
 * external references accumulate in their own set; getComponentReferences and saveFeatures work on
 * the sorted feature sets.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.FileCopy;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Loads the feature sets referenced (a distribution's) from a meta-data home. References marked
 * external are not loaded but kept apart.
 */
public class FeatureLoader
{
    /**
     * Used only to record the exception thrown by validate.
     */
    private static final Logger _log = Logger.getLogger(FeatureLoader.class.getName());

    protected MetaDataHome _metaDataHome;

    /**
     * Whether the feature sets that the loaded ones depend on are loaded from the meta-data home
     * too.
     */
    protected boolean _loadFeatureDependencies = false;

    /**
     * Empty until init runs, then replaced by the sorted set; getFeatureSets hands out this
     * instance.
     */
    private Set<FeatureSet> _featureSets = new LinkedHashSet<FeatureSet>();

    /**
     * Final and only ever added to, so each call of init adds its external references to those
     * already held.
     */
    private final Set<FeatureSetReference> _externalFeatures = new LinkedHashSet<FeatureSetReference>();

    /**
     * Leaves _metaDataHome null, so getHelper passes a null class loader until a home is set.
     */
    protected FeatureLoader()
    {
    }

    /**
     * Loads every feature set found in the meta-data home.
     */
    public FeatureLoader(MetaDataHome metaDataHome) throws GdrException, IOException, DataHandlerException
    {
        _metaDataHome = metaDataHome;
        validate();
        Set<FeatureSet> featureSets = new LinkedHashSet<FeatureSet>();
        // Every file found is read; because no references are given, init records no external
        // features and no reference attributes are applied to these feature sets.
        FeatureSetHelper helper = getHelper();
        for (File file : helper.getFeatureSetFiles(metaDataHome.getGdrMetaDataHome()))
        {
            featureSets.add(helper.getFeatureSet(file));
        }
        init(null, featureSets);
    }

    public FeatureLoader(File gdrMetaDataHome, Set<FeatureSetReference> featureRefs)
        throws GdrException, IOException, DataHandlerException
    {
        this(new MetaDataHome(gdrMetaDataHome), featureRefs);
    }

    public FeatureLoader(MetaDataHome metaDataHome, Set<FeatureSetReference> featureRefs)
        throws GdrException, IOException, DataHandlerException
    {
        this(metaDataHome, featureRefs, null);
    }

    /**
     * @param featureSets feature sets added to those loaded, e.g. ones made in memory; may be null.
     */
    public FeatureLoader(MetaDataHome metaDataHome, Set<FeatureSetReference> featureRefs, Set<FeatureSet> featureSets)
        throws GdrException, IOException, DataHandlerException
    {
        // The home is checked before init, so a null home fails before any file is read.
        _metaDataHome = metaDataHome;
        validate();
        init(featureRefs, featureSets);
    }

    protected void validate() throws GdrException
    {
        if (_metaDataHome == null)
        {
            GdrException ex = new GdrException("The meta-data home provided was null.");
            _log.throwing(FeatureLoader.class.getName(), "validate", ex);
            throw ex;
        }
    }

    protected void init(Set<FeatureSetReference> featureRefs, Set<FeatureSet> featureSets)
        throws GdrException, IOException, DataHandlerException
    {
        Set<FeatureSet> loaded = new LinkedHashSet<FeatureSet>();
        if (featureRefs != null)
        {
            for (FeatureSetReference featureRef : featureRefs)
            {
                if (featureRef.isExternal())
                {
                    _externalFeatures.add(featureRef);
                }
                else
                {
                    // Loaded into a LinkedHashSet, so a feature set equal to one already loaded is
                    // dropped.
                    loaded.add(loadFeatureSet(_metaDataHome, featureRef));
                }
            }
        }
        if (featureSets != null)
        {
            // In-memory feature sets join after the referenced ones and go through dependency
            // loading and sorting like them.
            loaded.addAll(featureSets);
        }
        // Off by default; only subclasses or package code can switch it on before init runs.
        if (_loadFeatureDependencies)
        {
            loadFeatureDependencies(loaded);
        }
        _featureSets = sortFeatureSets(loaded);
    }

    /**
     * Adds to the feature sets those they depend on, found in the meta-data home; a dependency
     * found nowhere is left for the selection to report.
     */
    private void loadFeatureDependencies(Set<FeatureSet> featureSets) throws GdrException, IOException, DataHandlerException
    {
        FeatureSetHelper helper = getHelper();
        // All feature set files of the home are read lazily, at most once, and only when a
        // dependency is missing from the set being built.
        List<FeatureSet> available = null;
        // Work list: each feature set added is queued so its own dependencies are resolved too.
        // Example: given only A, where A needs B and B needs C, processing A adds B, B adds C and
        // C adds nothing, leaving A, B and C. add returning false keeps a set already present from
        // being queued again, so the loop ends.
        List<FeatureSet> pending = new ArrayList<FeatureSet>(featureSets);
        while (!pending.isEmpty())
        {
            FeatureSet featureSet = pending.remove(0);
            for (DependencyRef ref : helper.getFeatureDependencies(featureSet))
            {
                // Checked against the growing set, so a dependency added earlier in this loop is
                // not looked up again.
                if (helper.getFeatureDependency(ref, featureSets) == null)
                {
                    if (available == null)
                    {
                        available = new ArrayList<FeatureSet>();
                        for (File file : helper.getFeatureSetFiles(_metaDataHome.getGdrMetaDataHome()))
                        {
                            available.add(helper.getFeatureSet(file));
                        }
                    }
                    FeatureSet dependency = helper.getFeatureDependency(ref, available);
                    if (dependency != null && featureSets.add(dependency))
                    {
                        pending.add(dependency);
                    }
                }
            }
        }
    }

    protected FeatureSet loadFeatureSet(MetaDataHome metaDataHome, FeatureSetReference featureRef)
        throws IOException, DataHandlerException, GdrException
    {
        FeatureSet featureSet = getHelper().getFeatureSet(metaDataHome.getGdrMetaDataHome(), featureRef.getName(), featureRef.getVersion());
        // The reference's attributes are applied to the feature set read from the home.
        featureSet.setFeatureRefAttributes(featureRef);
        return featureSet;
    }

    /**
     * @return the feature sets, each after those it depends on.
     */
    protected Set<FeatureSet> sortFeatureSets(Set<FeatureSet> featureSets) throws GdrException
    {
        try
        {
            // The order is taken from the feature selection target built over these sets; its
            // DependencyException is rethrown wrapped in a GdrException.
            return new LinkedHashSet<FeatureSet>(
                FeatureSelectionTargetFactory.getFeatureSelectionTarget(featureSets, null).getOrderedItems());
        }
        catch (DependencyException e)
        {
            throw new GdrException(e);
        }
    }

    private FeatureSetHelper getHelper()
    {
        // Uses the home's class loader, or null while no home is set.
        return FeatureSetHelper.getInstance(_metaDataHome != null ? _metaDataHome.getClassLoader() : null);
    }

    public Set<FeatureSet> getFeatureSets()
    {
        return _featureSets;
    }

    /**
     * @return the references marked external, which were not loaded.
     */
    public Set<FeatureSetReference> getExternalFeatures()
    {
        return _externalFeatures;
    }

    /**
     * @return the component references of all feature sets.
     */
    public Set<ComponentReference> getComponentReferences()
    {
        Set<ComponentReference> refs = new LinkedHashSet<ComponentReference>();
        for (FeatureSet featureSet : _featureSets)
        {
            // References are deduplicated across feature sets and kept in the order of the sorted
            // feature sets.
            refs.addAll(featureSet.getComponentReferences());
        }
        return refs;
    }

    /**
     * Saves the feature sets, with their resource jars, into the feature sets directory given.
     */
    public void saveFeatures(File dir) throws GdrException, DataHandlerException, IOException
    {
        // An existing directory is used as is; otherwise it is created, and a failure to create it
        // stops the save before any file is written.
        if (!dir.isDirectory() && !dir.mkdirs())
        {
            throw new GdrException("Unable to create the directory " + dir);
        }
        FeatureSetHelper helper = getHelper();
        for (FeatureSet featureSet : _featureSets)
        {
            helper.save(featureSet, new File(dir, helper.getFeatureSetFileName(featureSet)));
            ResourceBundleInfo info = featureSet.getResourceBundleInfo();
            // A resource jar is copied only when its location is an existing regular file; its
            // path under the directory comes from the helper by feature set name and version.
            if (info != null && info.getResourceLocation() != null && info.getResourceLocation().isFile())
            {
                File dest = new File(dir, helper.getResourceLocation(featureSet.getName(), featureSet.getVersion()));
                dest.getParentFile().mkdirs();
                FileCopy.copy(info.getResourceLocation(), dest, true);
            }
        }
    }
}
