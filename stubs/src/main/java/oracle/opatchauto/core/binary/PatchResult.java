/*
 * Stand-in for the patch tool's binary patching engine: what became of one patch.
 */
package oracle.opatchauto.core.binary;

public class PatchResult {

  private final String _patchId;
  private final String _reason;

  public PatchResult(String patchId, String reason) {
    _patchId = patchId;
    _reason = reason;
  }

  public String getPatchID() {
    return _patchId;
  }

  public String getReason() {
    return _reason;
  }

  @Override
  public String toString() {
    return _reason == null ? _patchId : _patchId + " (" + _reason + ")";
  }
}
