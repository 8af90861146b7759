/*
 * Holds registries, patches and bootstrap component references per home directory in static maps
 * keyed by File, reached through a single shared instance. Registries come from setRegistry, or
 * otherwise are read from the real home on each request. Patch and component saves merge into
 * whatever set is already stored for that directory.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.rgy.Registry;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class DummyHome
{
    private static final Logger _log = Logger.getLogger(DummyHome.class.getName());
    private static Map<File, Registry> _registryCache = new HashMap<File, Registry>();
    private static Map<File, Set<Patch>> _cachedPatches = new HashMap<File, Set<Patch>>();
    private static Map<File, Set<Reference>> _cachedBootstrapComponents = new HashMap<File, Set<Reference>>();
    private static DummyHome _instance = new DummyHome();

    private DummyHome()
    {
    }

    public static DummyHome getInstance()
    {
        if (_instance == null) {
            _instance = new DummyHome();
        }

        return _instance;
    }

    public Registry getRegistry(File homeDir)
    {
        Registry registry = _registryCache.get(homeDir);

        if (registry == null) {
            // Not cached, read the registry of the actual home
            try {
                // The registry read here is not put into the cache, so later calls read the home
                // again until setRegistry is called.
                registry = Home.getHome(homeDir).getRegistry();
            } catch (IOException e) {
                // On any of the three failures the stack trace is printed and null is returned.
                e.printStackTrace();
            } catch (DataHandlerException e) {
                e.printStackTrace();
            } catch (GdrException e) {
                e.printStackTrace();
            }
        }

        return registry;
    }

    public void setRegistry(File homeDir, Registry registry)
    {
        _registryCache.put(homeDir, registry);
    }

    public void savePatch(File homeDir, Patch patch)
    {
        Set<Patch> cachedPatches = _cachedPatches.get(homeDir);

        if (cachedPatches == null) {
            cachedPatches = new HashSet<Patch>();
        }

        cachedPatches.add(patch);
        // Storing after adding means the first patch for a directory creates its entry; later
        // calls re-store the same set.
        _cachedPatches.put(homeDir, cachedPatches);
    }

    public Set<Patch> getCachedPatches(File homeDir)
    {
        Set<Patch> cachedPatches = _cachedPatches.get(homeDir);

        // This empty set is not stored, so anything a caller adds to it is lost; a stored set is
        // returned as is, so changes made to it show up in later calls.
        if (cachedPatches == null) {
            cachedPatches = new HashSet<Patch>();
        }

        return cachedPatches;
    }

    public void saveBootstrapComponents(File homeDir, Set<Reference> componentRefs)
    {
        Set<Reference> cachedComponentRefs = _cachedBootstrapComponents.get(homeDir);

        if (cachedComponentRefs == null) {
            cachedComponentRefs = new HashSet<Reference>();
        }

        // Builds the union over all calls for this directory; nothing is ever removed.
        cachedComponentRefs.addAll(componentRefs);
        _cachedBootstrapComponents.put(homeDir, cachedComponentRefs);
    }

    public Set<Reference> getCachedBootstrapComponents(File homeDir)
    {
        Set<Reference> cachedComponentRefs = _cachedBootstrapComponents.get(homeDir);

        // As with patches, the empty set is not stored, while a stored set is returned itself
        // rather than a copy.
        if (cachedComponentRefs == null) {
            cachedComponentRefs = new HashSet<Reference>();
        }

        return cachedComponentRefs;
    }
}
