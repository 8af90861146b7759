/*
 * Describes a single install destination and where it is taken from, as a mostly immutable value:
 * the narrower constructors chain into the full one, filling absent values with null or false.
 * Source, action, size and the patchable and forced flags can be changed after construction, and
 * other destinations from the same source are recorded in a map. Equality looks only at the
 * destination and the directory flag, so targets that differ in source or coordinates still count
 * as the same entry in a set.
 */
package com.oracle.cie.gdr;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * One file or directory of a component target: where it goes (dest, relative to the home), where
 * it comes from (source), its mode, modifiers, action and, when it is taken from an artifact
 * repository, its repository coordinates.
 */
public class FileTarget
{
    /**
     * Matched exactly against the modifier strings by isBootstrap.
     */
    public static final String BOOTSTRAP_MODIFIER = "bootstrap";

    private final String _dest;
    private String _source;
    private final boolean _directory;
    private final String _mode;
    private final String _id;
    private final Set<String> _modifiers;
    private final boolean _symlink;
    private final String _group;
    private final String _artifact;
    private final String _version;
    private final String _baseVersion;
    private final String _classifier;
    private final String _type;
    private final boolean _pack;
    private String _action;
    private long _size;
    private boolean _patchable;
    private boolean _forced;
    /**
     * Keyed by destination; recording the same destination again replaces the earlier target.
     */
    private final Map<String, FileTarget> _duplicateDests = new LinkedHashMap<String, FileTarget>();

    public FileTarget(String dest, String source, boolean directory, String mode, Set<String> modifiers)
    {
        // A file or directory with no id and no repository coordinates.
        this(dest, source, directory, mode, null, modifiers, null, null, null, null, null, null);
    }

    public FileTarget(String dest, String source, String mode, String id, Set<String> modifiers, String group,
                      String artifact, String version, String baseVersion, String classifier, String type)
    {
        // Always a file: the directory flag is passed as false.
        this(dest, source, false, mode, id, modifiers, group, artifact, version, baseVersion, classifier, type);
    }

    public FileTarget(String dest, String source, boolean directory, String mode, String id, Set<String> modifiers,
                      String group, String artifact, String version, String baseVersion, String classifier, String type)
    {
        // Neither a symlink nor packed.
        this(dest, source, directory, mode, id, modifiers, false, group, artifact, version, baseVersion, classifier,
             type, false);
    }

    public FileTarget(String dest, String source, boolean directory, String mode, String id, Set<String> modifiers,
                      boolean symlink, String group, String artifact, String version, String baseVersion,
                      String classifier, String type, boolean pack)
    {
        _dest = dest;
        _source = source;
        _directory = directory;
        _mode = mode;
        _id = id;
        // A null modifier set becomes an empty one, so isBootstrap needs no null check; a non-null
        // set is kept as given, not copied.
        _modifiers = modifiers != null ? modifiers : Collections.<String>emptySet();
        _symlink = symlink;
        _group = group;
        _artifact = artifact;
        _version = version;
        _baseVersion = baseVersion;
        _classifier = classifier;
        _type = type;
        _pack = pack;
    }

    public String getDest()
    {
        return _dest;
    }

    public String getSource()
    {
        return _source;
    }

    /**
     * Changing the source does not affect equals or hashCode, which ignore it.
     */
    public void setSource(String source)
    {
        _source = source;
    }

    public boolean isDirectory()
    {
        return _directory;
    }

    public boolean isFile()
    {
        // True for anything not flagged as a directory, symlinks included.
        return !_directory;
    }

    public String getMode()
    {
        return _mode;
    }

    public String getId()
    {
        return _id;
    }

    public Set<String> getModifiers()
    {
        return _modifiers;
    }

    /**
     * @return true if the file carries the bootstrap modifier: the launcher puts it on its class
     * path.
     */
    public boolean isBootstrap()
    {
        return _modifiers.contains(BOOTSTRAP_MODIFIER);
    }

    public boolean isSymlink()
    {
        return _symlink;
    }

    public boolean isPack()
    {
        return _pack;
    }

    public String getGroup()
    {
        return _group;
    }

    public String getArtifact()
    {
        return _artifact;
    }

    public String getVersion()
    {
        return _version;
    }

    public String getBaseVersion()
    {
        return _baseVersion;
    }

    public String getClassifier()
    {
        return _classifier;
    }

    public String getType()
    {
        return _type;
    }

    /**
     * @return the name of the strategy applied to the file (see carbdiff.Strategy), null for a
     * plain copy.
     */
    public String getAction()
    {
        return _action;
    }

    public void setAction(String action)
    {
        _action = action;
    }

    public long getSize()
    {
        return _size;
    }

    public void setSize(long size)
    {
        _size = size;
    }

    public void setPatchable(boolean patchable)
    {
        _patchable = patchable;
    }

    public void setForced(boolean forced)
    {
        _forced = forced;
    }

    /**
     * Records another destination installed from the same source.
     */
    public void addDuplicateDest(String dest, FileTarget target)
    {
        _duplicateDests.put(dest, target);
    }

    public boolean hasDuplicateDests()
    {
        return !_duplicateDests.isEmpty();
    }

    public Map<String, FileTarget> getDuplicateDestsMap()
    {
        return _duplicateDests;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equal when both are files or both are directories and the destinations match, with null
        // matching null. Example: a file and a directory both at lib/x are not equal, though they
        // hash alike because hashCode uses only the destination.
        return o instanceof FileTarget && _directory == ((FileTarget) o)._directory
            && (_dest == null ? ((FileTarget) o)._dest == null : _dest.equals(((FileTarget) o)._dest));
    }

    @Override
    public int hashCode()
    {
        // A null destination hashes to 0; equal targets always share a destination, so they share
        // a hash.
        return _dest != null ? _dest.hashCode() : 0;
    }

    @Override
    public String toString()
    {
        return _dest + " <- " + _source;
    }
}
