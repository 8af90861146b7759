/*
 * JAXB binding of one substitution pair, read from the before and after attributes of a
 * change-pair element.
 */
package com.oracle.cie.common.xml.stringsubs;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A text to replace and its replacement; the replacement may hold %variables%.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "change-pairType")
public class ChangePairType
{
    /**
     * There are no setters; the values arrive by unmarshalling through field access.
     */
    @XmlAttribute(name = "before", required = true)
    protected String before;
    @XmlAttribute(name = "after", required = true)
    protected String after;

    public String getBefore()
    {
        return before;
    }

    public String getAfter()
    {
        return after;
    }
}
