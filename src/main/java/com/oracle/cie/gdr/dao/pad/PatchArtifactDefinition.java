package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * Root of a patch artifact definition: the component archives (carbs) a patch changes.
 */
public class PatchArtifactDefinition extends AbstractDataHandlerWrapper
{
    public PatchArtifactDefinition(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<ArtifactInfoOverride> getCarbInfos()
    {
        return getComplexValueWrappedList("carb-info", ArtifactInfoOverride.class);
    }
}
