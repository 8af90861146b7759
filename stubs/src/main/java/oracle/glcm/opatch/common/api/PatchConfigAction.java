/*
 * Stand-in for the patch tool's patch-metadata library (oracle.glcm.opatch.common), which no
 * registry serves. A configuration action a patch runs on deployment, tagged with the component
 * it comes from, with its id and the phases (categories such as "offline") it runs in.
 */
package oracle.glcm.opatch.common.api;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

@XmlAccessorType(XmlAccessType.FIELD)
public class PatchConfigAction
{
    @XmlAttribute(name = "id")
    private String _id;

    @XmlElement(name = "category")
    private List<String> _categories = new ArrayList<String>();

    @XmlAttribute(name = "component-name")
    private String _componentName;

    @XmlAttribute(name = "component-version")
    private String _componentVersion;

    @XmlAttribute(name = "patch-uptime-option")
    private String _patchUptimeOption;

    public void setComponentName(String componentName)
    {
        _componentName = componentName;
    }

    public void setComponentVersion(String componentVersion)
    {
        _componentVersion = componentVersion;
    }

    public String getPatchUptimeOption()
    {
        return _patchUptimeOption;
    }

    public String getId()
    {
        return _id;
    }

    public List<String> getCategory()
    {
        return _categories;
    }
}
