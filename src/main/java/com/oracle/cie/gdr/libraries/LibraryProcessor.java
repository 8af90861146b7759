/*
 * Walks a feature set's library keys, its component libraries first and then its own feature
 * libraries, and hands each key JarLibraryHandler accepts to a fresh handler of its type; the
 * handlers queue work orders that LibraryProcessorManager.processLibraries() writes later.
 */
package com.oracle.cie.gdr.libraries;

import com.oracle.cie.gdr.Home;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.utils.GdrException;

/**
 * Queues the generation of the libraries of one feature set, each by the handler of its type.
 * LibraryProcessorManager.processLibraries() then writes them.
 */
public class LibraryProcessor
{
    private LibraryProcessor()
    {
    }

    public static void process(LibraryTargetHolder holder, Home home, LibraryInstallerWrapper installerWrapper, Mode mode)
        throws GdrException
    {
        process(holder, holder.getLibraryKeys(), home, installerWrapper, mode);
        process(holder, holder.getFeatureLibraryKeys(), home, installerWrapper, mode);
    }

    private static void process(LibraryTargetHolder holder, Iterable<LibraryKey> keys, Home home,
                                LibraryInstallerWrapper installerWrapper, Mode mode) throws GdrException
    {
        for (LibraryKey key : keys)
        {
            if (JarLibraryHandler.isGenerated(key))
            {
                LibraryHandler handler;
                try
                {
                    // getHandler() builds a new handler by reflection for each key, so the home
                    // and wrapper set below serve this key alone; reflection failures surface as a
                    // LibraryException.
                    handler = key.getType().getHandler();
                }
                catch (ReflectiveOperationException e)
                {
                    throw new LibraryException(e);
                }
                handler.setHome(home);
                handler.setInstallerWrapper(installerWrapper);
                handler.process(holder, key, mode);
            }
        }
    }
}
