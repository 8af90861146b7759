package com.oracle.cie.gdr.packaging;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.MetaDataHome;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.services.ServiceHolder;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Base of the packagers: the meta-data home packaged from and the services (platforms, locales,
 * variables) it is packaged for.
 */
public abstract class CommonPackager
{
    private final MetaDataHome _metaDataHome;

    protected ServiceHolder _serviceHolder;

    /**
     * @param variableMap variables of the packaging, added to the global variables.
     */
    public CommonPackager(MetaDataHome metaDataHome, Set<Integer> platforms, Set<Integer> locales, Map<String, String> variableMap)
        throws IOException, DataHandlerException, GdrException
    {
        if (metaDataHome == null)
        {
            throw new GdrException("The meta-data home provided was null.");
        }
        _metaDataHome = metaDataHome;
        _serviceHolder = new ServiceHolder(platforms, locales, variableMap);
    }

    public MetaDataHome getMetaDataHome()
    {
        return _metaDataHome;
    }

    public ServiceHolder getServiceHolder()
    {
        return _serviceHolder;
    }

    /**
     * @return the components packaged, for each feature set.
     */
    public abstract Map<FeatureSet, Collection<Component>> getComponentsMap();

    /**
     * @return the components packaged, each once.
     */
    public Collection<Component> getComponents()
    {
        Set<Component> components = new LinkedHashSet<Component>();
        for (Collection<Component> featureComponents : getComponentsMap().values())
        {
            components.addAll(featureComponents);
        }
        return components;
    }

    /**
     * Writes the meta-data of what is packaged into a ship home directory.
     */
    public abstract void saveShiphomeMetadata(File dir) throws GdrException, DataHandlerException, IOException;

    /**
     * Writes the installer info of what is packaged into a ship home directory.
     */
    public abstract void updateInstallerInfo(File dir) throws DataHandlerException, IOException;
}
