/*
 * Loads a distribution through the loader factory by the reference's name and version, keeps its
 * install types, and builds one feature selection target over all of its feature sets. Every
 * selection goes through that target: choosing an install type turns its full feature list into
 * name and version references and selects them, and the selected feature sets are read back in the
 * target's order. The chosen install type is remembered only once its selection succeeds, and the
 * default install type is applied only while nothing has been chosen yet.
 */
package com.oracle.cie.gdr.session;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.DistributionLoader;
import com.oracle.cie.gdr.DistributionLoaderFactory;
import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.dbd.InstallType;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A distribution loaded from a meta-data home, with its install types and the selection of its
 * feature sets, for a home.
 */
public class DistributionSessionImpl implements DistributionSession
{
    private final DistributionLoader _distributionLoader;
    private final FeatureSelectionTarget _featureSelectionTarget;
    private final Set<InstallType> _installTypes;
    /**
     * Stays null until setInstallType succeeds; initDefaultInstallType reads it to tell whether a
     * choice was made.
     */
    private InstallType _installType;
    private Home _home;

    public DistributionSessionImpl(Home home, MetaDataHome metaDataHome, Reference distributionReference, Mode mode)
        throws GdrException, IOException, DataHandlerException
    {
        _home = home;
        _distributionLoader = DistributionLoaderFactory.getDistributionLoader(metaDataHome, distributionReference.getName(),
                                                                              distributionReference.getVersion());
        _installTypes = _distributionLoader.getInstallTypes();
        try
        {
            _featureSelectionTarget = FeatureSelectionTargetFactory.getFeatureSelectionTarget(_distributionLoader.getFeatureSets(), null);
        }
        catch (DependencyException e)
        {
            // Wrapping the dependency failure keeps DependencyException out of the constructor's
            // throws clause.
            throw new GdrException(e);
        }
    }

    public void setHome(Home home) throws GdrException
    {
        _home = home;
    }

    public DistributionLoader getDistributionLoader()
    {
        return _distributionLoader;
    }

    public FeatureSelectionTarget getFeatureSelectionTarget()
    {
        return _featureSelectionTarget;
    }

    public Set<FeatureSet> getSelectedFeatures()
    {
        // The LinkedHashSet keeps the target's dependency order, and changing the returned set
        // does not change the selection.
        return new LinkedHashSet<FeatureSet>(_featureSelectionTarget.getOrderedSelection());
    }

    public void setSelectedFeatures(Set<Reference> featureRefs) throws GdrException, DependencyException
    {
        // A DependencyException from the target reaches the caller unchanged.
        _featureSelectionTarget.setSelection(featureRefs);
    }

    public Set<InstallType> getInstallTypes()
    {
        return _installTypes;
    }

    public InstallType getDefaultInstallType()
    {
        for (InstallType installType : _installTypes)
        {
            if (installType.isDefault())
            {
                return installType;
            }
        }
        // With no install type marked default, the first one in the set's iteration order is used;
        // an empty set makes next() throw NoSuchElementException.
        return _installTypes.iterator().next();
    }

    /**
     * Selects the feature sets of the install type.
     */
    public void setInstallType(InstallType installType) throws GdrException, DependencyException
    {
        // A LinkedHashSet keeps the references in the order the install type lists its full
        // features.
        Set<Reference> refs = new LinkedHashSet<Reference>();
        for (FeatureSetReference ref : installType.getFullFeatures())
        {
            refs.add(new QuickReference(ref.getName(), ref.getVersion()));
        }
        setSelectedFeatures(refs);
        // Assigned after the selection, so a selection that throws leaves the previous install
        // type in place.
        _installType = installType;
    }

    /**
     * Selects the default install type when neither an install type nor feature sets were
     * selected.
     */
    public void initDefaultInstallType() throws GdrException, DependencyException
    {
        // Setting feature sets directly, with no install type, also skips the default, because the
        // selection is then not empty.
        if (_installType == null && _featureSelectionTarget.getOrderedSelection().isEmpty())
        {
            setInstallType(getDefaultInstallType());
        }
    }

    /**
     * @throws GdrException if an install type names a feature set the distribution does not have.
     */
    public void validateInstallTypes() throws GdrException
    {
        Set<FeatureSet> featureSets = _distributionLoader.getFeatureSets();
        for (InstallType installType : _installTypes)
        {
            for (FeatureSetReference ref : installType.getFullFeatures())
            {
                boolean found = false;
                for (FeatureSet featureSet : featureSets)
                {
                    // Both the name and the version must match, so a feature set of the same name
                    // at another version does not count.
                    found |= featureSet.getName().equals(ref.getName()) && featureSet.getVersion().equals(ref.getVersion());
                }
                if (!found)
                {
                    // Validation stops at the first unknown reference, so later install types are
                    // not checked.
                    throw new GdrException("The install type " + installType.getName() + " of the distribution "
                        + _distributionLoader.getDistribution() + " refers to the unknown feature set " + ref);
                }
            }
        }
    }
}
