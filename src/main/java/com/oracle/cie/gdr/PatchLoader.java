package com.oracle.cie.gdr;

import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Finds the patches present for components in a meta-data home: the non-empty directories, named
 * by patch id, under the "patches" directory of each component's archive directory.
 */
public class PatchLoader
{
    private final Set<String> _patches = new LinkedHashSet<String>();

    public PatchLoader(MetaDataHome metaDataHome, List<ComponentReference> componentRefs)
    {
        File root = metaDataHome.isShiphome() ? metaDataHome.getComponentMetaDataHome() : metaDataHome.getStageDir();
        for (ComponentReference ref : componentRefs)
        {
            File patchesDir = new File(ComponentHelper.getInstance().getComponentArchiveDir(root, ref),
                                       ComponentHelper.COMPONENT_PATCHES_DIR);
            File[] patchDirs = patchesDir.listFiles(File::isDirectory);
            if (patchDirs != null)
            {
                for (File patchDir : patchDirs)
                {
                    String[] content = patchDir.list();
                    if (content != null && content.length > 0)
                    {
                        _patches.add(patchDir.getName());
                    }
                }
            }
        }
    }

    /**
     * @return the ids of the patches found.
     */
    public Collection<String> getPatches()
    {
        return _patches;
    }
}
