package com.oracle.cie.gdr.external;

import com.oracle.cie.gdr.libraries.LibraryException;

import java.io.File;
import java.util.Map;
import java.util.Set;

/**
 * Regenerates the libraries of a home after files in it changed (by a patch).
 */
public interface LibraryGenerator {
  String getLogFile();

  /**
   * @return The libraries that hold any of the modified files.
   */
  Set<File> queryLibraries(Map<File, Set<String>> modifiedFiles) throws LibraryException;

  boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID) throws LibraryException;

  boolean regenerateLibrary(Map<File, Set<String>> modifiedFiles, String patchID, String targetLibraryType)
    throws LibraryException;

  boolean rollbackLibraries(String patchID) throws LibraryException;
}
