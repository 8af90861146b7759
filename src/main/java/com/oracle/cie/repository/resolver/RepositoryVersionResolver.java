package com.oracle.cie.repository.resolver;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.DependencyManagementHelper;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.Version;
import com.oracle.cie.repository.common.NextGenHelper;
import com.oracle.cie.repository.common.exceptions.RepositoryCommonException;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * Resolves the versions of the artifacts of distributions, feature sets and components in the
 * repositories. A version with qualifiers stands as given, once a repository holds it. A base
 * version (or none) is pinned by the first matching dependency of the override modules, then of the
 * dependency modules added while loading (unless the latest is wanted); else it resolves to the
 * latest version base-* in the repositories, or to the base version itself.
 */
public class RepositoryVersionResolver {

    private static final Logger _log = Logger.getLogger(RepositoryVersionResolver.class.getName());
    private static final String GDR_GROUP = "com.oracle.cie.gdr.";

    private final NextGenHelper _nextGenHelper;
    private final List<Repository> _repositories;
    private final List<Module> _overrideModules = new ArrayList<>();
    private final List<Module> _dependencyModules = new ArrayList<>();
    private final boolean _useLatest;

    /**
     * @param overrideModules modules whose dependencies pin versions, or null
     * @param useLatest true to leave the added dependency modules aside and take the latest versions
     */
    public RepositoryVersionResolver(NextGenHelper nextGenHelper, Repository[] repositories, List<Module> overrideModules, boolean useLatest) {
        _nextGenHelper = nextGenHelper;
        _repositories = Arrays.asList(repositories);
        if (overrideModules != null) {
            _overrideModules.addAll(overrideModules);
        }
        _useLatest = useLatest;
    }

    public void addDependencyModule(Module module) {
        _dependencyModules.add(module);
    }

    public Version getDistributionVersion(String name, String version) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "distribution", name, version, false, false);
    }

    public Version getDistributionDependencyVersion(String name, String version) throws RepositoryCommonException {
        return getDistributionDependencyVersion(name, version, false, true);
    }

    /**
     * @param latest true for the latest version of the base version, whatever pins it
     * @param exact true for the version exactly as given
     */
    public Version getDistributionDependencyVersion(String name, String version, boolean latest, boolean exact) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "distribution.dependencies", name, version, latest, exact);
    }

    public Version getDistributionInfoVersion(String name, String version) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "distribution.info", name, version, false, false);
    }

    public Version getDistributionResourcesVersion(String name, String version) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "distribution.resources", name, version, false, false);
    }

    public Version getFeatureSetVersion(String name, String version) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "featureset", name, version, false, false);
    }

    public Version getFeatureSetDependencyVersion(String name, String version) throws RepositoryCommonException {
        return getFeatureSetDependencyVersion(name, version, false, true);
    }

    /**
     * @param latest true for the latest version of the base version, whatever pins it
     * @param exact true for the version exactly as given
     */
    public Version getFeatureSetDependencyVersion(String name, String version, boolean latest, boolean exact) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "featureset.dependencies", name, version, latest, exact);
    }

    public Version getFeatureSetResourcesVersion(String name, String version) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "featureset.resources", name, version, false, false);
    }

    public Version getFeatureArchiveVersion(String name, String version) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "farb", name, version, false, false);
    }

    public Version getComponentInfoVersion(String name, String version) throws RepositoryCommonException {
        return resolve(GDR_GROUP + "carb.info", name, version, false, false);
    }

    public Version getComponentArchiveVersion(String groupId, String name, String version) throws RepositoryCommonException {
        return resolve(groupId, name, version, false, false);
    }

    /**
     * @param version the full version, or null to resolve the base version
     */
    public Version getBuildArtifactVersion(String group, String artifact, String version, String baseVersion, String type, String classifier)
            throws RepositoryCommonException {
        return resolve(group, artifact, StringUtil.isNullOrEmpty(version, true) ? baseVersion : version, false, false);
    }

    private Version resolve(String group, String name, String version, boolean latest, boolean exact) throws RepositoryCommonException {
        Version requested = DependencyManagementFactory.getInstance().getVersion(version);
        String baseVersion = requested.getBaseVersion();
        Version resolved = null;
        if (exact || (!latest && requested.hasQualifier())) {
            resolved = search(group, name, requested.getVersion());
        } else {
            if (!latest) {
                List<Module> modules = new ArrayList<>(_overrideModules);
                if (!_useLatest) {
                    modules.addAll(_dependencyModules);
                }
                for (Dependency dependency : DependencyManagementHelper.getFilteredDependencies(modules, group, name,
                        StringUtil.isNullOrEmpty(baseVersion, true) ? null : baseVersion, null, null)) {
                    resolved = dependency.getVersion();
                    break;
                }
            }
            if (resolved == null) {
                resolved = search(group, name, StringUtil.isNullOrEmpty(baseVersion, true) ? null : baseVersion + "-*");
            }
            if (resolved == null && !StringUtil.isNullOrEmpty(baseVersion, true)) {
                resolved = search(group, name, baseVersion);
            }
        }
        if (resolved == null) {
            throw new RepositoryCommonException("Unable to resolve the version of " + group + ":" + name + ":" + version
                    + " in " + _repositories);
        }
        _log.finer("Resolved " + group + ":" + name + ":" + version + " to " + resolved);
        return resolved;
    }

    private Version search(String group, String name, String versionPattern) throws RepositoryCommonException {
        try {
            return _nextGenHelper.getRestHandler().latestVersionSearch(group, name, versionPattern, _repositories);
        } catch (RestException e) {
            throw new RepositoryCommonException(e.getMessage(), e);
        }
    }
}
