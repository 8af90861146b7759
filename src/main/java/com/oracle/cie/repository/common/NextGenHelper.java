package com.oracle.cie.repository.common;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.rest.Repository;
import com.oracle.cie.rest.RestException;
import com.oracle.cie.rest.RestHandler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the dependency files that pin artifact versions, from the repositories or from disk,
 * through its REST handler.
 */
public class NextGenHelper {

    private final RestHandler _restHandler;

    NextGenHelper(RestHandler restHandler) {
        _restHandler = restHandler;
    }

    public RestHandler getRestHandler() {
        return _restHandler;
    }

    /**
     * @param coordinates comma separated GAVs of dependency files in the repositories, or null
     * @param file the path of a dependency file on disk, or null
     * @return the modules of those files, the repositories' ones first
     */
    public List<Module> getOverrideDependencyModules(String coordinates, String file, List<Repository> repositories)
            throws RestException, IOException, DependencyManagementException {
        DependencyManagementFactory factory = DependencyManagementFactory.getInstance();
        List<Module> modules = new ArrayList<>();
        for (Artifact artifact : DependencyManagementFactory.parse(coordinates)) {
            modules.add(factory.readDependenciesFile(_restHandler.retrieveArtifact(artifact, repositories, true),
                    DependencyManagementFactory.DEFAULT_DEPENDENCY_FILE_TYPE));
        }
        if (!StringUtil.isNullOrEmpty(file, true)) {
            modules.add(factory.readDependenciesFile(new File(file.trim()), DependencyManagementFactory.DEFAULT_DEPENDENCY_FILE_TYPE));
        }
        return modules;
    }
}
