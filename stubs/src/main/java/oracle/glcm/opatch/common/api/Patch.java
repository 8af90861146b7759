/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. A patch as its metadata describes it.
 */
package oracle.glcm.opatch.common.api;

import java.util.Collection;
import java.util.List;

public interface Patch
{
    String getPatchId();

    /**
     * @return The components the patch applies to.
     */
    Collection<PatchInventory.Component> getComponents();

    /**
     * @return The deployment metadata of the patch, etc/config/patchDeploy.xml when it has one.
     */
    List<PatchDeployArtifact> getPatchDeployArtifacts();
}
