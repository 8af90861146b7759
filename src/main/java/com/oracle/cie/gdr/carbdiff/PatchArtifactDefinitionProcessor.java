/*
 * Groups components by the patch id carried on their file maps and builds one patch artifact
 * definition document per id, then saves each one. The singleton holds no state: each call uses
 * its own insertion-ordered map, so documents are saved in the order their patch ids were first
 * seen. A component may only add to the document of its own patch id.
 */
package com.oracle.cie.gdr.carbdiff;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.pad.PatchArtifactDefinition;

import java.io.File;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Writes the patch artifact definition of each patch the packaged components belong to (the
 * patch id their file maps carry): &lt;dir&gt;/&lt;patch id&gt;.xml, with a carb-info per component
 * giving its base carb and, as patched-artifact, its carb of the patch.
 */
public class PatchArtifactDefinitionProcessor
{
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pad";
    public static final String PATCH_ARTIFACT_DEFINITION = "patch-artifact-definition";
    public static final String CARB_GROUP = "com.oracle.cie.gdr.carb";
    /**
     * The patch id is appended after the trailing dot, for example patch "123" gives group
     * "com.oracle.cie.gdr.patch.carb.123".
     */
    public static final String PATCH_CARB_GROUP = "com.oracle.cie.gdr.patch.carb.";

    private static final PatchArtifactDefinitionProcessor _instance = new PatchArtifactDefinitionProcessor();

    private PatchArtifactDefinitionProcessor()
    {
    }

    public static PatchArtifactDefinitionProcessor getInstance()
    {
        return _instance;
    }

    /**
     * Writes nothing when no component is part of a patch.
     */
    public void processPatchArtifactDefinitions(File dir, Collection<Component> components) throws DataHandlerException
    {
        // One class loader both finds the data handler provider and is passed to the document it
        // creates.
        ClassLoader loader = PatchArtifactDefinition.class.getClassLoader();
        Map<String, PatchArtifactDefinition> definitions = new LinkedHashMap<String, PatchArtifactDefinition>();
        for (Component component : components)
        {
            String patchId = null;
            for (FileMap fileMap : component.getFileMaps())
            {
                // The first patch file map's id wins. Later patch file maps of the same component
                // are ignored, even when their id differs.
                patchId = patchId == null && fileMap.isPatch() ? fileMap.getPatch() : patchId;
            }
            // Components with no patch file map appear in no definition.
            if (patchId == null)
            {
                continue;
            }
            PatchArtifactDefinition definition = definitions.get(patchId);
            if (definition == null)
            {
                definition = new PatchArtifactDefinition(DataHandlerSpi.getDataHandlerProvider(loader).create(NAMESPACE, PATCH_ARTIFACT_DEFINITION, loader));
                definitions.put(patchId, definition);
            }
            // Each component adds one carb-info, so components sharing a patch id end up in one
            // document.
            IDataHandler carbInfo = definition.getDataHandler().addComplexValue("carb-info");
            setCoordinates(carbInfo, CARB_GROUP, component);
            setCoordinates(carbInfo.addComplexValue("patched-artifact"), PATCH_CARB_GROUP + patchId, component);
        }
        for (Map.Entry<String, PatchArtifactDefinition> entry : definitions.entrySet())
        {
            // The directory is created only when at least one definition exists to save.
            dir.mkdirs();
            entry.getValue().getDataHandler().save(new File(dir, entry.getKey() + ".xml"));
        }
    }

    private static void setCoordinates(IDataHandler artifact, String group, Component component)
    {
        // The artifact coordinates come from the component's name and version alone.
        artifact.setAttributeValue("group", group);
        artifact.setAttributeValue("artifact-id", component.getName());
        artifact.setAttributeValue("version", component.getVersion());
    }
}
