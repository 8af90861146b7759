package com.oracle.cie.gdr.xml.cpi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides information that describes a component.
 * 
 * <p>Java class for component-infoType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="component-infoType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://xmlns.oracle.com/cie/gdr/cpi}file-map-targets" minOccurs="0"/>
 *       &lt;/sequence>
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="version" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *       &lt;attribute name="generic" type="{http://www.w3.org/2001/XMLSchema}boolean" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "component-infoType", propOrder = { "fileMapTargets" })
public class ComponentInfoType
    implements Cloneable
{

    // With FIELD access, JAXB binds these fields directly; the getters and setters are not used
    // for binding.
    @XmlElement(name = "file-map-targets")
    protected FileMapTargetsType fileMapTargets;
    @XmlAttribute(name = "name", required = true)
    protected String name;
    @XmlAttribute(name = "version", required = true)
    protected String version;
    @XmlAttribute(name = "generic")
    protected Boolean generic;

    /**
     * Gets the value of the fileMapTargets property.
     * 
     * @return
     *     possible object is
     *     {@link FileMapTargetsType }
     *     
     */
    public FileMapTargetsType getFileMapTargets() {
        return fileMapTargets;
    }

    /**
     * Sets the value of the fileMapTargets property.
     * 
     * @param value
     *     allowed object is
     *     {@link FileMapTargetsType }
     *     
     */
    public void setFileMapTargets(FileMapTargetsType value) {
        this.fileMapTargets = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the version property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getVersion() {
        return version;
    }

    /**
     * Sets the value of the version property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setVersion(String value) {
        this.version = value;
    }

    /**
     * Gets the value of the generic property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public boolean isGeneric() {
        // When the generic attribute is absent, it reads as true. setGeneric(null) restores that
        // default.
        if (generic == null) {
            return true;
        } else {
            return generic;
        }
    }

    /**
     * Sets the value of the generic property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setGeneric(Boolean value) {
        this.generic = value;
    }

    // super.clone() copies every field reference. The loop below then replaces each copied value
    // with its own clone, where the value has a public clone() method.
    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        Object clone = super.clone();
        // Only fields declared by the runtime class are revisited. For a subclass, fields
        // inherited from this class keep the references copied by super.clone().
        Field[] fields = getClass().getDeclaredFields();
        if (fields != null && fields.length > 0) {
            try {
                for (Field field : fields) {
                    if (Collection.class.isAssignableFrom(field.getType())) {
                        String name = field.getName();
                        // The getter name is built from the field name, e.g. "items" gives
                        // getItems. A field with no such getter is left shared with the original.
                        try {
                            Method getMethod = getClass().getMethod("get"+ name.substring(0,1).toUpperCase()+ name.substring(1));
                            Collection thisCollection = (Collection)field.get(this);
                            if (thisCollection != null) {
                                // Nulling the copied field first makes the lazy getter create a
                                // new list, so the clone does not add into the original's list.
                                field.set(clone, null);
                                Collection collection = (Collection)getMethod.invoke(clone);
                                for (Object o : thisCollection) {
                                    // Elements without a public clone() are added as is, so they
                                    // stay shared with the original.
                                    try {
                                        Method cloneMethod = o.getClass().getMethod("clone");
                                        collection.add(cloneMethod.invoke(o));
                                    }
                                    catch (Exception ignored) {
                                        collection.add(o);
                                    }
                                }
                            }
                        }
                        catch (NoSuchMethodException ignored) {}
                    }
                    else {
                        try {
                            // getMethod finds only public methods, and Object.clone() is
                            // protected. String and Boolean therefore throw here, are skipped, and
                            // stay shared. fileMapTargets is deep-copied through its own clone().
                            Object o = field.get(this);
                            if (o != null) {
                                Method cloneMethod = o.getClass().getMethod("clone");
                                field.set(clone, cloneMethod.invoke(o));
                            }
                        }
                        catch (Exception ignored) {}
                    }
                }
            }
            catch (Exception e) {
                // Only the message is kept; the cause is not attached.
                throw new CloneNotSupportedException(e.getMessage());
            }
        }
        return clone;
    }
}
