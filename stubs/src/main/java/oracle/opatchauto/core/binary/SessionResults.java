/*
 * Stand-in for the patch tool's binary patching engine: the patches of a session that succeeded,
 * failed or were skipped.
 */
package oracle.opatchauto.core.binary;

import java.util.ArrayList;

public class SessionResults {

  private final ArrayList<PatchResult> _successful = new ArrayList<PatchResult>();
  private final ArrayList<PatchResult> _failed = new ArrayList<PatchResult>();
  private final ArrayList<PatchResult> _skipped = new ArrayList<PatchResult>();

  public ArrayList<PatchResult> getSuccessfulPatches() {
    return _successful;
  }

  public ArrayList<PatchResult> getFailedPatches() {
    return _failed;
  }

  public ArrayList<PatchResult> getSkippedPatches() {
    return _skipped;
  }

  void addAll(SessionResults results) {
    _successful.addAll(results._successful);
    _failed.addAll(results._failed);
    _skipped.addAll(results._skipped);
  }

  public String collectSessionSummary() {
    return "Successful patches: " + _successful + "\nFailed patches: " + _failed + "\nSkipped patches: " + _skipped;
  }
}
