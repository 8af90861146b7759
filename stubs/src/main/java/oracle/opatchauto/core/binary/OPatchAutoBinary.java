/*
 * Stand-in for the patch tool's binary patching engine. Applying a patch copies its files over
 * the home and records it there (see OPatchContext): the patch's metadata, the list of its files
 * and a backup of the home files it replaced. Rolling back restores the backup and removes the
 * record. A patch conflicts with an applied one that has a file in common; with force-conflict the
 * applied one is rolled back first. In analyze mode nothing changes.
 */
package oracle.opatchauto.core.binary;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.opatch.opatchsdk.OPatchContext;

public class OPatchAutoBinary {

  private static final String FILE_LIST = "files.txt";
  private static final String BACKUP = "backup";

  private final PatchingSessionOptions _options;

  public OPatchAutoBinary(PatchingSessionOptions options) {
    _options = options;
  }

  public SessionResults apply(SessionPatches patches) {
    OPatchContext context = OPatchContext.getContext(_options.getTarget().getOracleHome());
    SessionResults results = new SessionResults();
    for (File patch : patches.getPatches()) {
      String id = SessionPatches.getPatchId(patch);
      try {
        if (context.getPatchRecord(id).isDirectory()) {
          results.getSkippedPatches().add(new PatchResult(id, "already applied"));
          continue;
        }
        Path files = new File(patch, SessionPatches.PATCH_FILES).toPath();
        List<String> paths = new ArrayList<String>();
        if (Files.isDirectory(files)) {
          try (Stream<Path> walk = Files.walk(files)) {
            paths = walk.filter(Files::isRegularFile).map(p -> files.relativize(p).toString()).collect(Collectors.toList());
          }
        }
        List<String> conflicts = getConflicts(context, paths);
        if (!conflicts.isEmpty() && !_options.isForceConflict()) {
          results.getFailedPatches().add(new PatchResult(id, "conflicts with " + conflicts));
          continue;
        }
        if (!_options.isAnalyze()) {
          for (String conflict : conflicts) {
            rollback(context, conflict);
          }
          File record = context.getPatchRecord(id);
          for (String path : paths) {
            Path target = context.getHome().toPath().resolve(path);
            if (Files.exists(target)) {
              copy(target, new File(new File(record, BACKUP), path).toPath());
            }
            copy(files.resolve(path), target);
          }
          Files.createDirectories(record.toPath());
          Files.write(new File(record, FILE_LIST).toPath(), paths, StandardCharsets.UTF_8);
          Path metadata = new File(patch, SessionPatches.PATCH_METADATA).toPath();
          try (Stream<Path> walk = Files.walk(metadata)) {
            for (Path path : (Iterable<Path>) walk.filter(Files::isRegularFile)::iterator) {
              copy(path, record.toPath().resolve(SessionPatches.PATCH_METADATA).resolve(metadata.relativize(path).toString()));
            }
          }
        }
        results.getSuccessfulPatches().add(new PatchResult(id, null));
      } catch (IOException e) {
        results.getFailedPatches().add(new PatchResult(id, e.toString()));
      }
    }
    return results;
  }

  /**
   * Rolls back the patches registered by id and those added as folders.
   */
  public SessionResults rollback(SessionPatches patches) {
    OPatchContext context = OPatchContext.getContext(_options.getTarget().getOracleHome());
    SessionResults results = new SessionResults();
    List<String> ids = new ArrayList<String>(patches.getRollbackPatchIds());
    for (File patch : patches.getPatches()) {
      ids.add(SessionPatches.getPatchId(patch));
    }
    for (String id : ids) {
      try {
        if (!context.getPatchRecord(id).isDirectory()) {
          results.getSkippedPatches().add(new PatchResult(id, "not applied"));
          continue;
        }
        if (!_options.isAnalyze()) {
          rollback(context, id);
        }
        results.getSuccessfulPatches().add(new PatchResult(id, null));
      } catch (IOException e) {
        results.getFailedPatches().add(new PatchResult(id, e.toString()));
      }
    }
    return results;
  }

  private List<String> getConflicts(OPatchContext context, List<String> paths) throws IOException {
    List<String> conflicts = new ArrayList<String>();
    for (String applied : context.getAppliedPatchIds()) {
      List<String> appliedPaths = Files.readAllLines(new File(context.getPatchRecord(applied), FILE_LIST).toPath());
      if (appliedPaths.stream().anyMatch(paths::contains)) {
        conflicts.add(applied);
      }
    }
    return conflicts;
  }

  private void rollback(OPatchContext context, String id) throws IOException {
    File record = context.getPatchRecord(id);
    for (String path : Files.readAllLines(new File(record, FILE_LIST).toPath(), StandardCharsets.UTF_8)) {
      Path backup = new File(new File(record, BACKUP), path).toPath();
      Path target = context.getHome().toPath().resolve(path);
      if (Files.exists(backup)) {
        copy(backup, target);
      } else {
        Files.deleteIfExists(target);
      }
    }
    try (Stream<Path> walk = Files.walk(record.toPath())) {
      for (Path path : (Iterable<Path>) walk.sorted((a, b) -> b.compareTo(a))::iterator) {
        Files.delete(path);
      }
    }
  }

  private static void copy(Path source, Path target) throws IOException {
    Files.createDirectories(target.getParent());
    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
  }
}
