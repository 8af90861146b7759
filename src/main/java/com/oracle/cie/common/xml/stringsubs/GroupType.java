/*
 * JAXB binding of a group element: the id that group-ref elements point at and the file children
 * it lists, in document order.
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
 * A group of files to substitute in.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "groupType")
public class GroupType
{
    /**
     * Initialised empty, so a group without file children yields an empty list rather than null.
     */
    @XmlElement(name = "file")
    protected List<FileType> files = new ArrayList<FileType>();
    @XmlAttribute(name = "id", required = true)
    protected String id;

    public List<FileType> getFiles()
    {
        return files;
    }

    public String getId()
    {
        return id;
    }
}
