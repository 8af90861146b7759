/*
 * Wraps one repository file entry: where it is installed, its id and mode, its repository
 * coordinates (group, artifact, version, base version, classifier, type) and the modifiers and
 * rules attached to it. Each value is a string attribute of the wrapped handler, except patchable,
 * which is read as a raw object. createFile() turns the entry into a plain File entry by copying
 * all of these across, and the caller then supplies the source.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.services.RepositoryArtifact;

import java.util.List;

/**
 * A file retrieved from an artifact repository by its coordinates and installed at dest.
 */
public class RepoFile extends AbstractDataHandlerWrapper implements RepositoryArtifact
{
    public RepoFile(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public String getDest()
    {
        return getStringAttribute("dest");
    }

    public void setDest(String dest)
    {
        setAttribute("dest", dest);
    }

    public String getId()
    {
        return getStringAttribute("id");
    }

    public void setId(String id)
    {
        setAttribute("id", id);
    }

    public String getMode()
    {
        return getStringAttribute("mode");
    }

    public void setMode(String mode)
    {
        setAttribute("mode", mode);
    }

    public List<FileModifier> getModifiers()
    {
        return getComplexValueWrappedList("modifier", FileModifier.class);
    }

    public List<Rule> getRules()
    {
        return getComplexValueWrappedList("rule", Rule.class);
    }

    public String getGroup()
    {
        return getStringAttribute("group");
    }

    public void setGroup(String group)
    {
        setAttribute("group", group);
    }

    public String getArtifact()
    {
        return getStringAttribute("artifact");
    }

    public void setArtifact(String artifact)
    {
        setAttribute("artifact", artifact);
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public void setVersion(String version)
    {
        setAttribute("version", version);
    }

    public String getBaseVersion()
    {
        return getStringAttribute("baseVersion");
    }

    public void setBaseVersion(String version)
    {
        setAttribute("baseVersion", version);
    }

    public String getClassifier()
    {
        String classifier = getStringAttribute("classifier");
        // An empty or whitespace-only classifier reads as null, so callers need to check only for
        // null; for example " " gives null, while "sources" is returned exactly as stored.
        return classifier != null && classifier.trim().length() < 1 ? null : classifier;
    }

    public void setClassifier(String classifier)
    {
        setAttribute("classifier", classifier);
    }

    public String getType()
    {
        String type = getStringAttribute("type");
        // Same rule as for the classifier: a blank type reads as null, and any other value is
        // returned untrimmed.
        return type != null && type.trim().length() < 1 ? null : type;
    }

    public void setType(String type)
    {
        setAttribute("type", type);
    }

    public Boolean getPatchable()
    {
        // The stored object is cast directly, so an unset attribute gives null rather than false,
        // and a value of any other type would throw ClassCastException.
        return (Boolean) getDataHandler().getAttributeValue("patchable");
    }

    /**
     * Creates a file entry with this entry's dest, id, mode, coordinates, modifiers and rules; the
     * caller sets its source.
     */
    public File createFile()
    {
        File file = new File();
        file.setDest(getDest());
        file.setId(getId());
        file.setMode(getMode());
        file.setGroup(getGroup());
        file.setArtifact(getArtifact());
        file.setVersion(getVersion());
        file.setBaseVersion(getBaseVersion());
        // Because the normalizing getters are used, a blank classifier or type on this entry is
        // written to the new file as null.
        file.setClassifier(getClassifier());
        file.setType(getType());
        List<FileModifier> modifiers = getModifiers();
        // Modifiers and rules are copied only when present, so an entry that has none leaves the
        // new file's lists untouched instead of setting them to empty.
        if (!modifiers.isEmpty())
        {
            file.setModifiers(modifiers);
        }
        List<Rule> rules = getRules();
        if (!rules.isEmpty())
        {
            file.setRules(rules);
        }
        return file;
    }
}
