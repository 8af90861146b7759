package com.oracle.cie.dependency.mgmt;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads a dependency file of one type into a Module and writes a Module as such a file.
 */
public interface DependencyFileHandler
{
    DependencyFileType getType();

    Module readDependenciesFile(File file) throws IOException, DependencyManagementException;

    Module readDependenciesFile(File file, DependencyFileHandlerCallBack callBack)
        throws IOException, DependencyManagementException;

    Module readDependenciesFile(InputStream inputStream, DependencyFileHandlerCallBack callBack)
        throws IOException, DependencyManagementException;

    void writeDependenciesFile(Module module, File file) throws IOException, DependencyManagementException;

    void writeDependenciesFile(Module module, OutputStream outputStream)
        throws IOException, DependencyManagementException;
}
