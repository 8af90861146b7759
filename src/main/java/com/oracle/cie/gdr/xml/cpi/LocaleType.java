/*
 * JAXB-bound value object for the localeType schema type, holding a single required name attribute
 * that is mapped straight from the field. Its clone() starts from the shallow Object copy and then
 * walks the fields declared by the runtime class, replacing each with a copy made through a
 * reflective public clone() call.
 */
package com.oracle.cie.gdr.xml.cpi;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Provides information about the locale.
 * 
 * <p>Java class for localeType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="localeType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;attribute name="name" use="required" type="{http://www.w3.org/2001/XMLSchema}string" />
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 *  
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "localeType")
public class LocaleType
    implements Cloneable
{

    @XmlAttribute(name = "name", required = true)
    protected String name;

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
     * Collection fields are rebuilt by nulling the copy's field and calling its getter, found by
     * name, so a field "items" would need a public getItems(). Elements without a public clone(),
     * or whose clone fails, are added as the same reference.
     */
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
                            Method getMethod = getClass().getMethod("get"+ name.substring(0,1).toUpperCase()+ name.substring(1));
                            Collection thisCollection = (Collection)field.get(this);
                            if (thisCollection != null) {
                                field.set(clone, null);
                                Collection collection = (Collection)getMethod.invoke(clone);
                                for (Object o : thisCollection) {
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
                            // In this class the only field is the String name. String has no
                            // public clone(), so getMethod throws, the exception is swallowed, and
                            // the copy keeps the same String reference as the original.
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
                // Only exceptions escaping the per-field handlers, such as an
                // IllegalAccessException from reading a collection field, reach here; they are
                // rethrown as CloneNotSupportedException carrying just the message.
                throw new CloneNotSupportedException(e.getMessage());
            }
        }
        return clone;
    }

}
