package com.oracle.cie.common.xml.stringsubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A string substitution definition: components that name the groups they apply, groups that list
 * the files to change, and the change pairs (text before, text after) applied to those files.
 * <pre>
 * &lt;stringsubs-def name="core" version="1.0"&gt;
 *   &lt;component name="core_1.0"&gt;&lt;group-ref id="scripts"/&gt;&lt;/component&gt;
 *   &lt;group id="scripts"&gt;&lt;file path="%ORACLE_HOME%/bin/env.sh"/&gt;&lt;/group&gt;
 *   &lt;change-pair before="@ORACLE_HOME@" after="%ORACLE_HOME%"/&gt;
 * &lt;/stringsubs-def&gt;
 * </pre>
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "stringsubs-defType", propOrder = {"components", "groups", "changePairs"})
@XmlRootElement(name = "stringsubs-def")
public class StringsubsDefinition
{
    @XmlElement(name = "component")
    protected List<ComponentType> components = new ArrayList<ComponentType>();
    @XmlElement(name = "group")
    protected List<GroupType> groups = new ArrayList<GroupType>();
    @XmlElement(name = "change-pair")
    protected List<ChangePairType> changePairs = new ArrayList<ChangePairType>();

    public List<ComponentType> getComponents()
    {
        return components;
    }

    public List<GroupType> getGroups()
    {
        return groups;
    }

    public List<ChangePairType> getChangePairs()
    {
        return changePairs;
    }
}
