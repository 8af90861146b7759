/*
 * Stand-in for the installer driver of the database system-model SDK: file ownership on this host.
 */
package oracle.dbsysmodel.driver.sdk.productdriver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class OUIDriver {

  /**
   * @return the name of the owner of the file, or null when it does not exist or cannot be read.
   */
  public static String checkFileOwner(File file) {
    try {
      return Files.getOwner(file.toPath()).getName();
    } catch (IOException e) {
      return null;
    }
  }
}
