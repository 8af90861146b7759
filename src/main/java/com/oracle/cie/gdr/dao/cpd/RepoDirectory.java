package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.RepositoryArtifact;

import java.util.List;

/**
 * GDR repository directory element.  Represents a directory determined from the
 * successful evaluation of Regular Expression elements contained in repo directories.xml files.
 */
public class RepoDirectory extends AbstractDataHandlerWrapper
    implements RepositoryArtifact, Mapping {


    /**
     * Creates an instance of this object based on the supplied data handler.
     *
     * @param dataHandler a data model handler
     */
    public RepoDirectory(IDataHandler dataHandler) {
        super(dataHandler);
    }

    /**
     * Creates a new instance of this object.
     *
     */
    public RepoDirectory() {
        // Creates a fresh backing element named "repo-directory".
        this(ComponentHelper.getInstance().create("repo-directory"));
    }

    public String getSource() {
        return getStringAttribute("source");
    }

    public void setSource(String source) {
        setAttribute("source", source);
    }

    public String getDest() {
        return getStringAttribute("dest");
    }

    public void setDest(String dest) {
        setAttribute("dest", dest);
    }

    public String getId() {
        return getStringAttribute("id");
    }

    public void setId(String id) {
        setAttribute("id", id);
    }

    // directory case specific fields

    /**
     * Returns whether this Directory should be uninstalled or not.
     *
     * @return A boolean value
     */
    public boolean isDeinstall() {
        return getBooleanAttribute("deinstall");
    }

    /**
     * Sets whether this Directory should be uninstalled or not.
     *
     * @param uninstall A boolean value
     */
    public void setDeinstall(boolean uninstall) {
        setAttribute("deinstall", uninstall);
    }

    /**
     * Returns the recurse flag used for a Directory.
     *
     * @return A boolean value
     */
    public boolean isRecursive() {
        return getBooleanAttribute("recurse");
    }

    /**
     * Sets the recursive mode for this Directory.
     *
     * @param recursive A boolean value
     */
    public void setRecursive(boolean recursive) {
        setAttribute("recurse", recursive);
    }

    /**
     * Returns whether empty directories should be copied or not.
     *
     * @return A boolean value
     */
    public boolean isIncludeEmptyDirs() {
        return getBooleanAttribute("include-empty-dirs");
    }

    /**
     * Sets whether empty directories should be copied or not.
     *
     * @param include A boolean value
     */
    public void setIncludeEmptyDirs(boolean include) {
        setAttribute("include-empty-dirs", include);
    }

    /**
     * Returns whether symbolic links should be preserved.
     *
     * @return A boolean value
     */
    public boolean isPreserveSymlinks() {
        return getBooleanAttribute("preserve-symlinks");
    }

    /**
     * Sets whether symbolic links should be preserved.
     *
     * @param preserveSymlinks A boolean value
     */
    public void setPreserveSymlinks(boolean preserveSymlinks) {
        setAttribute("preserve-symlinks", preserveSymlinks);
    }

    /**
     * Returns the mode associated with this Directory.
     * 
     * @return A String object
     */
    public String getMode() {
        return getStringAttribute("mode");
    }

    /**
     * Sets the mode used for this Directory.
     *
     * @param mode A String object
     */
    public void setMode(String mode) {
        setAttribute("mode", mode);
    }

    /**
     * Returns the repo directory rules which control file mapping.
     *
     * @return rules regular expressions table
     */
    public List<Rule> getRules() {
        return getComplexValueWrappedList("rule", Rule.class);
    }

    /**
     * Sets file rules table of regular expressions.
     *
     * @param rules A List of rule Objects
     */
    public void setRules(List<Rule> rules) {
        setComplexValueWrappedList("rule", rules);
    }

    // file-perms list

    /**
     * Returns the permissions list.
     *
     * @return A List of Permission objects
     */
    public List<Permission> getPermissions() {
        // Permissions are stored as "permission" children of a single "file-perms" element, not
        // directly on this one.
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("file-perms"),
                                                "permission", Permission.class);
    }

    /**
     * Sets file permissions.
     *
     * @param permissions Permissions value
     */
    public void setPermissions(List<Permission> permissions) {
        // Passes true to the "file-perms" lookup, which the getter does not, so the container is
        // obtained for writing.
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("file-perms", true),
                                         "permission", permissions);
    }

    // file modifiers list
    /**
     * Returns the recursive modifiers list.
     *
     * @return A List of Modifier objects
     */
    public List<Modifier> getModifiers() {
        return getComplexValueWrappedList("modifier", Modifier.class);
    }

    /**
     * Sets the repo directory modifiers which control whole directory and recursive permissions and ownership.
     *
     * @param modifiers A List of <code>Modifier</code> objects
     */
    public void setModifiers(List<Modifier> modifiers) {
        setComplexValueWrappedList("modifier", modifiers);
    }

    public List<IncludeExclude> getIncludes() {
        return getComplexValueWrappedList("include", IncludeExclude.class);
    }

    public void setIncludes(List<IncludeExclude> includes) {
        setComplexValueWrappedList("include", includes);
    }

    public List<IncludeExclude> getExcludes() {
        return getComplexValueWrappedList("exclude", IncludeExclude.class);
    }

    public void setExcludes(List<IncludeExclude> excludes) {
        setComplexValueWrappedList("exclude", excludes);
    }


    // repository specific artifact info
    public String getGroup() {
        return getStringAttribute("group");
    }

    public void setGroup(String group) {
        setAttribute("group", group);
    }

    public String getArtifact() {
        return getStringAttribute("artifact");
    }

    public void setArtifact(String artifact) {
        setAttribute("artifact", artifact);
    }

    public String getVersion() {
        return getStringAttribute("version");
    }

    public void setVersion(String version) {
        setAttribute("version", version);
    }

    public String getBaseVersion() {
        return getStringAttribute("baseVersion");
    }

    /**
     * The override shows that an implemented interface declares this setter.
     */
    @Override
    public void setBaseVersion(String version) {
        setAttribute("baseVersion", version);
    }

    public String getClassifier() {
        // A blank classifier reads as null, so createDirectory does not copy it.
        String classifier = getStringAttribute("classifier");
        if (classifier != null) {
            if (classifier.trim().length() < 1) {
                classifier = null;
            }
        }
        return classifier;
    }

    public void setClassifier(String classifier) {
        setAttribute("classifier", classifier);
    }

    public String getType() {
        // A blank type reads as null, so createDirectory does not copy it.
        String type = getStringAttribute("type");
        if (type != null) {
            if (type.trim().length() < 1) {
                type = null;
            }
        }
        return type;
    }

    public void setType(String type) {
        setAttribute("type", type);
    }

    /**
     * Creates a Directory instance from this data.
     *
     *
     * @return Directory built using this instance's settings.
     */
    public Directory createDirectory() {

        // import all of the core mapping fields
        Directory directory = new Directory();

        String tmpStr = getDest();
        if (tmpStr != null) {
            directory.setDest(tmpStr);
        }

        tmpStr = getSource();
        if (tmpStr != null) {
            directory.setSource(tmpStr);
        }

        tmpStr = getId();
        if (tmpStr != null) {
            directory.setId(tmpStr);
        }

        tmpStr = getMode();
        if (tmpStr != null) {
            directory.setMode(tmpStr);
        }

        tmpStr = getGroup();
        if (tmpStr != null) {
            directory.setGroup(tmpStr);
        }

        tmpStr = getArtifact();
        if (tmpStr != null) {
            directory.setArtifact(tmpStr);
        }

        tmpStr = getVersion();
        if (tmpStr != null) {
            directory.setVersion(tmpStr);
        }

        tmpStr = getBaseVersion();
        if (tmpStr != null) {
            directory.setBaseVersion(tmpStr);
        }


        tmpStr = getType();
        if (tmpStr != null) {
            directory.setType(tmpStr);
        }

        tmpStr = getClassifier();
        if (tmpStr != null) {
            directory.setClassifier(tmpStr);
        }


        // Each flag is written only when it differs from the new Directory's own default, so a
        // value equal to the default adds no attribute.
        boolean b = isDeinstall();
        if (b != directory.isDeinstall()) {
            directory.setDeinstall(b);
        }

        b = isIncludeEmptyDirs();
        if (b != directory.isIncludeEmptyDirs()) {
            directory.setIncludeEmptyDirs(b);
        }

        b = isPreserveSymlinks();
        if (b != directory.isPreserveSymlinks()) {
            directory.setPreserveSymlinks(b);
        }

        b = isRecursive();
        if (b != directory.isRecursive()) {
            directory.setRecursive(b);
        }

        List<Modifier> modifiers = getModifiers();
        if (modifiers != null && !modifiers.isEmpty()) {
            directory.setModifiers(modifiers);
        }

        List<Permission> permissions = getPermissions();
        if (permissions != null && !permissions.isEmpty()) {
            directory.setPermissions(permissions);
        }

        List<Rule> rules = getRules();
        if (rules != null && !rules.isEmpty()) {
            directory.setRules(rules);
        }

        List<IncludeExclude> includes = getIncludes();
        if (includes != null && !includes.isEmpty()) {

            directory.setIncludes(includes);
        }

        List<IncludeExclude> excludes = getExcludes();
        if (excludes != null && !excludes.isEmpty()) {
            directory.setExcludes(excludes);

        }

        return directory;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires the exact same class, unlike File.equals, which accepts subclasses. Equality
        // depends on dest alone, including the case where both are null.
        if (o == null || getClass() != o.getClass())
            return false;

        RepoDirectory directory = (RepoDirectory) o;

        String thisDest = getDest();
        String theirDest = directory.getDest();

        return thisDest != null ? thisDest.equals(theirDest) : theirDest == null;
    }

    @Override
    public int hashCode() {
        String dest = getDest();
        // Hashes dest alone, which matches equals.
        return dest != null ? dest.hashCode() : 0;
    }

    /**
     * Returns the override flag indicating whether this object's resulting directories from the regular expression selection may be overridden by an upgrade rule.
     *
     * @return A Boolean object
     */
    public Boolean getPatchable() {
        // Casts the handler's raw value. A non-Boolean value under "patchable" makes this throw
        // ClassCastException.
        return (Boolean) getDataHandler().getAttributeValue("patchable");
    }

    /**
     * Sets the flag indicating whether this directory are patchable by the upgrade process.
     *
     * @param patchable A boolean object
     */
    public void setPatchable(boolean patchable) {
        setAttribute("patchable", patchable);
    }
}
