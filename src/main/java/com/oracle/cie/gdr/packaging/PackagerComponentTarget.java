package com.oracle.cie.gdr.packaging;

import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.Mode;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.services.ServiceHolder;

/**
 * A file map of a component as it is packaged, with no location: its files are expanded from their
 * sources, relative to the symbol.
 */
public class PackagerComponentTarget extends ComponentTarget
{
    /**
     * @param serviceHolder the parent services; the target uses those of the component's
     * namespace.
     * @param mode PACKAGE_COMPONENT or PACKAGE_SHIPHOME.
     */
    public PackagerComponentTarget(Component component, FileMap fileMap, ServiceHolder serviceHolder, Mode mode)
    {
        super(component, fileMap, null, null, new ServiceHolder(serviceHolder, component.getNamespace()), mode, null);
    }
}
