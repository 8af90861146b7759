/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Patch metadata was read but lacks what a patch must declare.
 */
package oracle.glcm.opatch.common.api;

public class InvalidPatchMetadataException extends Exception
{
    public InvalidPatchMetadataException(String message)
    {
        super(message);
    }

    public InvalidPatchMetadataException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
