/*
 * Keeps name and version as attributes of the wrapped data handler. The second constructor creates
 * a fresh reference element in the common namespace before setting them. equals, hashCode and
 * toString all go through the getters. So a subclass that overrides them, as QuickReference does,
 * is compared and printed by its own values.
 */
package com.oracle.cie.gdr.dao.cmn;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * A reference to a named and versioned item (component, feature set, distribution, library).
 * References of the same class are equal when name and version are.
 */
public class Reference extends AbstractDataHandlerWrapper
{
    /**
     * The namespace of the elements shared by the metadata documents.
     */
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/cmn";

    public Reference(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Reference(String name, String version)
    {
        // The provider is found with this class's loader and creates an element named "reference",
        // to which name and version are then set.
        this(DataHandlerSpi.getDataHandlerProvider(Reference.class.getClassLoader()).create(NAMESPACE, "reference", Reference.class.getClassLoader()));
        setName(name);
        setVersion(version);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(String name)
    {
        setAttribute("name", name);
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public void setVersion(String version)
    {
        setAttribute("version", version);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // The exact class must match, so a Reference and a QuickReference are never equal even
        // with the same name and version.
        if (o == null || getClass() != o.getClass()) return false;

        Reference that = (Reference) o;
        String name = getName();
        String version = getVersion();
        // Null-tolerant: two null names, or two null versions, count as equal.
        return (name != null ? name.equals(that.getName()) : that.getName() == null)
            && (version != null ? version.equals(that.getVersion()) : that.getVersion() == null);
    }

    @Override
    public int hashCode()
    {
        String name = getName();
        String version = getVersion();
        // Built from the same two values as equals, so equal references share a hash. A null name
        // and null version give 0.
        return 31 * (name != null ? name.hashCode() : 0) + (version != null ? version.hashCode() : 0);
    }

    @Override
    public String toString()
    {
        // A missing value prints as "null", for example "foo null".
        return getName() + " " + getVersion();
    }
}
