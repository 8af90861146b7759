/*
 * Caches DistributionLoader instances in one static map keyed by meta-data home, distribution name
 * and distribution version, so repeated requests for the same distribution reuse a loader that is
 * already built. Lookups by name and version always go through the cache. The overloads taking a
 * Distribution can skip the cache when cached is false. Entries stay until clearCache empties the
 * map.
 */
package com.oracle.cie.gdr;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.gdr.dao.dbd.Distribution;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class DistributionLoaderFactory
{
    /**
     * Static, so every caller in the process shares the same entries, and a plain HashMap.
     */
    private static Map<DistributionLoaderFactoryKey, DistributionLoader> _cache =
            new HashMap<DistributionLoaderFactoryKey, DistributionLoader>();

    public static DistributionLoader getDistributionLoader(MetaDataHome metaDataHome, String distributionName, String distributionVersion)
            throws GdrException, IOException, DataHandlerException
    {
        DistributionLoaderFactoryKey key = new DistributionLoaderFactoryKey(metaDataHome, distributionName, distributionVersion);
        DistributionLoader loader = _cache.get(key);

        // On a miss the loader constructor loads the distribution, its feature sets and patches;
        // if it throws, nothing is stored and the next call tries again.
        if (loader == null) {
            loader = new DistributionLoader(metaDataHome, distributionName, distributionVersion);
            _cache.put(key, loader);
        }

        return loader;
    }

    public static DistributionLoader getDistributionLoader(MetaDataHome metaDataHome, Distribution distribution)
            throws GdrException, IOException, DataHandlerException
    {
        return getDistributionLoader(metaDataHome, distribution, true);
    }

    public static DistributionLoader getDistributionLoader(MetaDataHome metaDataHome, Distribution distribution, boolean cached)
            throws GdrException, IOException, DataHandlerException
    {
        DistributionLoader loader = null;
        DistributionLoaderFactoryKey key = null;

        // With cached false, no key is built and the map is neither read nor written, so each call
        // returns a newly built loader.
        if (cached) {
            key = new DistributionLoaderFactoryKey(metaDataHome, distribution.getName(), distribution.getVersion());
            loader = _cache.get(key);
        }

        // On a hit the passed Distribution object is not used; the cached loader, built from the
        // first definition with this name and version, is returned.
        if (loader == null) {
            loader = new DistributionLoader(metaDataHome, distribution);
        }

        // On a hit this stores the same loader again under an equal key, leaving the map
        // unchanged.
        if (cached) {
            _cache.put(key, loader);
        }

        return loader;
    }

    public static void clearCache()
    {
        _cache.clear();
    }

    /**
     * Equality and hashing use all three fields and accept nulls, so two keys with null names
     * compare equal.
     */
    private static class DistributionLoaderFactoryKey
    {
        MetaDataHome _metaDataHome;
        String _distributionName;
        String _distributionVersion;

        private DistributionLoaderFactoryKey(MetaDataHome metaDataHome, String distributionName, String distributionVersion)
        {
            _metaDataHome = metaDataHome;
            _distributionName = distributionName;
            _distributionVersion = distributionVersion;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            DistributionLoaderFactoryKey that = (DistributionLoaderFactoryKey) o;

            if (_distributionName != null ? !_distributionName.equals(that._distributionName) : that._distributionName != null)
                return false;
            if (_distributionVersion != null ? !_distributionVersion.equals(that._distributionVersion) : that._distributionVersion != null)
                return false;
            if (_metaDataHome != null ? !_metaDataHome.equals(that._metaDataHome) : that._metaDataHome != null)
                return false;

            return true;
        }

        @Override
        public int hashCode()
        {
            // Combines the three field hashes with a multiplier of 31, using 0 for nulls, matching
            // the fields equals compares.
            int result = _metaDataHome != null ? _metaDataHome.hashCode() : 0;
            result = 31 * result + (_distributionName != null ? _distributionName.hashCode() : 0);
            result = 31 * result + (_distributionVersion != null ? _distributionVersion.hashCode() : 0);
            return result;
        }
    }
}
