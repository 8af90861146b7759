package com.oracle.cie.dependency.mgmt;

/**
 * Handed by a caller through DependencyManagementFactory.readDependenciesFile to the handler that
 * reads the file.
 */
public interface DependencyFileHandlerCallBack
{
}
