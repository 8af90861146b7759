package com.oracle.cie.gdr.services;

import com.oracle.cie.common.util.StringUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Tracks patch state for one patches directory. Each non-empty subdirectory is a patch, named by
 * its id. A marker file "<id>.applied" directly inside the patches directory records that the
 * patch was applied.
 */
public class PatchTrackerService {
    public enum PatchStatus {
        APPLIED, NOT_APPLIED, REMOVED;

        public boolean isApplied() {
            return this == APPLIED;
        }

        public boolean isNotApplied() {
            return this == NOT_APPLIED;
        }

        public boolean isRemoved() {
            return this == REMOVED;
        }
    };

    /**
     * The marker file name is the patch id plus this suffix, e.g. "p1.applied" for patch "p1".
     */
    public static String PATCH_APPLIED_FILE_EXTENSION = ".applied";

    private File _patchesDir;
    private Map<String, PatchStatus> _patchStatuses = new LinkedHashMap<String, PatchStatus>();
    private Map<String, File> _patchIdDirs = new LinkedHashMap<String, File>();

    /**
     * Gets an instance of the PatchTrackerService class given the patches directory
     * passed in as a parameter. 
     * @param patchesDir The service will be returned for this specified patch directory.
     * @return an instance of the PatchTrackerService class given the patches directory
     * passed in as a parameter. 
     * @throws IOException Thrown if any exception occurs while initializing the service.
     */
    public static PatchTrackerService getPatchApplicationTrackerService(File patchesDir) throws IOException {
        return new PatchTrackerService(patchesDir);
    }

    /**
     * The directory is scanned here, so construction fails with IOException when patchesDir is
     * null or not a directory.
     */
    protected PatchTrackerService(File patchesDir) throws IOException {
        _patchesDir = patchesDir;
        init();
    }

