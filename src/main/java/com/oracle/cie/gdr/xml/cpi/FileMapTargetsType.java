package com.oracle.cie.gdr.xml.cpi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides information about the file map targets. 
 * 
 * <p>Java class for file-mapTargetsType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="file-mapTargetsType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://xmlns.oracle.com/cie/gdr/cpi}file-map-target" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file-mapTargetsType", propOrder = { "fileMapTarget" })
public class FileMapTargetsType
    implements Cloneable
{

    // Maps the repeated file-map-target child element onto this list.
    @XmlElement(name = "file-map-target")
    protected List<FileMapTargetType> fileMapTarget;

    /**
     * Gets the value of the fileMapTarget property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the fileMapTarget property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getFileMapTarget().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FileMapTargetType }
     * 
     * 
     */
    public List<FileMapTargetType> getFileMapTarget() {
        // Created on demand, so this getter never returns null. clone() depends on that.
        if (fileMapTarget == null) {
            fileMapTarget = new ArrayList<FileMapTargetType>();
        }
        return this.fileMapTarget;
    }

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        Object clone = super.clone();
        Field[] fields = getClass().getDeclaredFields();
        if (fields != null && fields.length > 0) {
            try {
                for (Field field : fields) {
                    if (Collection.class.isAssignableFrom(field.getType())) {
                        String name = field.getName();
                        try {
                            // "fileMapTarget" gives getFileMapTarget, which exists, so the list is
                            // always rebuilt for the clone.
                            Method getMethod = getClass().getMethod("get"+ name.substring(0,1).toUpperCase()+ name.substring(1));
                            Collection thisCollection = (Collection)field.get(this);
                            if (thisCollection != null) {
                                // Without this reset the clone's getter would return the shared
                                // list, and the loop below would double its entries.
                                field.set(clone, null);
                                Collection collection = (Collection)getMethod.invoke(clone);
                                for (Object o : thisCollection) {
                                    // Each FileMapTargetType is cloned in turn, which also copies
                                    // its platform and locale lists.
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
                        // No non-list fields are declared here, so this branch only matters in a
                        // subclass.
                        try {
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
                // Only the message of the underlying failure survives.
                throw new CloneNotSupportedException(e.getMessage());
            }
        }
        return clone;
    }

}
