package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.libraries.LibraryHandlerException;
import com.oracle.cie.gdr.utils.GdrException;
import com.oracle.cie.gdr.utils.StagingFileFilter;

import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.logging.Logger;

/**
 * GDR repository library entry element.  Represents a library entry selected (using includeExclude filters) from  a library.
 */
public class LibraryEntry extends SelectionRefId {

    /**
     * Logger.
     */
    private static final Logger _log = Logger.getLogger(LibraryEntry.class.getName());

    /**
     * Associated extra class member for explode to allow this libraries
     * jar elements to be exploded.
     */
    protected boolean _explode;

    /**
     * Associated extra class member for include-parent to allow this libraries
     * manifest to be included as well.  Used if the parent manifest should
     * be included in the final classpath for the library.
     */
    protected boolean _includeParent;

    /**
     * Creates a new <code>LibraryEntry</code> instance.
     *
     * @param dataHandler A data model handler
     */
    public LibraryEntry(IDataHandler dataHandler) {
        super(dataHandler);
        // Both flags are cached from the handler once, at construction. The setters update the
        // field and the attribute together. A change made directly on the handler afterwards is
        // not seen by the getters.
        _explode = getBooleanAttribute("explode");
        _includeParent = getBooleanAttribute("include-parent");
    }

    /**
     * Creates a new <code>LibraryEntry</code> object.
     */
    public LibraryEntry() {
        // This constructor does not read the handler, so explode and include-parent start false.
        super(ComponentHelper.getInstance().create("entry"));
    }

    /**
     * Gets all includes entries.
     *
     * @return A List of <code>Selection</code> objects
     */
    public List<Selection> getIncludes() {
        return getComplexValueWrappedList("include", Selection.class);
    }

    /**
     * Sets includes entries.
     *
     * @param include A List of <code>Selection</code> objects
     */
    public void setIncludes(List<Selection> include) {
        setComplexValueWrappedList("include", include);
    }

    /**
     * Gets all excludes entries.
     *
     * @return A List of <code>Selection</code> objects
     */
    public List<Selection> getExcludes() {
        return getComplexValueWrappedList("exclude", Selection.class);
    }

    /**
     * Sets excludes entries.
     *
     * @param exclude A List of <code>Selection</code> objects
     */
    public void setExcludes(List<Selection> exclude) {
        setComplexValueWrappedList("exclude", exclude);
    }

    public Boolean getExplode() {
        return _explode;
    }

    public void setExplode(Boolean explode) {
        _explode = explode;
        setAttribute("explode", explode);
    }

    /**
     * Returns value include-parent
     *
     * @return include-parent value
     */
    public Boolean getIncludeParent() {
        return _includeParent;
    }

    /**
     * Sets include-parent
     *
     * @param includeParent include-parent value
     */
    public void setIncludeParent(Boolean includeParent) {
        this._includeParent = includeParent;
        setAttribute("include-parent", includeParent);
    }