    /**
     * Applied markers are collected before the directories are matched, because each matched id is
     * removed from that set. Ids left in the set afterwards have a marker but no non-empty
     * directory.
     */
    private void init() throws IOException {
        File patchDir = getPatchesDir();
        if (patchDir == null) {
            throw new IOException("The patch directory specified was null.");
        }

        if (!getPatchesDir().isDirectory()) {
            throw new IOException("The patch directory specified either did not exist or was not a directory " + getPatchesDir());
        }

        // Collect the ids of the patches that have a .applied file in the patches directory. Ids that
        // have no corresponding sub directory are left over at the end and marked as removed.
        File[] patchAppliedFiles = patchDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name != null && name.endsWith(PATCH_APPLIED_FILE_EXTENSION);
            }
        });

        Collection<String> appliedPatches = new HashSet<String>();
        if (patchAppliedFiles != null && patchAppliedFiles.length > 0) {
            for (File patchAppliedFile : patchAppliedFiles) {
                String patchId = patchAppliedFile.getName();
                // Cuts at the last dot, so "p1.applied" gives "p1" and "a.b.applied" gives "a.b".
                // A file named just ".applied" gives the empty id.
                patchId = patchId.substring(0, patchId.lastIndexOf("."));
                appliedPatches.add(patchId);
            }
        }

        // Delete empty sub directories of the patches dir.
        File[] files = patchDir.listFiles();
        if (files != null && files.length > 0) {
            File[] childFiles;
            for (File file : files) {
                if (file.isDirectory()) {
                    childFiles = file.listFiles();
                    // A null listing is treated like an empty directory. The delete result is not
                    // checked; a directory that stays empty is still excluded by the filter below.
                    if (childFiles == null || childFiles.length < 1) {
                        file.delete();
                    }
                }
            }

        }

        // Record patch ids that have corresponding directories underneath the patches dir.
        File[] patchIdDirs = patchDir.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                if (pathname.isDirectory()) {
                    File[] files = pathname.listFiles();
                    return files != null && files.length > 0;
                } else {
                    return false;
                }
            }
        });
        if (patchIdDirs != null && patchIdDirs.length > 0) {
            for (File patchIdDir : patchIdDirs) {
                String patchId = patchIdDir.getName();
                
                // Removing the id from appliedPatches keeps it out of the removed pass below.
                PatchStatus status = (appliedPatches.remove(patchId)) ? PatchStatus.APPLIED : PatchStatus.NOT_APPLIED;
                _patchStatuses.put(patchId, status);

                // Only patches with a directory get an entry here. patchApplied throws
                // FileNotFoundException for any id without one, which includes every REMOVED id.
                _patchIdDirs.put(patchId, patchIdDir);
            }
        }

        // Mark the remaining applied patches as removed
        if (!appliedPatches.isEmpty()) {
            for (String patchId : appliedPatches) {
                // This deletes the marker file, so a later scan no longer sees this id at all.
                patchRemoved(patchId);
            }
        }

    }

    
    /**
     * @return The patches directory that was specified when the class
     * was instantiated.
     */
    public File getPatchesDir() {
        return _patchesDir;
    }



    /**
     * Returns all of the patch ids recorded by this class.
     * @return all of the patch ids recorded by this class.
     */
    public Set<String> getPatchIds() {
        // Sorted copy in natural string order. Changing it does not affect the tracked statuses.
        return new TreeSet<String>(_patchStatuses.keySet());
    }

    /**
     * Returns whether the patch status has changed i.e. there is a patch
     * with a status not set to STATUS_APPLIED.
     * @return whether the patch status has changed.
     */
    public boolean statusChanged() {
        // Check whether any of the patches have a status other than APPLIED
        for (PatchStatus status : _patchStatuses.values()) {
            // Any NOT_APPLIED or REMOVED patch counts as a change. An empty map yields false.
            if (!status.isApplied()) {
                return true;
            }
        }

        return false;
    }

    /**
     * @return A mapping between patch ids and their application statuses.
     */
    public Map<String, PatchStatus> getPatchStatuses() {
        // Returns the live map, so changes made by callers change this tracker's state.
        return _patchStatuses;
    }
    
    public Set<String> getAppliedPatches() {
        return getPatchesWithStatus(PatchStatus.APPLIED);
    }
    
    public Set<String> getRemovedPatches() {
        return getPatchesWithStatus(PatchStatus.REMOVED);
    }
    
    public Set<String> getNotAppliedPatches() {
        return getPatchesWithStatus(PatchStatus.NOT_APPLIED);
    }
    
    /**
     * Returns a list of patch ids that have a status equal to the patch status value
     * passed in as a parameter.
     * @param status A status value.
     * @return a list of patch ids that have a status equal to the patch status value
     * passed in as a parameter.
     */
    public Set<String> getPatchesWithStatus(PatchStatus status) {
        return getPatchesWithStatus(status, getPatchStatuses());
    }

    /**
     * Returns a list of patch ids that have a status equal to the patch status value
     * passed in as a parameter.
     * @param status A status value.
     * @param patchStatuses A mapping between patch ids and their application statuses.
     * @return a list of patch ids that have a status equal to the patch status value
     * passed in as a parameter.
     */
    public static Set<String> getPatchesWithStatus(PatchStatus status, Map<String, PatchStatus> patchStatuses) {
        // Keeps the iteration order of the given map. A null or empty map yields an empty set.
        Set<String> patches = new LinkedHashSet<String>();
        if (patchStatuses != null && !patchStatuses.isEmpty()) {
            for (Map.Entry<String, PatchStatus> entry : patchStatuses.entrySet()) {
                if (entry.getValue() == status) {
                    patches.add(entry.getKey());
                }
            }
        }

        return patches;
    }

    /**
     * Returns whether the patch id passed in as a parameter is applied or not.
     * @param patchId A patch id.
     * @return the patch id passed in as a parameter is applied or not.
     */
    public boolean isPatchApplied(String patchId){
        // Throws NullPointerException for an id that was never recorded.
        return _patchStatuses.get(patchId).isApplied();
    }

    /**
     * Returns whether the patch id passed in as a parameter is removed or not.
     * @param patchId A patch id.
     * @return whether the patch id passed in as a parameter is removed or not.
     */
    public boolean isPatchRemoved(String patchId){
        // Throws NullPointerException for an id that was never recorded.
        return _patchStatuses.get(patchId).isRemoved();
    }

    /**
     * Gets the patch directory corresponding to the patch id passed in as a parameter.
     * @param patchId A patch id.
     * @return the patch directory corresponding to the patch id passed in as a parameter.
     */
    public File getPatchIdDir(String patchId){
        return _patchIdDirs.get(patchId);
    }
    
    public Collection<File> getPatchIdDirs(){
        // Unordered copy. Patches without a directory (the removed ones) are not included.
        return new HashSet<File>(_patchIdDirs.values());
    }

    /**
     * Marks all of the patches that are not removed as applied.
     * @throws IOException A problem was encountered while marking patches as applied.
     */
    public void patchesApplied() throws IOException {
        String patchId;
        // patchApplied puts into this map while it is being iterated. Replacing the value of an
        // existing key in an insertion-ordered LinkedHashMap is not a structural change, so
        // iteration continues.
        for (Map.Entry<String, PatchStatus> entry : _patchStatuses.entrySet()) {
            patchId = entry.getKey();
            // Removed patches are skipped because they have no directory and patchApplied would
            // throw for them.
            if (!entry.getValue().isRemoved()) {
                patchApplied(patchId);
            }
        }
    }

    /**
     * Marks the patch passed in as a parameter as applied.
     * @param patchId A patch id.
     * @throws IOException  A problem was encountered while marking the patch as applied.
     */
    public void patchApplied(String patchId) throws IOException {
        if (StringUtil.isNullOrEmpty(patchId)) {
            throw new IOException("The patch id specified was null or empty.");
        }

        File patchIdDir = _patchIdDirs.get(patchId);
        if (patchIdDir == null) {
            throw new FileNotFoundException("Unable to find patch directory corresponding to patch id " + patchId);
        }

        File patchAppliedFile = getPatchAppliedFile(patchId);
        // An existing marker is kept as it is.
        if (!patchAppliedFile.exists()) {
            patchAppliedFile.createNewFile();
        }

        // The status is set only once the marker file step has completed without an exception.
        _patchStatuses.put(patchId, PatchStatus.APPLIED);

    }

    /**
     * Marks the patch passed in as a parameter as 'removed' and any patch applied file
     * corresponding to this patch is deleted.
     * @param patchId A patch id.
     * @throws IOException if an error occurs while deleting the patch applied file corresponding to the
     * patch id passed in as a parameter.
     */
    public void patchRemoved(String patchId) throws IOException {
        // The marker is deleted first. If the delete fails, the IOException leaves the status
        // unchanged.
        deletePatchAppliedFile(patchId);
        _patchStatuses.put(patchId, PatchStatus.REMOVED);

    }

    /**
     * Resets the not removed patch statuses to not_applied.
     * @throws IOException if any problem is encountered while resetting patch statuses.
     */
    public void resetStatuses() throws IOException {
        // With no directories recorded, every status is REMOVED, so skipping the loop changes
        // nothing.
        if (!_patchIdDirs.isEmpty()) {
            String patchId;
            for (Map.Entry<String, PatchStatus> entry : _patchStatuses.entrySet()) {
                patchId = entry.getKey();
                if (!entry.getValue().isRemoved()) {
                    // Replacing an existing key's value during iteration is not a structural
                    // change.
                    _patchStatuses.put(patchId, PatchStatus.NOT_APPLIED);
                    // The status is already NOT_APPLIED before the delete. If the delete throws,
                    // the entries after this one keep their old status.
                    deletePatchAppliedFile(patchId);
                }
            }
        }

    }

    /**
     * A missing marker file is not an error.
     */
    private void deletePatchAppliedFile(String patchId) throws IOException {
        File patchAppliedFile = getPatchAppliedFile(patchId);
        if (patchAppliedFile.exists()) {
            if (!patchAppliedFile.delete()) {
                throw new IOException("Unable to delete patch applied file " + patchAppliedFile);
            }
        }
    }

    private File getPatchAppliedFile(String patchId) throws IOException {
        if (StringUtil.isNullOrEmpty(patchId)) {
            throw new IOException("The patch id specified was null or empty.");
        }

        // The marker sits directly in the patches directory, next to the patch's subdirectory, not
        // inside it.
        return new File(_patchesDir, patchId + PATCH_APPLIED_FILE_EXTENSION);
    }

}
