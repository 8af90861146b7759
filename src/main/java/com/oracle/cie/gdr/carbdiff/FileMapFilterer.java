package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.gdr.dao.cpd.FileMap;

/**
 * Chooses the file maps of a patched component that a carb diff takes into account.
 */
public interface FileMapFilterer
{
    /**
     * @return true to diff the file map, false to leave it out of the delta.
     */
    boolean accept(FileMap fileMap);
}
