/*
 * Stand-in for the patch tool's binary patching engine: the patches of a session. A patch is a
 * folder holding its metadata in "etc" (read by the patch-metadata stand-in,
 * oracle.glcm.opatch.common) and a folder "files" whose tree is laid over the home.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import oracle.glcm.opatch.common.api.BasePatchFactory;

public class SessionPatches {

  public static final String PATCH_METADATA = "etc";
  public static final String PATCH_FILES = "files";

  private final List<File> _patches = new ArrayList<File>();
  private final List<String> _rollbackPatchIds = new ArrayList<String>();

  public static boolean isPatchValid(String location) {
    return getPatchId(new File(location)) != null;
  }

  /**
   * @return the id of the patch in the folder, or null when it holds no patch.
   */
  static String getPatchId(File location) {
    try {
      return BasePatchFactory.instance().createPatch(location.getPath()).getPatchId();
    } catch (Exception e) {
      return null;
    }
  }

  public SessionResults addPatch(String location) {
    SessionResults results = new SessionResults();
    String id = getPatchId(new File(location));
    if (id == null) {
      results.getFailedPatches().add(new PatchResult(location, "no patch metadata"));
    } else {
      _patches.add(new File(location));
      results.getSuccessfulPatches().add(new PatchResult(id, null));
    }
    return results;
  }

  /**
   * Adds each folder of the location as a patch.
   */
  public SessionResults addParentLocn(String location) {
    SessionResults results = new SessionResults();
    File[] folders = new File(location).listFiles(File::isDirectory);
    if (folders != null) {
      Arrays.sort(folders);
      for (File folder : folders) {
        results.addAll(addPatch(folder.getPath()));
      }
    }
    return results;
  }

  public void registerRollbackPatchIDs(ArrayList<String> patchIds) {
    _rollbackPatchIds.addAll(patchIds);
  }

  List<File> getPatches() {
    return _patches;
  }

  List<String> getRollbackPatchIds() {
    return _rollbackPatchIds;
  }
}
