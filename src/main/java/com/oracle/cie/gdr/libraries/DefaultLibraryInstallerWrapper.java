/*
 * Adapts an Installer to the library wrapper interface by passing each call straight to the
 * wrapped installer. Because CommonInstaller passes itself in, library handlers can reach every
 * feature set's library targets, the installed components and the home directory.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.dependency.DependencyException;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.installation.Installer;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

/**
 * The library view of an installer.
 */
public class DefaultLibraryInstallerWrapper implements LibraryInstallerWrapper
{
    private final Installer _installer;

    public DefaultLibraryInstallerWrapper(Installer installer)
    {
        _installer = installer;
    }

    public Installer getInstaller()
    {
        return _installer;
    }

    public Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws GdrException, DataHandlerException,
        DependencyException, IOException
    {
        // With CommonInstaller this is its lazily built map, so repeated calls return the same
        // map.
        return _installer.getLibraryTargets();
    }

    public Set<Component> getComponents()
    {
        return _installer.getComponents();
    }

    public File getHomeDir()
    {
        return _installer.getHomeDir();
    }
}
