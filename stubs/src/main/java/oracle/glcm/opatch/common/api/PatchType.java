/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. The kinds of patches; every patch of the stand-in is a single one.
 */
package oracle.glcm.opatch.common.api;

public enum PatchType
{
    SINGLETON_PATCH
}
