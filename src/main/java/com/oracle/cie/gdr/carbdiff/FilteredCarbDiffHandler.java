package com.oracle.cie.gdr.carbdiff;

import java.io.File;
import java.util.Map;

/**
 * A carb diff that compares nothing: every file of the file maps that pass the platform and file
 * map filters is in the delta.
 */
public class FilteredCarbDiffHandler extends DefaultCarbDiffHandler
{
    public FilteredCarbDiffHandler(Strategy strategy, File deltaDestination, String platform, boolean excludeGeneric,
                                   Map<String, File> baseDataFiles, Map<String, File> patchedDataFiles)
    {
        super(strategy, deltaDestination, platform, excludeGeneric, baseDataFiles, patchedDataFiles);
    }

    @Override
    protected boolean isChanged(String dest, byte[] original, byte[] patched)
    {
        return true;
    }
}
