package com.oracle.cie.gdr.dao.pad;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;

/**
 * Repository coordinates of an artifact (group, artifact id, version); a carb info holds those of
 * the patched artifact in its "patched-artifact" child.
 */
public class ArtifactInfoOverride extends AbstractDataHandlerWrapper
{
    public ArtifactInfoOverride(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getGroup()
    {
        return getStringAttribute("group");
    }

    public String getArtifactId()
    {
        return getStringAttribute("artifact-id");
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public ArtifactInfoOverride getPatchedArtifact()
    {
        return getSingleOccuranceComplexValueWrapped("patched-artifact", ArtifactInfoOverride.class);
    }

    /**
     * @return the artifact of these coordinates with the given type.
     */
    public Artifact getArtifact(String type)
    {
        return DependencyManagementFactory.getInstance().getArtifact(getGroup(), getArtifactId(), getVersion(), type);
    }
}
