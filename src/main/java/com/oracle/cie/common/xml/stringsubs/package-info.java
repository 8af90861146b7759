/**
 * JAXB binding of a string substitution definition (namespace http://xmlns.oracle.com/cie/stringsubs).
 */
@XmlSchema(namespace = "http://xmlns.oracle.com/cie/stringsubs", elementFormDefault = XmlNsForm.QUALIFIED)
package com.oracle.cie.common.xml.stringsubs;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
