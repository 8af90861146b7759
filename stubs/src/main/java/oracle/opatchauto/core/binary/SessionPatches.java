/*
 * Stand-in for the patch tool's binary patching engine: the patches of a session. A patch is a
 * folder holding patch.properties with its "id", and a folder "files" whose tree is laid over the
 * home.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class SessionPatches {

  public static final String PATCH_PROPERTIES = "patch.properties";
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
    Properties properties = new Properties();
    try (InputStream in = new FileInputStream(new File(location, PATCH_PROPERTIES))) {
      properties.load(in);
    } catch (IOException e) {
      return null;
    }
    String id = properties.getProperty("id", "").trim();
    return id.isEmpty() ? null : id;
  }

  public SessionResults addPatch(String location) {
    SessionResults results = new SessionResults();
    String id = getPatchId(new File(location));
    if (id == null) {
      results.getFailedPatches().add(new PatchResult(location, "no " + PATCH_PROPERTIES + " with an id"));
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
