/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. The deployment metadata of a patch (patchDeploy.xml): readme steps, patch
 * notes, whether instances must shut down, the uptime option and the configuration actions.
 */
package oracle.glcm.opatch.common.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

public interface PatchDeployArtifact
{
    BackportPatchNotes getBackportPatchNotes();

    void setBackportPatchNotes(BackportPatchNotes notes);

    BackportReadmePreinstall getBackportReadmePreinstall();

    void setBackportReadmePreinstall(BackportReadmePreinstall steps);

    BackportReadmePostinstall getBackportReadmePostinstall();

    void setBackportReadmePostinstall(BackportReadmePostinstall steps);

    String getInstanceShutdown();

    void setInstanceShutdown(String instanceShutdown);

    String getPatchUptimeOption();

    void setPatchUptimeOption(String patchUptimeOption);

    /**
     * @return The live, modifiable list of actions.
     */
    List<PatchConfigAction> getPatchConfigAction();

    void setUpid(String upid);

    void setPatchId(String patchId);

    void save(String path) throws PatchMetadataWritingException;

    @XmlAccessorType(XmlAccessType.FIELD)
    class BackportPatchNotes
    {
        @XmlElement(name = "note")
        private List<String> _notes = new ArrayList<String>();

        public Collection<String> getBackportPatchNote()
        {
            return _notes;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    class BackportReadmePreinstall
    {
        @XmlElement(name = "step")
        private List<String> _steps = new ArrayList<String>();

        public Collection<String> getBackportReadmePreinstall()
        {
            return _steps;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    class BackportReadmePostinstall
    {
        @XmlElement(name = "step")
        private List<String> _steps = new ArrayList<String>();

        public Collection<String> getBackportReadmePostinstall()
        {
            return _steps;
        }
    }
}
