package com.oracle.cie.repository.common.config;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The repositories to work with: the remote ones and the local cache they are retrieved into.
 */
public class RepoCommonConfig {

    private final List<Repository> _remoteRepositories;
    private final Repository _cacheRepository;

    private RepoCommonConfig(List<Repository> remoteRepositories, Repository cacheRepository) {
        _remoteRepositories = remoteRepositories;
        _cacheRepository = cacheRepository;
    }

    /**
     * @param localCacheRepository the path of the cache directory, or null for the REST handler's default cache
     * @param username the user for remote repositories that have none, or null
     * @param password the password going with that user
     * @throws RepositoryCommonException if the cache path names something other than a directory
     */
    public static RepoCommonConfig createRepoCommonConfig(List<Repository> remoteRepositories, String localCacheRepository,
            String username, String password) throws RepositoryCommonException {
        Repository cache = RestFactory.getRestHandlerConfig().getDefaultCacheRepository();
        if (!StringUtil.isNullOrEmpty(localCacheRepository, true)) {
            File dir = new File(localCacheRepository.trim()).getAbsoluteFile();
            if (dir.exists() && !dir.isDirectory()) {
                throw new RepositoryCommonException("The local cache repository " + dir + " is not a directory.");
            }
            cache = RestFactory.getRepository("cache", dir.getPath(), null, null);
        }
        List<Repository> remotes = new ArrayList<>(remoteRepositories != null ? remoteRepositories : new ArrayList<Repository>());
        for (Repository remote : remotes) {
            if (username != null && remote.getUsername() == null) {
                remote.setUsername(username);
                remote.setPassword(password);
            }
        }
        return new RepoCommonConfig(remotes, cache);
    }

    public Repository getCacheRepository() {
        return _cacheRepository;
    }

    public List<Repository> getRemoteRepositories() {
        return _remoteRepositories;
    }

    /**
     * @return the cache repository, then the remote ones
     */
    public Repository[] getRepositories() {
        List<Repository> all = new ArrayList<>();
        all.add(_cacheRepository);
        all.addAll(_remoteRepositories);
        return all.toArray(new Repository[all.size()]);
    }
}
