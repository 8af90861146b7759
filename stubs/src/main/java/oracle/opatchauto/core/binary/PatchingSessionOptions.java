/*
 * Stand-in for the patch tool's binary patching engine: the settings of a patching session.
 */
package oracle.opatchauto.core.binary;

public class PatchingSessionOptions {

  private final OracleTarget _target;
  private boolean _hasPatchLocn;
  private boolean _hasPatchDir;
  private String _invPtrLocn;
  private boolean _analyze;
  private boolean _forceConflict;

  public PatchingSessionOptions(OracleTarget target) {
    _target = target;
  }

  public OracleTarget getTarget() {
    return _target;
  }

  public boolean getHasPatchLocn() {
    return _hasPatchLocn;
  }

  public void setHasPatchLocn(boolean hasPatchLocn) {
    _hasPatchLocn = hasPatchLocn;
  }

  public boolean getHasPatchDir() {
    return _hasPatchDir;
  }

  public void setHasPatchDir(boolean hasPatchDir) {
    _hasPatchDir = hasPatchDir;
  }

  /**
   * OPatchAutoBinary never reads this value; it finds applied patches under the home's
   * inventory/patches folder. In OPatch, -invPtrLoc names the inventory pointer file used to
   * locate the central inventory.
   */
  public void setInvPtrLocn(String invPtrLocn) {
    _invPtrLocn = invPtrLocn;
  }

  public boolean isAnalyze() {
    return _analyze;
  }

  public void setAnalyze(boolean analyze) {
    _analyze = analyze;
  }

  public boolean isForceConflict() {
    return _forceConflict;
  }

  public void setForceConflict(boolean forceConflict) {
    _forceConflict = forceConflict;
  }
}
