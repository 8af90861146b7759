/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. Reads and writes patchDeploy.xml:
 *
 *   <patch-deploy upid="..." patch-id="...">
 *     <instance-shutdown>Y</instance-shutdown>
 *     <patch-uptime-option>FMW_ROLLING_SESSION</patch-uptime-option>
 *     <backport-patch-notes><note>...</note></backport-patch-notes>
 *     <backport-readme-preinstall><step>...</step></backport-readme-preinstall>
 *     <backport-readme-postinstall><step>...</step></backport-readme-postinstall>
 *     <patch-config-action component-name="..." component-version="..." patch-uptime-option="..."/>
 *   </patch-deploy>
 */
package oracle.glcm.opatch.common.impl;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import oracle.glcm.opatch.common.api.PatchConfigAction;
import oracle.glcm.opatch.common.api.PatchDeployArtifact;
import oracle.glcm.opatch.common.api.PatchMetadataLoadingException;
import oracle.glcm.opatch.common.api.PatchMetadataWritingException;

public class PatchDeployArtifactImpl implements PatchDeployArtifact
{
    private Content _content;

    /**
     * @param path The patchDeploy.xml to read, or null for an empty one.
     */
    public PatchDeployArtifactImpl(String path) throws PatchMetadataLoadingException
    {
        if (path == null)
        {
            _content = new Content();
            return;
        }
        try
        {
            _content = (Content) JAXBContext.newInstance(Content.class).createUnmarshaller().unmarshal(new File(path));
        }
        catch (JAXBException | IllegalArgumentException e)
        {
            throw new PatchMetadataLoadingException("Unable to read " + path, e);
        }
    }

    public BackportPatchNotes getBackportPatchNotes()
    {
        return _content._notes;
    }

    public void setBackportPatchNotes(BackportPatchNotes notes)
    {
        _content._notes = notes;
    }

    public BackportReadmePreinstall getBackportReadmePreinstall()
    {
        return _content._preinstall;
    }

    public void setBackportReadmePreinstall(BackportReadmePreinstall steps)
    {
        _content._preinstall = steps;
    }

    public BackportReadmePostinstall getBackportReadmePostinstall()
    {
        return _content._postinstall;
    }

    public void setBackportReadmePostinstall(BackportReadmePostinstall steps)
    {
        _content._postinstall = steps;
    }

    public String getInstanceShutdown()
    {
        return _content._instanceShutdown;
    }

    public void setInstanceShutdown(String instanceShutdown)
    {
        _content._instanceShutdown = instanceShutdown;
    }

    public String getPatchUptimeOption()
    {
        return _content._patchUptimeOption;
    }

    public void setPatchUptimeOption(String patchUptimeOption)
    {
        _content._patchUptimeOption = patchUptimeOption;
    }

    public List<PatchConfigAction> getPatchConfigAction()
    {
        return _content._actions;
    }

    public void setUpid(String upid)
    {
        _content._upid = upid;
    }

    public void setPatchId(String patchId)
    {
        _content._patchId = patchId;
    }

    public void save(String path) throws PatchMetadataWritingException
    {
        try
        {
            Marshaller marshaller = JAXBContext.newInstance(Content.class).createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
            File file = new File(path);
            if (file.getParentFile() != null)
            {
                file.getParentFile().mkdirs();
            }
            marshaller.marshal(_content, file);
        }
        catch (JAXBException e)
        {
            throw new PatchMetadataWritingException("Unable to write " + path, e);
        }
    }

    @XmlRootElement(name = "patch-deploy")
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(propOrder = {"_instanceShutdown", "_patchUptimeOption", "_notes", "_preinstall", "_postinstall", "_actions"})
    static class Content
    {
        @XmlAttribute(name = "upid")
        String _upid;
        @XmlAttribute(name = "patch-id")
        String _patchId;
        @XmlElement(name = "instance-shutdown")
        String _instanceShutdown;
        @XmlElement(name = "patch-uptime-option")
        String _patchUptimeOption;
        @XmlElement(name = "backport-patch-notes")
        BackportPatchNotes _notes;
        @XmlElement(name = "backport-readme-preinstall")
        BackportReadmePreinstall _preinstall;
        @XmlElement(name = "backport-readme-postinstall")
        BackportReadmePostinstall _postinstall;
        @XmlElement(name = "patch-config-action")
        List<PatchConfigAction> _actions = new ArrayList<PatchConfigAction>();
    }
}
