/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Reads a patch from the metadata file in its directory (see PatchInventory).
 */
package oracle.glcm.opatch.common.api;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

public class BasePatchFactory implements PatchFactory
{
    private static final BasePatchFactory _instance = new BasePatchFactory();

    public static PatchFactory instance()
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
        return patch;
    }
}
