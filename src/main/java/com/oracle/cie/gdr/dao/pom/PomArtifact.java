/*
 * Wraps a POM element: the Maven coordinates group, artifact, version and type as attributes, plus
 * a dependency-version attribute and a library-ref child. Equality and hashing rest only on the
 * four coordinates, through their colon-joined string form, so dependency-version and the library
 * reference play no part in them.
 */
package com.oracle.cie.gdr.dao.pom;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerSpi;
import com.oracle.cie.common.dao.IDataHandler;

/**
 * The Maven coordinates of a POM, with the version range its dependents use (dependency-version)
 * and the library it stands for, if any. Equal when class and coordinates are.
 */
public class PomArtifact extends AbstractDataHandlerWrapper
{
    public static final String NAMESPACE = "http://xmlns.oracle.com/cie/gdr/pom";

    public PomArtifact(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public PomArtifact(String group, String artifact, String version, String type)
    {
        // Creates a standalone "pom" element in NAMESPACE, using the data handler provider found
        // through this class's own loader, then fills in the four coordinates.
        this(DataHandlerSpi.getDataHandlerProvider(PomArtifact.class.getClassLoader()).create(NAMESPACE, "pom", PomArtifact.class.getClassLoader()));
        setAttribute("group", group);
        setAttribute("artifact", artifact);
        setAttribute("version", version);
        setType(type);
    }

    public String getGroup()
    {
        return getStringAttribute("group");
    }

    public String getArtifact()
    {
        return getStringAttribute("artifact");
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public void setType(String type)
    {
        setAttribute("type", type);
    }

    public String getDependencyVersion()
    {
        return getStringAttribute("dependency-version");
    }

    public PomLibraryRef getLibraryRef()
    {
        return getSingleOccuranceComplexValueWrapped("library-ref", PomLibraryRef.class);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        // Comparing exact classes means a subclass such as a component POM definition is never
        // equal to a plain POM artifact with the same coordinates.
        if (o == null || getClass() != o.getClass()) return false;

        // Compares the "group:artifact:version:type" strings, e.g. "g:a:1.0:jar"; a missing
        // attribute prints as "null", so two artifacts missing the same attribute still compare
        // equal.
        return toString().equals(o.toString());
    }

    @Override
    public int hashCode()
    {
        // Hashes the same string that equals compares, which keeps the two consistent for use in
        // hash sets and maps.
        return toString().hashCode();
    }

    @Override
    public String toString()
    {
        return getGroup() + ":" + getArtifact() + ":" + getVersion() + ":" + getType();
    }
}
