/*
 * Stand-in for the patch tool's SDK: an error of the SDK.
 */
package oracle.opatch.opatchsdk;

public class OPatchException extends Exception {

  public OPatchException(String message) {
    super(message);
  }
}
