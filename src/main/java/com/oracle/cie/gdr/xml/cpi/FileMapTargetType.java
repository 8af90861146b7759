package com.oracle.cie.gdr.xml.cpi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides information about the target.
 * 
 * <p>Java class for file-mapTargetType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="file-mapTargetType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element ref="{http://xmlns.oracle.com/cie/gdr/cpi}platform" maxOccurs="unbounded" minOccurs="0"/>
 *         &lt;element ref="{http://xmlns.oracle.com/cie/gdr/cpi}locale" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "file-mapTargetType", propOrder = { "platform", "locale" })
public class FileMapTargetType
    implements Cloneable
{

    // No @XmlElement, so with FIELD access the element names default to the field names,
    // "platform" and "locale".
    protected List<PlatformType> platform;
    protected List<LocaleType> locale;

    /**
     * Gets the value of the platform property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the platform property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getPlatform().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PlatformType }
     * 
     * 
     */
    public List<PlatformType> getPlatform() {
        // Created on demand, so this getter never returns null. clone() relies on this to hand the
        // copy a new list.
        if (platform == null) {
            platform = new ArrayList<PlatformType>();
        }
        return this.platform;
    }

    /**
     * Gets the value of the locale property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the locale property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLocale().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link LocaleType }
     * 
     * 
     */
    public List<LocaleType> getLocale() {
        if (locale == null) {
            locale = new ArrayList<LocaleType>();
        }
        return this.locale;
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
                            // For the field "platform" this builds getPlatform, and for "locale"
                            // getLocale. Both exist, so both lists are always copied element by
                            // element.
                            Method getMethod = getClass().getMethod("get"+ name.substring(0,1).toUpperCase()+ name.substring(1));
                            Collection thisCollection = (Collection)field.get(this);
                            if (thisCollection != null) {
                                // Clearing the copied reference makes getPlatform/getLocale on the
                                // clone create a new empty list instead of sharing the original's.
                                field.set(clone, null);
                                Collection collection = (Collection)getMethod.invoke(clone);
                                for (Object o : thisCollection) {
                                    // PlatformType and LocaleType both expose a public clone(), so
                                    // each element is copied. An element whose clone fails is
                                    // shared instead.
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
                        // This class declares only list fields, so this branch applies only to
                        // fields a subclass declares.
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
                // Failures not caught above are rethrown with their message only.
                throw new CloneNotSupportedException(e.getMessage());
            }
        }
        return clone;
    }

}
