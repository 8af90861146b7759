package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.services.RepositoryArtifact;

import java.util.List;

/**
 * GDR repository file element.  Represents a file determined from the
 * successful evaluation of Regular Expression elements contained in repo files.xml files.
 */
public class File extends AbstractDataHandlerWrapper implements Mapping,
        RepositoryArtifact, Comparable<File> {

    /**
     * Associated extra class member for Force to allow this file to trump another file of the same mapping at a higher level in the merge order.
     */
    protected boolean _force;

    /**
     * Creates an instance of this object based on the supplied data handler.
     *
     * @param dataHandler a data model handler
     */
    public File(IDataHandler dataHandler) {
        // Wraps an existing data handler; this object reads and writes all its attributes through
        // it.
        super(dataHandler);
    }

    /**
     * Creates a new instance of this object.
     *
     */
    public File() {
        // Creates a fresh backing element named "file".
        super(ComponentHelper.getInstance().create("file"));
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

    // file specific fields

    /**
     * Returns the symbolic link for this File, if selected.
     *
     * @return A String object
     */
    public String getSymlink() {
        return getStringAttribute("symlink");
    }

    /**
     * Sets the symbolic link for this File.
     *
     * @param symlink A String object
     */
    public void setSymlink(String symlink) {
        setAttribute("symlink", symlink);
    }

    /**
     * Returns the OS family to which this File belongs.
     *
     * @return A String object
     */
    public String getOsFamily() {
        return getStringAttribute("os-family");
    }

    /**
     * Sets the OS family to which this File belongs.
     *
     * @param osFamily A String object
     */
    public void setOsFamily(String osFamily) {
        setAttribute("os-family", osFamily);
    }

    /**
     * Returns the action performed with this File type.
     *
     * @return A String object
     */
    public String getAction() {
        return getStringAttribute("action");
    }

    /**
     * Sets the action performed with this File.
     *
     * @param action A String object
     */
    public void setAction(String action) {
        setAttribute("action", action);
    }

    /**
     * Returns the Jar file entry associated with this File.
     *
     * @return A String object
     */
    public String getJarEntry() {
        return getStringAttribute("jarentry");
    }

    /**
     * Sets the Jar file entry associated with this File.
     *
     * @param jarentry A String object
     */
    public void setJarEntry(String jarentry) {
        setAttribute("jarentry", jarentry);
    }

    /**
     * Returns the size, in bytes, associated with this File.
     *
     * @return A long value
     */
    public long getSize() {
        // A missing size reads as 0 because of the 0L default.
        return getNumberAttribute("size", Long.class, 0L);
    }

    /**
     * Sets the size, in bytes, in the stage directory.
     *
     * @param size A long value
     */
    public void setSize(long size) {
        setAttribute("size", size);
    }

    // file modifiers list
    /**
     * Returns a list of file modifiers (
     * <code>FileModifier</code> objects).
     *
     * @return An List object of
     * <code>FileModifier</code> objects
     */
    public List<FileModifier> getModifiers() {
        return getComplexValueWrappedList("modifier", FileModifier.class);
    }

    /**
     * Sets the file modifiers which control file permissions and ownership.
     *
     * @param modifiers A List of <code>FileModifier</code> objects
     */
    public void setModifiers(List<FileModifier> modifiers) {
        setComplexValueWrappedList("modifier", modifiers);
    }

    /**
     * Returns the mode associated with this File.
     *
     * @return A String object
     */
    public String getMode() {
        return getStringAttribute("mode");
    }

    /**
     * Sets the mode used for this File.
     *
     * @param mode A String object
     */
    public void setMode(String mode) {
        setAttribute("mode", mode);
    }

    /**
     * Returns rules having Regular Expressions which the
     * <code>File</code> must match in order to be selected into the product distribution.
     *
     * @return rules defining regular expression
     */
    public List<Rule> getRules() {
        return getComplexValueWrappedList("rule", Rule.class);
    }

    /**
     * Sets the rules.
     *
     * @param rules rules defining regular expression
     */
    public void setRules(List<Rule> rules) {
        setComplexValueWrappedList("rule", rules);
    }

    /**
     * Gets a flag indicating if the
     * <code>File</code> object will be packed.
     *
     * @return pack value
     */
    public boolean isPack() {
        return getBooleanAttribute("pack");
    }

    /**
     * Sets application of pack to the selected file.
     *
     * @param pack A boolean value
     */
    public void setPack(boolean pack) {
        // Writes the flag straight to the data handler.
        getDataHandler().setAttributeValue("pack", pack);
    }

    // repository specific artifact info

    /**
     * Returns the group to which this File belongs.
     *
     * @return A String object
     */
    public String getGroup() {
        return getStringAttribute("group");
    }

    /**
     * Sets the artifact group.
     *
     * @param group A String object
     */
    public void setGroup(String group) {
        setAttribute("group", group);
    }

    /**
     * Returns the artifact to which this File belongs.
     *
     * @return A String object
     */
    public String getArtifact() {
        return getStringAttribute("artifact");
    }

    /**
     * Sets the artifact for this File.
     *
     * @param artifact A String object
     */
    public void setArtifact(String artifact) {
        setAttribute("artifact", artifact);
    }

    /**
     * Returns the version of this
     * <code>File</code>.
     *
     * @return A String object
     */
    public String getVersion() {
        return getStringAttribute("version");
    }

    /**
     * Sets the artifact version.
     *
     * @param version A String object
     */
    public void setVersion(String version) {
        setAttribute("version", version);
    }

    public String getBaseVersion() {
        return getStringAttribute("baseVersion");
    }

    public void setBaseVersion(String version) {
        setAttribute("baseVersion", version);
    }

    /**
     * Returns the classifier associated with this
     * <code>File</code>.  For example, for 'my-artifact-1.0.0-javadoc.jar'  the classifier is In this case, 'javadoc'.
     *
     * @return A String object
     */
    public String getClassifier() {
        // A classifier that is empty or only whitespace is returned as null, so callers need to
        // test only for null. For example, "  " gives null. The stored value is left unchanged.
        String classifier = getStringAttribute("classifier");
        if (classifier != null) {
            if (classifier.trim().length() < 1) {
                classifier = null;
            }
        }
        return classifier;
    }

    /**
     * Sets the file classifier.
     *
     * @param classifier classifier value
     */
    public void setClassifier(String classifier) {
        setAttribute("classifier", classifier);
    }

    /**
     * Returns the file type associated with this  
     * <code>File</code>.
     *
     * @return A string value
     */
    public String getType() {
        // A blank or whitespace-only type is returned as null, as with the classifier.
        String type = getStringAttribute("type");
        if (type != null) {
            if (type.trim().length() < 1) {
                type = null;
            }
        }
        return type;
    }

    /**
     * Sets the file type.
     *
     * @param type file type value
     */
    public void setType(String type) {
        setAttribute("type", type);
    }

    /**
     * Returns the override flag indicating whether this object's resulting file from the regular expression selection may be overridden by an upgrade rule.
     *
     * @return A Boolean object
     */
    public Boolean getPatchable() {
        // Casts the handler's raw value. Anything stored under "patchable" that is not a Boolean
        // makes this throw ClassCastException.
        return (Boolean) getDataHandler().getAttributeValue("patchable");
    }

    /**
     * Sets the flag indicating whether this file is patchable by the upgrade process.
     *
     * @param patchable A boolean object
     */
    public void setPatchable(boolean patchable) {
        setAttribute("patchable", patchable);
    }

    /**
     * Returns the force flag indicating whether this object's resulting files should be selected in a merge of several repo directories.
     *
     * @return A Boolean object
     */
    public Boolean getForce() {
        // The force flag is kept only in this object and is never written to the data handler. A
        // File built over the same handler starts with it false. It is boxed on return, so it is
        // never null.
        return _force;
    }

    /**
     * Sets the flag indicating whether this file selection artifacts is forced in a merge of several repo directories. This value defaults to false.
     *
     * @param force A boolean object
     */
    public void setForce(boolean force) {
        _force = force;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Accepts File and any subclass. Equality depends only on dest.
        if (o == null || !File.class.isAssignableFrom(o.getClass()))
            return false;

        File file = (File) o;

        String thisDest = getDest();
        String theirDest = file.getDest();

        // Two Files with null dest are equal.
        return thisDest != null ? thisDest.equals(theirDest) : theirDest == null;
    }

    @Override
    public int hashCode() {
        String dest = getDest();
        // Hashes dest alone, which keeps it consistent with equals.
        return dest != null ? dest.hashCode() : 0;
    }

    public int compareTo(File o) {
        // Orders by source, while equals uses dest. A sorted collection treats Files with the same
        // source as duplicates even when their dest differs. Files with no source sort before
        // those with one, and compare equal to each other.
        String mine = getSource();
        String theirs = o != null ? o.getSource() : null;
        if (mine != null && theirs != null) {
            return mine.compareTo(theirs);
        } else {
            return mine == null ? (theirs == null ? 0 : -1) : 1;
        }
    }
}
