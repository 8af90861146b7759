/*
 * Stand-in for the patch tool's SDK: the context of the home being patched. A home records each
 * patch applied to it in the folder inventory/patches/<patch id>.
 */
package oracle.opatch.opatchsdk;

import java.io.File;

public class OPatchContext {

  public static final String PATCH_RECORDS = "inventory/patches";

  private static OPatchContext _reference;

  private final File _home;

  private OPatchContext(File home) {
    _home = home;
  }

  /**
   * @return the context of the home, made anew when the last one was of another home or destroyed.
   */
  public static synchronized OPatchContext getContext(String home) {
    if (_reference == null || !_reference._home.equals(new File(home))) {
      _reference = new OPatchContext(new File(home));
    }
    return _reference;
  }

  public static synchronized void destroyContextReference() throws OPatchException {
    _reference = null;
  }

  public File getHome() {
    return _home;
  }

  public File getPatchRecord(String patchId) {
    return new File(new File(_home, PATCH_RECORDS), patchId);
  }

  public String[] getAppliedPatchIds() {
    String[] ids = new File(_home, PATCH_RECORDS).list();
    return ids != null ? ids : new String[0];
  }
}
