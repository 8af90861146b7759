/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Patch metadata could not be read.
 */
package oracle.glcm.opatch.common.api;

public class PatchMetadataLoadingException extends Exception
{
    public PatchMetadataLoadingException(String message)
    {
        super(message);
    }

    public PatchMetadataLoadingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
