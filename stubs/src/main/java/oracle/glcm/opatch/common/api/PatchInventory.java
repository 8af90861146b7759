/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. The metadata file of a patch, etc/config/inventory.xml in the patch directory:
 *
 *   <patch-inventory patch-id="1234">
 *     <component name="oracle.core" version="12.2.1.4.0" required="true"/>
 *   </patch-inventory>
 */
package oracle.glcm.opatch.common.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "patch-inventory")
@XmlAccessorType(XmlAccessType.FIELD)
public class PatchInventory implements Patch
{
    /** The metadata file, relative to the patch directory. */
    public static final String FILE = "etc/config/inventory.xml";

    @XmlAttribute(name = "patch-id")
    private String _patchId;

    @XmlElement(name = "component")
    private List<Component> _components = new ArrayList<Component>();

    private transient List<PatchDeployArtifact> _patchDeployArtifacts = new ArrayList<PatchDeployArtifact>();

    public String getPatchId()
    {
        return _patchId;
    }

    public Collection<Component> getComponents()
    {
        return _components;
    }

    public List<PatchDeployArtifact> getPatchDeployArtifacts()
    {
        return _patchDeployArtifacts;
    }

    /**
     * Patches are equal by their id.
     */
    @Override
    public boolean equals(Object o)
    {
        return o instanceof Patch && _patchId != null && _patchId.equals(((Patch) o).getPatchId());
    }

    @Override
    public int hashCode()
    {
        return _patchId != null ? _patchId.hashCode() : 0;
    }

    /**
     * A component a patch applies to; a required one must be present for the patch to apply.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    public static class Component
    {
        @XmlAttribute(name = "name")
        private String _name;

        @XmlAttribute(name = "version")
        private String _version;

        @XmlAttribute(name = "required")
        private boolean _required;

        public String getName()
        {
            return _name;
        }

        public String getVersion()
        {
            return _version;
        }

        public boolean isRequired()
        {
            return _required;
        }
    }
}
