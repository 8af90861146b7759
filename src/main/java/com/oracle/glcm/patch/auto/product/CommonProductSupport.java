/*
 * Supplies the shared parts of product support. The product types are loaded once from the
 * subclass and cached. A check requires each home on this host to be a folder. Homes on local disk
 * can be copied, imaged and restored. Cloning refuses an existing target, while applying a clone
 * or an image deletes the target home first and rebuilds it. imageHome walks the home into a zip
 * that keeps Unix modes and stores symbolic links as entries, and applyHomeImage unzips it and
 * turns those entries back into links.
 */
package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.DirectoryCopy;
import com.oracle.cie.common.util.ZipHelper;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.OPatchAutoHelper;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.topology.Home;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Shared product support: the product types, the checks every session passes, and the copying
 * and imaging of homes on local files. An image is a zip file of the home with its file modes,
 * without the image file itself and the folder of a remote run's temporary files.
 */
public abstract class CommonProductSupport implements ProductSupport {

  private Set<ProductType> _productTypes;

  protected abstract Set<ProductType> loadProductTypes();

  /**
   * synchronized so that concurrent first calls load the types only once. If loadProductTypes
   * returns null, every call loads again.
   */
  public synchronized Set<ProductType> getProductTypes() {
    if (_productTypes == null) {
      _productTypes = loadProductTypes();
    }
    return _productTypes;
  }

  /**
   * @return null: plans have no description unless a product gives one.
   */
  public String getPatchPlanDescription(String patchPlan) {
    return null;
  }

  /**
   * Every home on this host must exist.
   */
  public void validatePatchSession(PatchSession patchSession) throws OPatchAutoException {
    for (Home home : patchSession.getTopology().getHomes()) {
      // Homes on remote hosts are not checked, as their paths are not on this file system.
      if (!home.getHost().isRemote() && !new File(home.getLocation()).isDirectory()) {
        throw new OPatchAutoException("68003", home.getLocation());
      }
    }
  }

  public void cloneHome(File sourceHome, File destHome) throws OPatchAutoException {
    if (destHome.exists()) {
      throw new OPatchAutoException("68005", sourceHome, destHome);
    }
    try {
      DirectoryCopy.copy(sourceHome, destHome, null);
    } catch (IOException e) {
      throw new OPatchAutoException("68006", e, sourceHome, destHome);
    }
  }

  public void applyClonedHome(File clonedHome, File destHome) throws OPatchAutoException {
    try {
      // The home is removed before the copy starts, so a copy that fails leaves it partial or
      // empty.
      Delete.delete(destHome);
      DirectoryCopy.copy(clonedHome, destHome, null);
    } catch (IOException e) {
      throw new OPatchAutoException("68006", e, clonedHome, destHome);
    }
  }

  public void imageHome(File sourceHome, File imageFile, String invPtrLoc) throws OPatchAutoException {
    Path source = sourceHome.toPath();
    try (Stream<Path> paths = Files.walk(source)) {
      Files.createDirectories(imageFile.getAbsoluteFile().getParentFile().toPath());
      try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(imageFile)) {
        Path tmp = source.resolve(OPatchAutoHelper.OPATCHAUTO_TMP_DIR_NAME);
        Path image = imageFile.toPath().toAbsolutePath();
        // skip(1) drops the home itself, whose relative name would be empty. The temp folder of
        // remote runs and the image file, when it is written inside the home, are left out so the
        // zip never holds itself.
        for (Path path : (Iterable<Path>) paths.skip(1).filter(p -> !p.startsWith(tmp) && !p.toAbsolutePath().equals(image))::iterator) {
          String name = source.relativize(path).toString().replace('\\', '/');
          boolean link = Files.isSymbolicLink(path);
          // A link entry is built from its name only, so nothing follows the link. Its content is
          // the link's target text, written below.
          ZipArchiveEntry entry = link ? new ZipArchiveEntry(name) : new ZipArchiveEntry(path.toFile(), name);
          // The mode is read with NOFOLLOW_LINKS, so a link keeps its own mode, type bits
          // included. Those bits are what isUnixSymlink finds when the image is applied. On a
          // store without the unix view, no mode is set.
          if (Files.getFileStore(path.getParent()).supportsFileAttributeView("unix")) {
            entry.setUnixMode((Integer) Files.getAttribute(path, "unix:mode", LinkOption.NOFOLLOW_LINKS));
          }
          zip.putArchiveEntry(entry);
          if (link) {
            zip.write(Files.readSymbolicLink(path).toString().getBytes(StandardCharsets.UTF_8));
          } else if (Files.isRegularFile(path)) {
            Files.copy(path, zip);
          }
          zip.closeArchiveEntry();
        }
      }
    } catch (IOException e) {
      throw new OPatchAutoException("68007", e, sourceHome, imageFile);
    }
  }

  public void applyHomeImage(File imageFile, File destHome, String invPtrLoc) throws OPatchAutoException {
    try {
      Delete.delete(destHome);
      ZipHelper.unzip(imageFile, destHome);
      // ZipHelper writes a link entry as a file that holds the link's target: make it the link again
      try (ZipFile zip = new ZipFile(imageFile)) {
        for (ZipArchiveEntry entry : Collections.list(zip.getEntries())) {
          if (entry.isUnixSymlink() && !entry.isDirectory()) {
            Path link = destHome.toPath().resolve(entry.getName());
            // The file that unzip left at the link's path is deleted first, because
            // createSymbolicLink fails when the path exists.
            Files.delete(link);
            Files.createSymbolicLink(link, Paths.get(zip.getUnixSymlink(entry)));
          }
        }
      }
    } catch (IOException e) {
      throw new OPatchAutoException("68008", e, imageFile, destHome);
    }
  }
}
