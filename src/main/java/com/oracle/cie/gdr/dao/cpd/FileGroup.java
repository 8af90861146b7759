/*
 * Gives typed access to the child entries that file maps and directories share, each kept in the
 * wrapped data handler under a fixed element name such as "directory", "file", "repo-file" or
 * "rule". Getters wrap the matching child handlers in their entry classes, setters replace that
 * element's children with the given list, and the add methods append one child. Permissions are
 * nested one level deeper, inside a single "file-perms" child, so they go through
 * DataHandlerHelper instead of the wrapper's own list methods.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;

import java.util.List;

/**
 * The entries common to a file map and a directory: child directories and files, repository
 * entries, rules, includes and excludes, permissions and modifiers.
 */
public abstract class FileGroup extends AbstractDataHandlerWrapper
{
    public FileGroup(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public List<Directory> getDirectories()
    {
        return getComplexValueWrappedList("directory", Directory.class);
    }

    public void setDirectories(List<Directory> directories)
    {
        setComplexValueWrappedList("directory", directories);
    }

    /**
     * Appends a new empty directory entry.
     */
    public Directory addDirectory()
    {
        // The returned Directory wraps the handler that addComplexValue just appended, so whatever
        // the caller sets on it lands directly in this group's data.
        return new Directory(getDataHandler().addComplexValue("directory"));
    }

    public void addDirectory(Directory directory)
    {
        // Attaches the given directory's data handler under "directory"; only that handler is
        // stored, not the Directory wrapper.
        getDataHandler().addComplexValue("directory", directory.getDataHandler());
    }

    public List<File> getFiles()
    {
        return getComplexValueWrappedList("file", File.class);
    }

    public void setFiles(List<File> files)
    {
        setComplexValueWrappedList("file", files);
    }

    /**
     * Appends a new empty file entry.
     */
    public File addFile()
    {
        // As with addDirectory(), edits to the returned File go straight into the newly appended
        // "file" child.
        return new File(getDataHandler().addComplexValue("file"));
    }

    public void addFile(File file)
    {
        getDataHandler().addComplexValue("file", file.getDataHandler());
    }

    public List<RepoFileSet> getRepoFileSet()
    {
        return getComplexValueWrappedList("repo-file-set", RepoFileSet.class);
    }

    public void setRepoFileSets(List<RepoFileSet> repoFileSets)
    {
        setComplexValueWrappedList("repo-file-set", repoFileSets);
    }

    public List<RepoFile> getRepoFiles()
    {
        return getComplexValueWrappedList("repo-file", RepoFile.class);
    }

    public void setRepoFiles(List<RepoFile> repoFiles)
    {
        setComplexValueWrappedList("repo-file", repoFiles);
    }

    public List<RepoDirectory> getRepoDirectories()
    {
        return getComplexValueWrappedList("repo-directory", RepoDirectory.class);
    }

    public void setRepoDirectories(List<RepoDirectory> repoDirectories)
    {
        setComplexValueWrappedList("repo-directory", repoDirectories);
    }

    public List<Rule> getRules()
    {
        return getComplexValueWrappedList("rule", Rule.class);
    }

    public void setRules(List<Rule> rules)
    {
        setComplexValueWrappedList("rule", rules);
    }

    public List<IncludeExclude> getIncludes()
    {
        return getComplexValueWrappedList("include", IncludeExclude.class);
    }

    public void setIncludes(List<IncludeExclude> includes)
    {
        setComplexValueWrappedList("include", includes);
    }

    public List<IncludeExclude> getExcludes()
    {
        return getComplexValueWrappedList("exclude", IncludeExclude.class);
    }

    public void setExcludes(List<IncludeExclude> excludes)
    {
        setComplexValueWrappedList("exclude", excludes);
    }

    public List<Permission> getPermissions()
    {
        // The permission entries are read from inside the "file-perms" child, not from this
        // group's own children.
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("file-perms"), "permission", Permission.class);
    }

    public void setPermissions(List<Permission> permissions)
    {
        // Unlike the getter, the "file-perms" lookup here passes true, so writing permissions does
        // not depend on a prior read.
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("file-perms", true), "permission", permissions);
    }

    public List<Modifier> getModifiers()
    {
        return getComplexValueWrappedList("modifier", Modifier.class);
    }

    public void setModifiers(List<Modifier> modifiers)
    {
        setComplexValueWrappedList("modifier", modifiers);
    }

    /**
     * Sets modifiers that select nothing by pattern, so they apply to every entry below.
     */
    public void setFileModifiers(List<FileModifier> modifiers)
    {
        // Writes to the same "modifier" element as setModifiers(), so each of the two setters
        // replaces what the other stored, and getModifiers() reads these entries back as Modifier
        // objects.
        setComplexValueWrappedList("modifier", modifiers);
    }
}
