/*
 * JAXB binding of a component element: its name attribute and its group-ref children. The children
 * name groups by id rather than holding them.
 */
package com.oracle.cie.common.xml.stringsubs;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A component of a stringsubs definition: the groups applied for it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "componentType")
public class ComponentType
{
    /**
     * Starts empty, so a component with no group-ref children yields an empty list rather than
     * null; the getter returns this live list.
     */
    @XmlElement(name = "group-ref")
    protected List<GroupRefType> groupRefs = new ArrayList<GroupRefType>();
    @XmlAttribute(name = "name")
    protected String name;

    public List<GroupRefType> getGroupRefs()
    {
        return groupRefs;
    }

    public String getName()
    {
        return name;
    }
}
