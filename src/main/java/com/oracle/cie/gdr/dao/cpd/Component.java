/*
 * Wraps a component-def data handler, exposing its attributes (name, version, group, description,
 * flags) and nested lists such as file maps, permissions, variables, libraries and POM overrides
 * through the inherited accessors. Other runtime state lives only in fields: targets, extensions,
 * patches, locations, supersession and replacement links, disk, the component reference behind the
 * status, and the repository service. Identity is name plus version, used by equals, hashCode,
 * toString and the object-store namespace. Setting the targets also seeds the variable resolver's
 * object store for that namespace, so name and version must be set first. copy duplicates the data
 * handler and carries over part of the field state.
 */
package com.oracle.cie.gdr.dao.cpd;

import com.oracle.cie.common.Version;
import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.IObjectStore;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.ComponentTarget;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.pch.Patch;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.dao.pom.PomGroup;
import com.oracle.cie.gdr.helpers.ComponentHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.services.RepositoryService;
import com.oracle.cie.gdr.services.VariableResolverService;
import com.oracle.cie.nextgen.common.inputs.dao.variables.VariableDao;

import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Component extends AbstractDataHandlerWrapper implements ResourceBundleInfoHolder
{
    /**
     * Replacing these through setComponentTargets also refreshes the object store, and for an
     * extension getArchiveLocation searches them for an archive.
     */
    private Collection<ComponentTarget> _targets;
    private Collection<Component> _componentExtensions;
    /**
     * Held only in this field, outside the data handler, so copy does not carry the patch list
     * over to the new component.
     */
    private List<Patch> _cachedPatchWrappers;

    private java.io.File _compDefLocation; // Location of the the containing directory
                                  // of the component-def.xml
    private java.io.File _archiveLocation; // Location of the containing archive (jar or zip)
                                  // of the component-def.xml
    private ComponentReference _componentReference; // Reference to the component
                                                    // in the push packet/installer

    private int        _disk = 1;

    /**
     * Set only through setFullyInstalled and not carried over by copy.
     */
    private boolean isFullyInstalled;
    private ResourceBundleInfo _resourceBundleInfo;

    private boolean            _extension;

    private ComponentReference _superseded; // If _superseded is not null, then
                                           // this instance is superseded by the component
                                           // reference for _superseded
    private Collection<Component> _replaces;

    private boolean            _omitted;

    /**
     * copy hands the same service reference to the new component.
     */
    private RepositoryService  _repositoryService;

    public Component(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    /**
     * Builds a fresh component-def data handler via ComponentHelper and stores name and version as
     * attributes; no targets are set, so the object store is not touched here.
     */
    public Component(String name, String version)
    {
        this(ComponentHelper.getInstance().create("component-def"));
        setName(name);
        setVersion(version);
    }

    public List<FileMap> getFileMaps()
    {
        // file-map entries are direct children of the component element, unlike permissions or
        // libraries, which sit inside a single container element.
        return getComplexValueWrappedList("file-map", FileMap.class);

    }

    public void setFileMaps(List<FileMap> fileMaps)
    {
        setComplexValueWrappedList("file-map", fileMaps);
    }

    public void addFileMap(FileMap filemap)
    {
        // Appends the map's own data handler as one more file-map child and leaves existing
        // entries in place.
        this.getDataHandler().addComplexValue("file-map", filemap.getDataHandler());
    }


    /**
     * @return list of patch dao(s)
     * @see Component#setPatches(java.util.List)
     */
    public List<Patch> getPatches()
    {
        return _cachedPatchWrappers;
    }

    public void setPatches(List<Patch> patches)
    {
       _cachedPatchWrappers = patches;
    }

    public List<Permission> getPermissions()
    {
        // Permissions are the permission children inside the single file-perms element.
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("file-perms"), "permission", Permission.class);
    }

    public void setPermissions(List<Permission> permissions)
    {
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("file-perms", true), "permission", permissions);
    }

    public List<Variable> getVariables()
    {
        // Variables and product variables share one variables element and are read as separate
        // lists by child name.
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("variables"), "variable", Variable.class);
    }

    public List<VariableDao> getProductVariables()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("variables"), "product-variable", VariableDao.class);
    }

    public void setVariables(List<Variable> variables)
    {
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("variables", true), "variable", variables);
    }

    public List<PomGroup> getPomGroups()
    {
        return getComplexValueWrappedList("pom-group", PomGroup.class);
    }

    public List<LocationFile> getLocationFiles()
    {
        // Location files, suppressed POMs and static POMs are three child kinds read from the same
        // artifact-pom-overrides element.
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("artifact-pom-overrides"), "location-file", LocationFile.class);
    }

    public List<PomReference> getSuppressPoms()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("artifact-pom-overrides"), "suppress-pom", PomReference.class);
    }

    public List<PomReference> getStaticPoms()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("artifact-pom-overrides"), "static-pom", PomReference.class);
    }

    public PomArtifact getDefaultPomOverride()
    {
        return getSingleOccuranceComplexValueWrapped("default-pom-override", PomArtifact.class);
    }

    public List<Library> getLibraries()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("libraries"), "library", Library.class);
    }

    public void setLibraries(List<Library> library)
    {
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("libraries", true), "library", library);
    }

    public Stringsubs getStringsubs()
    {
        return getSingleOccuranceComplexValueWrapped("stringsubs", Stringsubs.class);
    }

    public void setStringsubs(Stringsubs stringsubs)
    {
        setSingleOccuranceComplexValueWrapped("stringsubs", stringsubs);
    }

    public boolean hasStringsubs()
    {
        return getStringsubs() != null;
    }

    @Override
    public String getName()
    {
        return getStringAttribute("name");
    }

    public void setName(String name)
    {
        setAttribute("name", name);
    }

    @Override
    public String getVersion()
    {
        return getStringAttribute("version");
    }

    public void setVersion(String version)
    {
        setAttribute("version", version);
    }

    public Version getGdrVersion()
    {
        String version = getStringAttribute("gdr-version");
        // When StringUtil.isNullOrEmpty rejects the gdr-version attribute, the result is null
        // rather than a Version.
        return StringUtil.isNullOrEmpty(version, true) ? null : new Version(version);
    }

    public void setGdrVersion(String version)
    {
        setAttribute("gdr-version", version);
    }

    public String getGroupId()
    {
        return getStringAttribute("groupId");
    }

    public void setGroupId(String groupId)
    {
        setAttribute("groupId", groupId);
    }

    public String getDescription()
    {
        return getStringAttribute("description");
    }

    public void setDescription(String description)
    {
        setAttribute("description", description);
    }

    public String getDescriptionKey()
    {
        return getStringAttribute("description-key");
    }

    public void setDescriptionKey(String descriptionKey)
    {
        setAttribute("description-key", descriptionKey);
    }

    /**
     * Returns the description value based on the current locale
     * and the relative description value base on the component's internal setting.
     * If getDescription key is null then getDescription(). Will try to get the value
     * based on the resource bundle if present.
     */
    public String getLocalizedDescription()
    {
        return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDescriptionKey(), getDescription());
    }

    public boolean isReplicable()
    {
        return getBooleanAttribute("replicable");
    }

    public void setReplicable(boolean replicable)
    {
        setAttribute("replicable", replicable);
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public void setType(String type)
    {
        setAttribute("type", type);
    }

    public boolean isSingleton()
    {
        return getBooleanAttribute("singleton");
    }

    public void setSingleton(boolean singleton)
    {
        setAttribute("singleton", singleton);
    }

    public String getPomGen()
    {
        String pomGen = getStringAttribute("pom-gen");
        // A missing pom-gen attribute reads as the string "false", so this getter never returns
        // null.
        return pomGen == null ? "false" : pomGen;
    }

    public void setPomGen(String pomGen)
    {
        setAttribute("pom-gen", pomGen);
    }

    public Collection<ComponentTarget> getComponentTargets()
    {
        return _targets;
    }

    public void setComponentTargets(Collection<ComponentTarget> targets)
    {
        // Assigning targets runs initComponentObjectStore, which keys the store by getNamespace,
        // so name and version should already be set; with neither set the namespace would be
        // "null_null".
        _targets = targets;
        initComponentObjectStore();
    }

    public Collection<Component> getComponentExtensions()
    {
        return _componentExtensions;
    }

    public void setComponentExtensions(Collection<Component> componentExtensions)
    {
        _componentExtensions = componentExtensions;
    }

    public boolean hasComponentExtensions()
    {
        // A null collection and an empty one both count as having no extensions.
        return _componentExtensions != null && ! _componentExtensions.isEmpty();
    }

    /**
     *
     * @return If this compdef is an extension component then return the archive
     * from the component target. Otherwise, return whatever we have as the archive.
     */
    public java.io.File getArchiveLocation()
    {
        java.io.File archiveLocation = null;
        if (isExtension())
        {
            Collection<ComponentTarget> targets = getComponentTargets();
            if (targets != null && ! targets.isEmpty())
            {
                Iterator<ComponentTarget> it = targets.iterator();
                // Stops at the first target whose getArchiveLocation(false) is non-null; targets
                // returning null are skipped.
                while (it.hasNext() && archiveLocation == null)
                {
                    ComponentTarget componentTarget = it.next();
                    archiveLocation = componentTarget.getArchiveLocation(false);
                }
            }
        }

        // Falls back to the stored field when the component is not an extension or no target
        // supplied an archive.
        return archiveLocation == null ? _archiveLocation : archiveLocation;
    }


    public void setArchiveLocation(java.io.File archiveLocation)
    {
        _archiveLocation = archiveLocation;
    }

    public boolean isComponentArchive()
    {
        // Checks only the field set by setArchiveLocation, not a location getArchiveLocation may
        // find through an extension's targets.
        return (_archiveLocation != null);
    }

    public java.io.File getCompDefLocation()
    {
        return _compDefLocation;
    }

    public void setCompDefLocation(java.io.File compDefLocation)
    {
        _compDefLocation = compDefLocation;
    }

    public ComponentReference getComponentReference()
    {
        return _componentReference;
    }

    public void setComponentReference(ComponentReference componentReference)
    {
        _componentReference = componentReference;
    }

    public Status getStatus()
    {
        // Without a component reference the component reports Status.notinstalled.
        return _componentReference != null ? _componentReference.getStatus() : Status.notinstalled;
    }

    public ComponentReference getSuperseded()
    {
        return _superseded;
    }

    public void setSuperseded(ComponentReference superseded)
    {
        _superseded = superseded;
    }

    public boolean isSuperseded()
    {
        return (_superseded != null);
    }

    public String getSupersededVersion()
    {
        // Version of the superseding reference, or null when this component is not superseded.
        return (_superseded != null) ? _superseded.getVersion() : null;
    }

    public Collection<Component> getReplaces()
    {
        return _replaces;
    }

    public void setReplaces(Collection<Component> replaces)
    {
        _replaces = replaces;
    }

    public void addReplaces(Component replaces)
    {
        // The set is created on the first add; as a HashSet it drops duplicates by equals, that is
        // by name and version.
        if (_replaces == null)
            _replaces = new HashSet<Component>();

        _replaces.add(replaces);
    }

    public boolean hasReplaces()
    {
        return _replaces != null && ! _replaces.isEmpty();
    }

    public boolean isOmitted()
    {
        return _omitted;
    }

    public void setOmitted(boolean omitted)
    {
        _omitted = omitted;
    }

    public int getDisk()
    {
        return _disk;
    }

    public void setDisk(int disk)
    {
        _disk = disk;
    }

    public boolean isFullyInstalled()
    {
        return isFullyInstalled;
    }

    public void setFullyInstalled(boolean fullyInstalled)
    {
        isFullyInstalled = fullyInstalled;
    }

    public boolean isExtension()
    {
        return _extension;
    }

    public void setExtension(boolean extension)
    {
        _extension = extension;
    }

    @Override
    public ResourceBundleInfo getResourceBundleInfo()
    {
        return this._resourceBundleInfo;
    }

    @Override
    public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
    {
        _resourceBundleInfo = resourceBundleInfo;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Component that = (Component) o;
        String thisName    = getName();
        String thisVersion = getVersion();
        String thatName    = that.getName();
        String thatVersion = that.getVersion();

        // Equality uses only the name and version attributes, null-safe on both; other attributes
        // and all field state are ignored, so two components named "x" at version "1" with
        // different file maps are equal.
        return (thisName != null ? thisName.equals(thatName) : thatName == null) && (thisVersion != null ? thisVersion.equals(thatVersion) : thatVersion == null);
    }

    @Override
    public int hashCode()
    {
        String thisName    = getName();
        String thisVersion = getVersion();
        int result = thisName    != null ? thisName.hashCode()    : 0;
            // Combines the two hashes with the usual 31 multiplier, consistent with equals; a null
            // name or version contributes 0.
            result = 31 * result + (thisVersion != null ? thisVersion.hashCode() : 0);
        return result;
    }

    @Override
    public String toString()
    {
        return getName() + " " + getVersion();
    }

    public String getNamespace()
    {
        // Example: name "core" and version "1.0" give "core_1.0"; this string keys the variable
        // resolver's object store.
        return getName() + "_" + getVersion();
    }

    protected void initComponentObjectStore()
    {
        VariableResolverService varService = VariableResolverService.getVariableResolverService();
        // Looks up the store by this component's namespace, then fills it from the variables
        // ComponentHelper resolves for this component.
        IObjectStore objectStore = varService.getObjectStore(this.getNamespace());
        Map<String,String> variables = ComponentHelper.getInstance().getComponentVariables(this, varService);
        if (variables != null && ! variables.isEmpty())
        {
            // Only a non-empty variable map is stored; this method does not clear the store first.
            objectStore.storeAll(variables);
        }
        // SRCHOME is removed after storing, so it is dropped even when the component variables
        // supplied it.
        objectStore.removeObject("SRCHOME");
    }

    public Component copy()
    {
        // The new component is backed by the data handler's own copy(); the field values below are
        // handed over as the same references.
        Component copy = new Component(this.getDataHandler().copy());
        // Setting targets here runs initComponentObjectStore for the copy, whose namespace comes
        // from the name and version in the copied handler.
        copy.setComponentTargets(getComponentTargets());
        copy.setComponentExtensions(getComponentExtensions());
        copy.setCompDefLocation(getCompDefLocation());
        // Uses the getter, so for an extension the archive resolved from its targets becomes the
        // copy's stored archive location.
        copy.setArchiveLocation(this.getArchiveLocation());
        copy.setComponentReference(getComponentReference());
        copy.setDisk(getDisk());
        copy.setResourceBundleInfo(getResourceBundleInfo());
        copy.setRepositoryService(getRepositoryService());

        // Patches, supersession, replaces, omitted, extension and fully-installed state are not
        // set on the copy and keep their defaults.
        return copy;
    }

    public RepositoryService getRepositoryService()
    {
        return _repositoryService;
    }

    public void setRepositoryService(RepositoryService repositoryService)
    {
        _repositoryService = repositoryService;
    }
}
