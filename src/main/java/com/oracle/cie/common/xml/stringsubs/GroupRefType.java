/*
 * JAXB binding of a group-ref element; its id names a group of the same definition by that group's
 * id attribute.
 */
package com.oracle.cie.common.xml.stringsubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A reference to a group by its id.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "group-refType")
public class GroupRefType
{
    @XmlAttribute(name = "id", required = true)
    protected String id;

    public String getId()
    {
        return id;
    }
}
