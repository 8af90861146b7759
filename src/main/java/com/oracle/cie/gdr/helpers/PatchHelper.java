package com.oracle.cie.gdr.helpers;

import com.oracle.cie.common.util.ZipHelper;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.PatchInventory;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;

/**
 * Unpacks patch archives and finds the patches in a directory: every directory holding the
 * metadata file of a patch (PatchInventory.FILE) is one, known by the patch id it declares.
 */
public class PatchHelper
{
  private static final PatchHelper _instance = new PatchHelper();

  private PatchHelper()
  {
  }

  /**
   * @param classLoader the class loader of the caller; one helper serves all.
   */
  public static PatchHelper getInstance(ClassLoader classLoader)
  {
    return _instance;
  }

  public void extractPatch(File patchZip, File destDir) throws GdrException
  {
    destDir.mkdirs();
    try
    {
      ZipHelper.unzip(patchZip, destDir);
    }
    catch(IOException e)
    {
      throw new GdrException("Unable to extract the patch " + patchZip + " into " + destDir, e);
    }
  }

  /**
   * @return the patch id of each patch found under the directory, with the patch's directory.
   */
  public Map<String, String> getPatchLocationMap(File dir) throws GdrException
  {
    Map<String, String> patches = new LinkedHashMap<String, String>();
    List<Path> patchDirs;
    try(Stream<Path> paths = Files.walk(dir.toPath()))
    {
      patchDirs = paths.filter(path -> new File(path.toFile(), PatchInventory.FILE).isFile()).sorted()
        .collect(Collectors.toList());
    }
    catch(IOException e)
    {
      throw new GdrException("Unable to search " + dir + " for patches", e);
    }
    for(Path patchDir : patchDirs)
    {
      try
      {
        patches.put(BasePatchFactory.instance().createPatch(patchDir.toString()).getPatchId(), patchDir.toString());
      }
      catch(PatchNotFoundException | PatchMetadataLoadingException | InvalidPatchMetadataException e)
      {
        throw new GdrException("Unable to read the patch at " + patchDir, e);
      }
    }
    return patches;
  }
}
