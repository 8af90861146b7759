package com.oracle.cie.gdr.dao.cmn;

/**
 * A metadata item (component, feature set, distribution) whose display strings come from its own
 * resource bundle.
 */
public interface ResourceBundleInfoHolder
{
    String getName();

    String getVersion();

    ResourceBundleInfo getResourceBundleInfo();

    void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo);
}
