package com.oracle.cie.gdr.tools;

import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.cmn.QuickReference;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.dependency.FeatureSelectionTarget;
import com.oracle.cie.gdr.dependency.FeatureSelectionTargetFactory;
import com.oracle.cie.gdr.helpers.ComponentInfoHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Consumes each feature set of a meta-data home as the repository consumption would: the feature
 * set with everything it depends on must be selectable among the feature sets, and the component
 * info of each of its components, when the home has one, must be readable.
 */
public class FeatureSetConsumer
{
    private static final Logger _log = Logger.getLogger(FeatureSetConsumer.class.getName());

    private final Collection<FeatureSet> _nonConsumableFeatures = new LinkedHashSet<FeatureSet>();

    public FeatureSetConsumer(File gdrMetaDataHome, Set<FeatureSet> featureSets) throws GdrException
    {
        FeatureSelectionTarget target;
        try
        {
            target = FeatureSelectionTargetFactory.getFeatureSelectionTarget(featureSets, null);
        }
        catch (DependencyException e)
        {
            throw new GdrException(e);
        }
        for (FeatureSet featureSet : featureSets)
        {
            try
            {
                target.setSelection(Collections.singleton(new QuickReference(featureSet.getName(), featureSet.getVersion())));
                for (FeatureSet selected : target.getOrderedSelection())
                {
                    for (ComponentReference ref : selected.getComponentReferences())
                    {
                        readComponentInfo(gdrMetaDataHome, ref);
                    }
                }
            }
            catch (DependencyException | GdrException e)
            {
                _log.log(Level.FINE, "The feature set " + featureSet + " cannot be consumed", e);
                _nonConsumableFeatures.add(featureSet);
            }
        }
    }

    private static void readComponentInfo(File gdrMetaDataHome, ComponentReference ref) throws GdrException
    {
        File file;
        try
        {
            file = ComponentInfoHelper.getInstance().getComponentInfoFile(gdrMetaDataHome, ref.getName(), ref.getVersion());
        }
        catch (FileNotFoundException e)
        {
            return;
        }
        ComponentInfoHelper.getInstance().getComponentInfo(file);
    }

    /**
     * @return the feature sets whose dependencies are not satisfied, or whose components have an
     * unreadable component info.
     */
    public Collection<FeatureSet> getNonConsumableFeatures()
    {
        return _nonConsumableFeatures;
    }
}
