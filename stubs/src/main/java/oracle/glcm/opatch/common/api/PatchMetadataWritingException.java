/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Patch metadata could not be written.
 */
package oracle.glcm.opatch.common.api;

public class PatchMetadataWritingException extends Exception
{
    public PatchMetadataWritingException(String message)
    {
        super(message);
    }

    public PatchMetadataWritingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
