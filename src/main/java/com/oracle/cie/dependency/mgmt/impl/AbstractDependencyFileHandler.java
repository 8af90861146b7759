/*
 * Implements the File-based read and write by opening a stream and passing it to the stream
 * methods that the subclass supplies. The read without a callback goes through the callback form
 * with null.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.dependency.mgmt.DependencyFileHandler;
import com.oracle.cie.dependency.mgmt.DependencyFileHandlerCallBack;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.Module;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The file forms of DependencyFileHandler, opening the file and handing its stream to the stream
 * forms of the subclass.
 */
public abstract class AbstractDependencyFileHandler implements DependencyFileHandler {

    public Module readDependenciesFile(final File file)
            throws IOException, DependencyManagementException {
        // The stream form then receives a null callback.
        return readDependenciesFile(file, null);
    }

    public Module readDependenciesFile(final File file,
            final DependencyFileHandlerCallBack callBack)
            throws IOException, DependencyManagementException {
        // The stream is closed after the subclass returns or throws, so the subclass must not keep
        // it for later use. A missing file raises an IOException before any parsing starts.
        try (InputStream in = new FileInputStream(file)) {
            return readDependenciesFile(in, callBack);
        }
    }

    public void writeDependenciesFile(final Module module, final File file)
            throws IOException, DependencyManagementException {
        // FileOutputStream creates or truncates the file before anything is written, and the
        // stream is closed even if writing fails.
        try (OutputStream out = new FileOutputStream(file)) {
            writeDependenciesFile(module, out);
        }
    }
}
