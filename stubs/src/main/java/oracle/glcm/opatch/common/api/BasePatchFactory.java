/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Reads a patch from the metadata files in its directory (see PatchInventory),
 * and the patch inventory of an instance (see DomainConfigInventory).
 */
package oracle.glcm.opatch.common.api;

import java.io.File;
import java.io.IOException;

import oracle.glcm.opatch.common.helpers.PatchHelper;
import oracle.glcm.opatch.common.impl.PatchDeployArtifactImpl;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class BasePatchFactory implements PatchFactory
{
    /** The deployment metadata file, relative to the patch directory. */
    public static final String PATCH_DEPLOY = "etc/config/patchDeploy.xml";

    private static final BasePatchFactory _instance = new BasePatchFactory();

    public static BasePatchFactory instance()
    {
        return _instance;
    }

    public Patch createPatch(String patchLocation)
        throws PatchNotFoundException, PatchMetadataLoadingException, InvalidPatchMetadataException
    {
        File file = new File(patchLocation, PatchInventory.FILE);
        if (!file.isFile())
        {
            throw new PatchNotFoundException("No patch metadata at " + file);
        }
        PatchInventory patch;
        try
        {
            patch = (PatchInventory) JAXBContext.newInstance(PatchInventory.class).createUnmarshaller().unmarshal(file);
        }
        catch (JAXBException e)
        {
            throw new PatchMetadataLoadingException("Unable to read patch metadata " + file, e);
        }
        if (patch.getPatchId() == null || patch.getPatchId().trim().isEmpty())
        {
            throw new InvalidPatchMetadataException("No patch id in " + file);
        }
        for (PatchInventory.Component component : patch.getComponents())
        {
            if (component.getName() == null || component.getVersion() == null)
            {
                throw new InvalidPatchMetadataException("A component without name or version in " + file);
            }
        }
        File patchDeploy = new File(patchLocation, PATCH_DEPLOY);
        if (patchDeploy.isFile())
        {
            patch.getPatchDeployArtifacts().add(new PatchDeployArtifactImpl(patchDeploy.getPath()));
        }
        return patch;
    }

    /**
     * @param instanceLocation The instance whose inventory file is read; a missing file is empty.
     */
    public DomainConfigInventory getDomainConfigInventory(String instanceLocation) throws IOException
    {
        return new DomainConfigInventory(new File(PatchHelper.getPatchConfigInventoryFileLocation(instanceLocation)));
    }
}
