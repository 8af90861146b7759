package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.utils.GdrException;

/**
 * Generates the libraries of one library type.
 */
public interface LibraryHandler
{
    void setHome(Home home);

    void setInstallerWrapper(LibraryInstallerWrapper installerWrapper);

    /**
     * Queues the generation of the library of the key in the holder (see LibraryProcessorManager).
     */
    void process(LibraryTargetHolder holder, LibraryKey key, Mode mode) throws GdrException;
}
