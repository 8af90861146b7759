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
 * What library handlers see of the installation: the libraries of every feature set, the
 * components and the home directory.
 */
public interface LibraryInstallerWrapper
{
    /**
     * @return The installer, or null when libraries are generated outside an installation.
     */
    Installer getInstaller();

    Map<FeatureSet, LibraryTargetHolder> getLibraryTargets() throws GdrException, DataHandlerException,
        DependencyException, IOException;

    Set<Component> getComponents();

    File getHomeDir();
}
