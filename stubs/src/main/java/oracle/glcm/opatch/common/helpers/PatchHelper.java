/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Where patches and patch inventories live: the patches of a home are recorded in
 * <home>/inventory/patches/<patch id> (by the binary patching stand-in, oracle.opatchauto), the
 * patch inventory of an instance is <instance>/config/patching/patch-config-inventory.properties.
 */
package oracle.glcm.opatch.common.helpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import oracle.glcm.opatch.common.api.BasePatchFactory;
import oracle.glcm.opatch.common.api.InvalidPatchMetadataException;
import oracle.glcm.opatch.common.api.Patch;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchNotFoundException;
import oracle.glcm.opatch.common.api.PatchType;

import oracle.opatch.opatchsdk.OPatchContext;

public class PatchHelper
{
    private static final Map<String, Patch> _cache = new ConcurrentHashMap<String, Patch>();

    /**
     * @return The patches of the type that the patch holds, by id; a single patch holds itself.
     */
    public static Map<String, Patch> getAllPatches(Patch patch, PatchType type)
    {
        return Collections.singletonMap(patch.getPatchId(), patch);
    }

    public static String getDomainConfigInventoryDirLocation(String instanceLocation)
    {
        return new File(instanceLocation, "config/patching").getPath();
    }

    public static String getPatchConfigInventoryFileLocation(String instanceLocation)
    {
        return new File(getDomainConfigInventoryDirLocation(instanceLocation), "patch-config-inventory.properties").getPath();
    }

    public static String getOneoffsDirectoryPath(String home)
    {
        return new File(home, OPatchContext.PATCH_RECORDS).getPath();
    }

    public static Patch getCachedPatch(String patchId)
    {
        return _cache.get(patchId);
    }

    public static void cachePatch(Patch patch)
    {
        _cache.put(patch.getPatchId(), patch);
    }

    public static List<Patch> getPatchesInOH(String home)
        throws PatchNotFoundException, PatchMetadataLoadingException, InvalidPatchMetadataException
    {
        List<Patch> patches = new ArrayList<Patch>();
        File[] records = new File(getOneoffsDirectoryPath(home)).listFiles(File::isDirectory);
        if (records != null)
        {
            Arrays.sort(records);
            for (File record : records)
            {
                patches.add(BasePatchFactory.instance().createPatch(record.getPath()));
            }
        }
        return patches;
    }

    public static List<String> getPatchIds(List<Patch> patches)
    {
        List<String> ids = new ArrayList<String>();
        for (Patch patch : patches)
        {
            ids.add(patch.getPatchId());
        }
        return ids;
    }
}
