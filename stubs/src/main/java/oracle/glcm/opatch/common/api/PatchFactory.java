/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Reads patches from their locations.
 */
package oracle.glcm.opatch.common.api;

public interface PatchFactory
{
    /**
     * @param patchLocation The directory of an extracted patch.
     */
    Patch createPatch(String patchLocation)
        throws PatchNotFoundException, PatchMetadataLoadingException, InvalidPatchMetadataException;
}
