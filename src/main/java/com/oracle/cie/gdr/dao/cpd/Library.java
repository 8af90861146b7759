package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.gdr.dao.cmn.LibraryResolvers;
import com.oracle.cie.gdr.dao.cmn.Manifest;
import com.oracle.cie.gdr.dao.cmn.MergedJarClasspath;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * GDR repository library element.  Represents a library determined from the
 * successful evaluation of Regular Expression elements contained in repo libraries.xml files.
 */
public class Library extends Reference {

    /**
     * Separator string used to 'chunk up' multiple location string for a library.
     */
    private static final String LOCATION_SEPARATOR = ",";

    /**
     * Creates an instance of this object based on the supplied data handler.
     *
     * @param dataHandler a data model handler
     */
    public Library(IDataHandler dataHandler) {
        super(dataHandler);
    }

    /**
     * Creates an new  instance of this object.
     *
     */
    public Library() {
        // Creates a fresh backing element named "library-type".
        this(ComponentHelper.getInstance().create("library-type"));
    }

    /**
     * Creates an new  instance of this object.
     *
     * @param name library's name
     * @param type library's type
     */
    public Library(String name, String type) {
        // The backing element must exist before name and type can be set, so this() runs first.
        this();
        setName(name);
        setType(type);
    }

    /**
     * Sets library type.
     *
     * @param type library type
     */
    public void setType(String type) {
        setAttribute("type", type);
    }

    /**
     * Returns library type.
     *
     * @return A String object
     */
    public String getType() {
        return getStringAttribute("type");
    }

    /**
     * Returns locations of the library file(s).
     *
     * @return A Set of String objects
     */
    public Set<String> getLocation() {
        // Builds a new set on every call, so changes to it are not written back. Pieces are not
        // trimmed. For example, "a, b,a" gives {"a", " b"}: the duplicate "a" collapses and " b"
        // keeps its space. String.split drops trailing empty pieces, so "a," gives {"a"}, but ",a"
        // gives {"", "a"}. A missing attribute gives an empty set.
        Set<String> locations = new HashSet<String>();
        String location = getStringAttribute("location");
        if (location != null) {
            if (!location.contains(LOCATION_SEPARATOR)) {
                locations.add(location);
            } else {
                for (String loc : location.split(LOCATION_SEPARATOR)) {
                    locations.add(loc);
                }
            }
        }
        return locations;
    }

    /**
     * Returns visibility for this library.
     *
     * @return A String object
     */
    public String getVisibility() {
        return getStringAttribute("visibility");
    }

    /**
     * Returns suppress version value.
     *
     * @return A Boolean object
     */
    public Boolean getSuppressVersion() {
        return getBooleanAttribute("suppress-version");
    }

    /**
     * Returns suppress prefix value.
     *
     * @return A Boolean object
     */
    public Boolean getSuppressPrefix() {
        return getBooleanAttribute("suppress-prefix");
    }

    /**
     * Returns this library's symbol.
     *
     * @return A String object
     */
    public String getSymbol() {
        return getStringAttribute("symbol");
    }

    /**
     * Returns this libraries extension.
     *
     * @return A String object
     */

    public String getExtension() {
        return getStringAttribute("extension");
    }

    /**
     * Returns ignore-type for this library.
     *
     * @return A Boolean object
     */
    public Boolean getIgnoreType() {
        return getBooleanAttribute("ignore-type");
    }

    /**
     * Sets ignore-type for this library.
     *
     * @param ignoreType A Boolean object
     */
    public void setIgnoreType(Boolean ignoreType) {
        setAttribute("ignore-type", ignoreType);
    }

    /**
     * Returns ignore version for this library.
     *
     * @return A Boolean object
     */
    public Boolean getIgnoreVersion() {
        return getBooleanAttribute("ignore-version");
    }

    /**
     * Sets ignore version for this library.
     *
     * @param ignoreVersion A Boolean object
     */
    public void setIgnoreVersion(Boolean ignoreVersion) {
        setAttribute("ignore-version", ignoreVersion);
    }

    /**
     * Returns value indicating whether a pom artifact should be generated.
     *
     * @return boolean value
     */
    public boolean getPomGen() {
        return getBooleanAttribute("pom-gen");
    }

    /**
     * Sets value indicating whether a pom artifact should be generated.
     *
     * @param pomGen A Boolean value
     */
    public void setPomGen(boolean pomGen) {
        setAttribute("pom-gen", pomGen);
    }

    /**
     * Returns value indicating whether a HK2 artifact should be generated.
     *
     * @return boolean value
     */
    public boolean getHK2Gen() {
        return getBooleanAttribute("hk2-gen");
    }

    /**
     * Sets value indicating whether a HK2 artifact should be generated.
     *
     * @param hk2Gen A Boolean value
     */
    public void setHK2Gen(boolean hk2Gen) {
        setAttribute("hk2-gen", hk2Gen);
    }

    /**
     * Returns HK2 default locations;
     *
     * @return A String object
     */
    public String getHK2Location() {
        return getStringAttribute("hk2-location");
    }

    /**
     * Gets all library entries.
     *
     * @return A List of <code>LibraryEntry</code> objects
     */
    public List<LibraryEntry> getEntries() {
        return getComplexValueWrappedList("entry", LibraryEntry.class);
    }

    /**
     * Sets library entries.
     *
     * @param entries A List of <code>LibraryEntry</code> objects
     */
    public void setEntries(List<LibraryEntry> entries) {
        setComplexValueWrappedList("entry", entries);
    }

    /**
     * Returns the library manifest.
     *
     * @return a <code>Manifest</code> entry
     */
    public Manifest getManifest() {
        return getSingleOccuranceComplexValueWrapped("manifest", Manifest.class);
    }


    /**
     * Returns this library's LibraryResolvers
     *
     * @return LibraryResolvers object
     */
    public LibraryResolvers getLibraryResolvers() {
        return getSingleOccuranceComplexValueWrapped("resolvers",
                                                     LibraryResolvers.class);
    }

    /**
     * Returns value merge-jar-classpath object
     *
     * @return merge-jar-classpath object
     */
    public MergedJarClasspath getClasspathJars() {
        return getSingleOccuranceComplexValueWrapped("merged-jar-classpath",
                                                     MergedJarClasspath.class);
    }

    /**
     * Returns value default-pom-override object
     *
     * @return pom override object
     */
    public PomArtifact getDefaultPomOverride() {
        return getSingleOccuranceComplexValueWrapped("default-pom-override",
                                                     PomArtifact.class);
    }

    /**
     * Gets the size of this library -SUM entry size
     *
     * @return long value
     */
    public long getSize() {
        // No default is passed here, unlike File.getSize.
        return getNumberAttribute("size", Long.class);
    }

    /**
     * Sets library entry size
     *
     * @param size long value
     */
    public void setSize(long size) {
        setAttribute("size", size);
    }

    /**
     * Custom method for checking if this library matches selection criteria.
     *
     * @param type library type
     * @param name library name
     * @param version library version
     * @return true if type, name and version match the fields in this entry
     */
    public boolean matches(String type, String name, String version) {
        // first test for matching type and name
        String libType = getType();
        // Type and name must both be non-null and equal. Version matches when both sides are null
        // or the strings are equal. For example, matches("jar", "x", null) is true only for a
        // library with no version.
        String libName = getName();
        String libVer = getVersion();
        return (type != null && type.equals(libType)) && (name != null && name.equals(libName)) &&
                ((version == null && libVer == null) ||
                        (version != null && version.equals(libVer)));
    }
}
