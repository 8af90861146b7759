package com.oracle.cie.rest;

import com.oracle.cie.rest.impl.RepositoryImpl;

import java.io.File;

/**
 * Settings of the REST handler: the cache repository that artifacts are retrieved into when the
 * caller names none, by default the Maven cache of the user.
 */
public class RestHandlerConfig {

    private File _defaultCacheRepository = new File(System.getProperty("user.home"), ".m2" + File.separator + "repository");

    public void setDefaultCacheRepository(File defaultCacheRepository) {
        _defaultCacheRepository = defaultCacheRepository;
    }

    public Repository getDefaultCacheRepository() {
        return new RepositoryImpl("cache", RepositoryType.CACHE, _defaultCacheRepository.getAbsolutePath(), null);
    }
}
