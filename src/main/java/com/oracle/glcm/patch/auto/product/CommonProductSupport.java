package com.oracle.glcm.patch.auto.product;

import com.oracle.cie.common.util.Delete;
import com.oracle.glcm.patch.auto.OPatchAutoException;
import com.oracle.glcm.patch.auto.session.PatchSession;
import com.oracle.glcm.patch.auto.topology.Home;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Enumeration;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Shared product support: the product types, the checks every session passes, and the copying
 * and imaging of homes on local files. An image is a zip file that keeps the file modes.
 */
public abstract class CommonProductSupport implements ProductSupport {

  private Set<ProductType> _productTypes;

  protected abstract Set<ProductType> loadProductTypes();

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
      copy(sourceHome.toPath(), destHome.toPath());
    } catch (IOException e) {
      throw new OPatchAutoException("68006", e, sourceHome, destHome);
    }
  }

  public void applyClonedHome(File clonedHome, File destHome) throws OPatchAutoException {
    try {
      Delete.delete(destHome);
      copy(clonedHome.toPath(), destHome.toPath());
    } catch (IOException e) {
      throw new OPatchAutoException("68006", e, clonedHome, destHome);
    }
  }

  public void imageHome(File sourceHome, File imageFile, String invPtrLoc) throws OPatchAutoException {
    Path source = sourceHome.toPath();
    try (Stream<Path> paths = Files.walk(source)) {
      Files.createDirectories(imageFile.getAbsoluteFile().getParentFile().toPath());
      try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(imageFile)) {
        for (Path path : (Iterable<Path>) paths.skip(1)::iterator) {
          ZipArchiveEntry entry = new ZipArchiveEntry(path.toFile(), source.relativize(path).toString().replace('\\', '/'));
          if (Files.getFileStore(path).supportsFileAttributeView("unix")) {
            entry.setUnixMode((Integer) Files.getAttribute(path, "unix:mode", LinkOption.NOFOLLOW_LINKS));
          }
          zip.putArchiveEntry(entry);
          if (Files.isRegularFile(path)) {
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
    try (ZipFile zip = ZipFile.builder().setFile(imageFile).get()) {
      Delete.delete(destHome);
      Files.createDirectories(destHome.toPath());
      for (Enumeration<ZipArchiveEntry> entries = zip.getEntries(); entries.hasMoreElements();) {
        ZipArchiveEntry entry = entries.nextElement();
        Path path = destHome.toPath().resolve(entry.getName());
        if (entry.isDirectory()) {
          Files.createDirectories(path);
        } else {
          Files.createDirectories(path.getParent());
          try (InputStream in = zip.getInputStream(entry); OutputStream out = Files.newOutputStream(path)) {
            in.transferTo(out);
          }
        }
        if (entry.getUnixMode() != 0 && Files.getFileStore(path).supportsFileAttributeView("unix")) {
          Files.setAttribute(path, "unix:mode", entry.getUnixMode() & 07777);
        }
      }
    } catch (IOException e) {
      throw new OPatchAutoException("68008", e, imageFile, destHome);
    }
  }

  private static void copy(final Path source, final Path dest) throws IOException {
    Files.walkFileTree(source, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
        Files.copy(dir, dest.resolve(source.relativize(dir).toString()), StandardCopyOption.COPY_ATTRIBUTES);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
        Files.copy(file, dest.resolve(source.relativize(file).toString()), StandardCopyOption.COPY_ATTRIBUTES,
            LinkOption.NOFOLLOW_LINKS);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
