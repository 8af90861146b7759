/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. The patch inventory of an instance could not be written.
 */
package oracle.glcm.opatch.common.api;

public class DomainInventoryUpdatingException extends Exception
{
    public DomainInventoryUpdatingException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
