package com.oracle.cie.gdr.dependency;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.utils.GdrException;

import java.util.Collection;

/**
 * Creates the selection targets of sets of feature sets.
 */
public class FeatureSelectionTargetFactory
{
    private FeatureSelectionTargetFactory()
    {
    }

    /**
     * @param selection the references of the feature sets to select, null for none.
     * @throws DependencyException if the selection does not satisfy the dependencies.
     */
    public static FeatureSelectionTarget getFeatureSelectionTarget(Collection<FeatureSet> featureSets,
                                                                   Collection<? extends Reference> selection)
        throws GdrException, DependencyException
    {
        FeatureSelectionTarget target = new FeatureSelectionTarget(featureSets);
        if (selection != null)
        {
            target.setSelection(selection);
        }
        return target;
    }
}
