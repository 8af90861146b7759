/*
 * Wraps a directory element's data handler as a file mapping with repository coordinates. Source,
 * destination, id, the install flags, mode, and group, artifact, version, classifier and type are
 * read and written as attributes through the inherited accessors. The force flag alone is kept in
 * a field, outside the data handler. Equality and hashing depend only on the destination.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.RepositoryArtifact;

public class Directory extends FileGroup implements Mapping, RepositoryArtifact
{
    /**
     * Lives only in this field, so it is not stored among the handler's attributes.
     */
    protected boolean _force;

    public Directory(final IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public Directory() {
        // Creates a new directory data handler through ComponentHelper.
        this(ComponentHelper.getInstance().create("directory"));
    }

    @Override
    public String getSource()
    {
        return getStringAttribute("source");
    }

    @Override
    public void setSource(String source)
    {
        setAttribute("source", source);
    }

    @Override
    public String getDest()
    {
        return getStringAttribute("dest");
    }

    @Override
    public void setDest(String dest)
    {
        setAttribute("dest", dest);
    }

    @Override
    public String getId()
    {
        return getStringAttribute("id");
    }

    @Override
    public void setId(String id)
    {
        setAttribute("id", id);
    }

    public boolean isDeinstall()
    {
        return getBooleanAttribute("deinstall");
    }

    public void setDeinstall(boolean uninstall)
    {
        setAttribute("deinstall", uninstall);
    }

    public boolean isRecursive()
    {
        return getBooleanAttribute("recurse");
    }

    public void setRecursive(boolean recursive)
    {
        setAttribute("recurse", recursive);
    }

    public boolean isIncludeEmptyDirs()
    {
        return getBooleanAttribute("include-empty-dirs");
    }

    public void setIncludeEmptyDirs(boolean include)
    {
        setAttribute("include-empty-dirs", include);
    }

    public boolean isPreserveSymlinks()
    {
        return getBooleanAttribute("preserve-symlinks");
    }

    public void setPreserveSymlinks(boolean preserveSymlinks)
    {
        setAttribute("preserve-symlinks", preserveSymlinks);
    }

    public String getMode()
    {
        return getStringAttribute("mode");
    }

    public void setMode(String mode)
    {
        setAttribute("mode", mode);
    }

    @Override
    public String getGroup()
    {
        return getStringAttribute("group");
    }

    @Override
    public void setGroup(String group)
    {
        setAttribute("group", group);
    }

    @Override
    public String getArtifact()
    {
        return getStringAttribute("artifact");
    }

    @Override
    public void setArtifact(String artifact)
    {
        setAttribute("artifact", artifact);
    }

    @Override
    public String getVersion()
    {
        return getStringAttribute("version");
    }

    @Override
    public void setVersion(String version)
    {
        setAttribute("version", version);
    }

    @Override
    public String getBaseVersion()
    {
        return  getStringAttribute("baseVersion");
    }

    @Override
    public void setBaseVersion(String version)
    {
        setAttribute("baseVersion", version);
    }

    @Override
    public String getClassifier()
    {
        String classifier = getStringAttribute("classifier");

        // If classifier is just spaces, set it to null
        if (classifier != null && classifier.trim().length() < 1)
            classifier = null;

        return classifier;
    }

    @Override
    public void setClassifier(String classifier)
    {
        setAttribute("classifier", classifier);
    }

    @Override
    public String getType()
    {
        String type = getStringAttribute("type");

        // If type is just spaces, set it to null
        if (type != null && type.trim().length() < 1)
            type = null;

        return type;
    }

    @Override
    public void setType(String type)
    {
        setAttribute("type", type);
    }

    public Boolean getPatchable()
    {
        // Reads the raw attribute value and casts it, so unlike the other flags the result is a
        // Boolean object, not a primitive from getBooleanAttribute.
        return (Boolean) getDataHandler().getAttributeValue("patchable");
    }

    public void setPatchable(boolean patchable)
    {
        setAttribute("patchable", patchable);
    }

    public Boolean getForce()
    {
        // The primitive field is boxed on return.
        return _force;
    }

    public void setForce(boolean force)
    {
        _force = force;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Directory directory = (Directory) o;

        String thisDest = getDest();

        String theirDest = directory.getDest();

        // Two directories are equal when their dest attributes match, null-safely, whatever their
        // source or flags; because getClass is compared, a subclass instance never equals a
        // Directory.
        return (thisDest != null ? thisDest.equals(theirDest) : theirDest == null);
    }

    @Override
    public int hashCode()
    {
        String dest = getDest();
        // Hash from dest alone, matching equals; a null dest hashes to 0.
        return (dest != null ? dest.hashCode() : 0);
    }
}
