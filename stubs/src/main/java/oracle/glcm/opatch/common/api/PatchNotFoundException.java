/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. The patch location or its metadata file does not exist.
 */
package oracle.glcm.opatch.common.api;

public class PatchNotFoundException extends Exception
{
    public PatchNotFoundException(String message)
    {
        super(message);
    }

    public PatchNotFoundException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
