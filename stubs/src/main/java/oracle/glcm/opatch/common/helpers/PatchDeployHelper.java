/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Writes the default deployment metadata of a patch.
 */
package oracle.glcm.opatch.common.helpers;

import java.io.File;

import oracle.glcm.opatch.common.api.PatchDeployArtifact;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchMetadataWritingException;
import oracle.glcm.opatch.common.impl.PatchDeployArtifactImpl;

public class PatchDeployHelper
{
    private static final PatchDeployHelper _instance = new PatchDeployHelper();

    public static PatchDeployHelper getInstance()
    {
        return _instance;
    }

    /**
     * Writes dir/patchDeploy.xml for a patch that declares nothing: instances shut down, no uptime
     * while patching, no actions.
     *
     * @return The file written.
     */
    public File generateDefault(File dir) throws PatchMetadataLoadingException, PatchMetadataWritingException
    {
        PatchDeployArtifact patchDeploy = new PatchDeployArtifactImpl(null);
        patchDeploy.setInstanceShutdown("Y");
        patchDeploy.setPatchUptimeOption("NONE");
        File file = new File(dir, "patchDeploy.xml");
        patchDeploy.save(file.getAbsolutePath());
        return file;
    }
}
