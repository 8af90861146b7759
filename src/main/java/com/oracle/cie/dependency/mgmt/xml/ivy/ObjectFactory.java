package com.oracle.cie.dependency.mgmt.xml.ivy;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The JAXB registry of the Ivy module file classes.
 */
@XmlRegistry
public class ObjectFactory {

    public IvyModule createIvyModule() {
        return new IvyModule();
    }
}
