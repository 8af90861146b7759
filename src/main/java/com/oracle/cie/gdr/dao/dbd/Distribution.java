/*
 * Reads a distribution's localization keys and its feature set group, install type and directory
 * map children from the data handler. It also keeps three values that callers set in plain fields,
 * which are never written to the data handler. getDirectoryMap consults the override field before
 * the declared child, so an override must be set before any lookup that should see it.
 */
package com.oracle.cie.gdr.dao.dbd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;

import java.io.File;
import java.util.List;

/**
 * Wraps a distribution definition: name, version, feature set groups, install types and
 * directory maps; identity is name and version. The override directory map, file location and
 * resource bundle info are held only on this object.
 */
public class Distribution extends Reference implements ResourceBundleInfoHolder
{
    /**
     * Set through setOverrideDirectoryMap; while it is null, getDirectoryMap falls back to the
     * declared directory-map child, so passing null restores the declared map.
     */
    private DirectoryMap _overrideDirectoryMap;
    /**
     * Null until setDistributionFileLocation is called, since nothing in this class derives it
     * from the data handler.
     */
    private File _distributionFileLocation;
    /**
     * Null until set; getResourceBundleInfo returns exactly what was last stored.
     */
    private ResourceBundleInfo _resourceBundleInfo;

    public Distribution(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getExternalNameKey()
    {
        return getStringAttribute("external-name-key");
    }

    public String getExternalShortNameKey()
    {
        return getStringAttribute("external-shortname-key");
    }

    public String getDescriptionKey()
    {
        return getStringAttribute("description-key");
    }

    public List<FeatureSetGroup> getFeatureSetGroups()
    {
        return getComplexValueWrappedList("feature-set-group", FeatureSetGroup.class);
    }

    /**
     * Despite the singular name, it returns every install-type child as a list.
     */
    public List<InstallType> getInstallType()
    {
        return getComplexValueWrappedList("install-type", InstallType.class);
    }

    /**
     * The override map, when set, stands in for the declared one.
     */
    public DirectoryMap getDirectoryMap()
    {
        return _overrideDirectoryMap != null ? _overrideDirectoryMap : getSingleOccuranceComplexValueWrapped("directory-map", DirectoryMap.class);
    }

    public void setOverrideDirectoryMap(DirectoryMap directoryMap)
    {
        _overrideDirectoryMap = directoryMap;
    }

    /**
     * The override does not affect these maps; only getDirectoryMap consults it.
     */
    public List<AuxiliaryDirectoryMap> getAuxiliaryDirectoryMaps()
    {
        return getComplexValueWrappedList("auxiliary-directory-map", AuxiliaryDirectoryMap.class);
    }

    public File getDistributionFileLocation()
    {
        return _distributionFileLocation;
    }

    public void setDistributionFileLocation(File distributionFileLocation)
    {
        _distributionFileLocation = distributionFileLocation;
    }

    @Override
    public ResourceBundleInfo getResourceBundleInfo()
    {
        return _resourceBundleInfo;
    }

    @Override
    public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
    {
        _resourceBundleInfo = resourceBundleInfo;
    }
}