    /**
     * Expands this entry's include and exclude filters against the file entries of the jar at
     * sourcepath. Each accepted entry becomes an exact-path Include, and the result is sorted by
     * name. Returns null when no include and no exclude is defined. Throws LibraryHandlerException
     * when the jar cannot be read or a named include matches nothing.
     */
    public List<Selection> expandIncludes(String sourcepath) throws GdrException {

        final List<Selection> includes = getIncludes();
        final List<Selection> excludes = getExcludes();

        // Check if any include / exclude is defined
        if ((includes == null || includes.isEmpty()) && (excludes == null || excludes.isEmpty())) {
            // Null, not an empty list, signals that no filtering applies.
            return null;
        }

        JarHelper jarFile = null;
        Collection<String> entries;
        final Set<Selection> expandedIncludes = new LinkedHashSet<Selection>();

        try {
            // The jar is read fully and closed in finally before any filtering starts.
            jarFile = new JarHelper(sourcepath);
            entries = jarFile.getEntries();
            if (entries != null) {
                // The LinkedHashSet drops duplicate names and keeps the jar's entry order.
                entries = new LinkedHashSet<String>(entries);
            }
        } catch (Exception e) {
            // Any failure opening or listing the jar is rethrown as LibraryHandlerException.
            throw new LibraryHandlerException(e);
        } finally {
            if (jarFile != null) {
                jarFile.close();
            }
        }

        // Add all jar entries matching include / exclude filters
        FileFilter filter =
            new FileFilter() {
            @Override
            public boolean accept(java.io.File file) {
                // Directories and the jar manifest never become includes. The path is compared in
                // the jar's "/" form.
                return !file.isDirectory() && StagingFileFilter.accept(file, includes, excludes) &&
                    !file.getPath().equals("META-INF/MANIFEST.MF");

            }
        };

        if (entries != null) {
            for (final String jarEntry : entries) {

                // Create a File object out of each jar entry to ask StagingFileFilter
                // to process it
                final JarEntry je = new JarEntry(jarEntry);
                // Overrides getPath to return the raw entry name, because java.io.File may rewrite
                // separators for the platform. Directory status comes from the JarEntry, which
                // treats a name ending in "/" as a directory.
                java.io.File jarFileEntry = new java.io.File(jarEntry) {
                    @Override
                    public boolean isDirectory() {
                        return je.isDirectory();
                    }

                    @Override
                    public boolean isFile() {
                        return !isDirectory();
                    }

                    @Override
                    public String getPath() {
                        return je.getName();
                    }

                };

                if (filter.accept(jarFileEntry)) {
                    Selection expanded = new Include();
                    expanded.setName(jarEntry);
                    // The name is matched as a full path inside the jar.
                    expanded.setMatchPath(true);
                    expandedIncludes.add(expanded);
                }
            }
        }

        // Check that all regular expression defined in includes matches something
        if (includes != null) {
            for (Selection include : includes) {
                // Rewraps the handler as an Include so that contains() uses Include equality
                // against the expanded entries.
                final Include namedInclude = new Include(include.getDataHandler());
                // An include without a name is treated as a wildcard and is not looked up by name.
                boolean isWildcard = (namedInclude.getName() == null);
                if (isWildcard || expandedIncludes.contains(namedInclude)) {
                    // we found what we wanted to, an include matching a library entry
                    if (expandedIncludes.isEmpty()) {
                        // skip use case if wildcards or regular expression didn't match anything
                        if (isWildcard) {
                            // A wildcard that matches nothing only logs a warning; the expansion
                            // still returns an empty list.
                            _log.warning(sourcepath + " matches library \"" + getName() +
                                         "\" entries but didn't match include/exclude element criteria " +
                                         namedInclude +
                                         ". Please verify if the library entries wildcard or regex was correctly defined.");
                        } else {
                            throw new LibraryHandlerException("Unable to locate any file corresponding to library " +
                                                              getName() + " includes/excludes in entry " + sourcepath);
                        }
                    }
                } else {
                    // A named include with no matching jar entry fails the whole expansion.
                    throw new LibraryHandlerException("Incorrect or invalid include entry " + namedInclude +
                                                      " was not found at library : " + this);
                }
            }
        }

        List<Selection> sorted = new ArrayList<Selection>(expandedIncludes);
        // Sorts by name using String ordering, with a null name treated as "". Uppercase sorts
        // before lowercase, so "META-INF/a" comes before "com/a".
        Collections.sort(sorted,
                         new Comparator<Selection>() {
                @Override
                public int compare(Selection o1, Selection o2) {
                    String name1 = o1.getName();
                    String name2 = o2.getName();
                    if (name1 == null) {
                        name1 = "";
                    }
                    if (name2 == null) {
                        name2 = "";
                    }

                    return name1.compareTo(name2);
                }
            });
        return sorted;
    }

    @Override
    public boolean equals(Object o) {
        // The inherited equality must hold before includes and excludes are compared.
        if (!super.equals(o)) {
            return false;
        }

        if (this == o) {
            return true;
        }

        if (o == null || !o.getClass().isAssignableFrom(this.getClass())) {
            return false;
        }

        LibraryEntry lib = (LibraryEntry) o;

        List<Selection> thisIncludes = getIncludes();
        List<Selection> thisExcludes = getExcludes();
        List<Selection> thatIncludes = lib.getIncludes();
        List<Selection> thatExcludes = lib.getExcludes();

        // The order of includes and excludes is ignored. Sizes must match, and each of the other
        // entry's selections must be present in this one.
        if (thisIncludes.size() != thatIncludes.size()) {
            return false;
        }
        if (thisExcludes.size() != thatExcludes.size()) {
            return false;
        }

        // Check all includes
        for (Selection in : thatIncludes) {
            if (!thisIncludes.contains(in)) {
                return false;
            }
        }

        // Check all excludes
        for (Selection ex : thatExcludes) {
            if (!thisExcludes.contains(ex)) {
                return false;
            }
        }

        return true;
    }
}
