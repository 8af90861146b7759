/*
 * Represents a feature set definition backed by a "feature-set-def" data handler. Its attributes
 * and nested component, library, POM, compatibility and dependency elements are read from and
 * written to that handler. Component and library lists are cached on first read, and their setters
 * clear the cache before writing so the next read sees the new data. In-memory state is kept
 * beside the handler: status, flags copied from a FeatureSetReference, supersede, replace and
 * upgrade links, removed components, the resolved file location and resource-bundle info for
 * localized text. Identity is name plus version.
 */
package com.oracle.cie.gdr.dao.ftr;

import com.oracle.cie.common.dao.AbstractDataHandlerWrapper;
import com.oracle.cie.common.dao.DataHandlerHelper;
import com.oracle.cie.common.dao.IDataHandler;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.DependencyHolder;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.gdr.dao.cmn.Reference;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfo;
import com.oracle.cie.gdr.dao.cmn.ResourceBundleInfoHolder;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.dbd.FeatureSetReference;
import com.oracle.cie.gdr.dao.pom.PomArtifact;
import com.oracle.cie.gdr.dao.pom.PomFeaturesetDefinition;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;
import com.oracle.cie.gdr.selection.Status;
import com.oracle.cie.gdr.utils.GdrException;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class FeatureSet extends AbstractDataHandlerWrapper implements
        DependencyHolder, ResourceBundleInfoHolder
{
    private boolean _dummy;  
    private Status _status = Status.notinstalled;
    /**
     * Null until getComponents first reads the data; setComponents resets it to null.
     */
    private List<Components> _cachedComponentWrappers;
    /**
     * Derived from the URL in setFeatureSetLocation; stays null until that call succeeds.
     */
    private File _featureSetFileLocation;
    private URL _featureSetLocation;
    private FeatureSet _superseded;
    private Collection<FeatureSet> _replaces;
    private Collection<Component> _removedComponents;
    private FeatureSet _upgrades;
    private FeatureSetDependency _featureSetDependency;
    /**
     * Null until getLibraries first reads the data; setLibraries resets it to null.
     */
    private List<FeatureLibrary> _cachedFeatureLibraryWrappers;
    private boolean _external;
    private boolean _visible;
    private boolean _required;
    private boolean _selected;
    /**
     * Defaults to true, unlike the other flags, so a set stays generic unless a reference or
     * setGeneric says otherwise.
     */
    private boolean _generic = true;
    private boolean _isFullyInstalled;
    private ResourceBundleInfo _resourceBundleInfo;

    public FeatureSet(IDataHandler dataHandler)
    {
        super(dataHandler);
    }

    public FeatureSet()
    {        
        // Backs the feature set with a handler that FeatureSetHelper creates for the
        // "feature-set-def" element.
        this(FeatureSetHelper.getInstance().create("feature-set-def"));
    }

    public FeatureSet(String name, String version)
    {
        this();

        setName(name);
        setVersion(version);
        // The display name starts as the plain name, so toString shows the name until
        // setDisplayName changes it.
        setDisplayName(name);
    }

    public void setFeatureRefAttributes(FeatureSetReference ref)
    {
        // A null reference leaves all five flags at their current values.
        if (ref != null)
        {
            setVisible(ref.isVisible());
            setRequired(ref.isRequired());
            setExternal(ref.isExternal());
            setSelected(ref.isSelected());
            setGeneric(ref.isGeneric());
        }
    }

    public File getFeatureSetFileLocation()
    {
        return _featureSetFileLocation;
    }

    public URL getFeatureSetLocation()
    {
        return _featureSetLocation;
    }

    public void setFeatureSetLocation(URL featureSetLocation)
        throws GdrException
    {
        // The URL is stored before conversion, so when a GdrException is thrown the URL is kept
        // while the file location keeps its previous value.
        _featureSetLocation = featureSetLocation;

        try
        {
            // For a URL such as jar:file:/lib/a.jar!/b.xml, getPath returns
            // file:/lib/a.jar!/b.xml, and cutting at "!" leaves file:/lib/a.jar, which becomes the
            // archive File.
            if ("jar".equals(featureSetLocation.getProtocol()))
            {
                String path = featureSetLocation.getPath();

                //strip off the entry path inside the archive, keeping the archive itself
                int index;
                // Without "!" the whole path is converted as it is.
                if ((index = path.indexOf("!")) != -1)
                {
                    path = path.substring(0, index);
                }

                _featureSetFileLocation = new File(new URI(path));
            }
            else if ("file".equals(featureSetLocation.getProtocol()))
            {
                _featureSetFileLocation = new File(featureSetLocation.toURI());
            }
            else
            {
                // Only "jar" and "file" URLs can be turned into a File; any other protocol is
                // rejected.
                throw new GdrException("Unsupported feature set location URL protocol " + featureSetLocation);
            }
        }
        catch (URISyntaxException e)
        {
            // A path that is not valid URI syntax is reported as a GdrException that carries the
            // cause.
            throw new GdrException("Failed to convert URL to File " +  featureSetLocation, e);
        }
    }

    public List<Components> getComponents()
    {
        // Later calls return the same cached list until setComponents clears it.
        if (_cachedComponentWrappers == null)
        {
            _cachedComponentWrappers = getComplexValueWrappedList("components", Components.class);
        }
        return _cachedComponentWrappers;
    }

    public void setComponents(List<Components> components)
    {
        // Clearing first keeps a later getComponents from returning the old cached list.
        _cachedComponentWrappers = null;
        setComplexValueWrappedList("components", components);
    }

    /**
     * Flattens the references of all Components groups, in group order, into a new list; no groups
     * or empty groups give an empty list.
     */
    public List<ComponentReference> getComponentReferences()
    {
        List<ComponentReference> componentReferences = new ArrayList<ComponentReference>();

        List<Components> components = getComponents();

        if (components != null && !components.isEmpty())
        {
            for (Components comps : components)
            {
                List<ComponentReference> compRefs = comps.getComponentReferences();
                if (compRefs != null && !compRefs.isEmpty())
                {
                    componentReferences.addAll(compRefs);
                }
            }
        }

        return componentReferences;
    }

    public void setComponentReferences(List<ComponentReference> componentReferences)
    {
        // Puts every reference into one new Components group, replacing any groups that were there
        // before.
        List<Components> components = new ArrayList<Components>();
        Components comps = new Components(componentReferences);
        components.add(comps);

        setComponents(components);
    }

    public List<FeatureReference> getCompatibleFeatures()
    {
        return DataHandlerHelper.getWrapperList(getSingleOccuranceComplexValue("compatibility"), "feature", FeatureReference.class);
    }

    public void setCompatibleFeatures(List<FeatureReference> featureReferences)
    {
        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("compatibility", true), "feature", featureReferences);
    }

    public void setFeatureSetDependency(FeatureSetDependency featureSetDependency)
    {
        _featureSetDependency = featureSetDependency;
    }

    public FeatureSetDependency getFeatureSetDependency()
    {
        return _featureSetDependency;
    }

    public boolean hasFeatureDependency()
    {
        return _featureSetDependency != null;
    }

    public Dependency getDependency()
    {
        // A dependency object set through setFeatureSetDependency wins; otherwise the
        // "dependencies" element is read without creating it.
        return _featureSetDependency != null ? _featureSetDependency.getDependency(false) : getDependency(false);
    }

    public Dependency getDependency(boolean create)
    {
        // The create flag is passed through to the single-occurrence lookup of the "dependencies"
        // element.
        return this.<Dependency>getSingleOccuranceComplexValueWrapped("dependencies", Dependency.class, create);
    }

    public List<PomFeaturesetDefinition> getPoms()
    {
        return getComplexValueWrappedList("pom", PomFeaturesetDefinition.class);
    }

    public PomArtifact getDefaultPomOverride()
    {
        return getSingleOccuranceComplexValueWrapped("default-pom-override", PomArtifact.class);
    }

    public List<FeatureLibrary> getLibraries()
    {
        if (_cachedFeatureLibraryWrappers == null)
        {
            // Reads the "library" children of the single "libraries" element once; later calls
            // reuse that list until setLibraries clears it.
            _cachedFeatureLibraryWrappers = DataHandlerHelper.<FeatureLibrary>getWrapperList(getSingleOccuranceComplexValue("libraries"), "library", FeatureLibrary.class);
        }
        return _cachedFeatureLibraryWrappers;
    }

    public void setLibraries(List<FeatureLibrary> library)
    {
        // Cleared before writing so the next getLibraries reads the new "library" children.
        _cachedFeatureLibraryWrappers = null;

        DataHandlerHelper.setWrapperList(getSingleOccuranceComplexValue("libraries", true), "library", library);
    }

    public String getName()
    {
        return getStringAttribute("name");
    }

    /**
     * Private, so name and version are set only by the (name, version) constructor or by the data
     * the handler already holds.
     */
    private void setName(String name)
    {
        setAttribute("name", name);
    }

    public String getVersion()
    {
        return getStringAttribute("version");
    }

    private void setVersion(String version)
    {
        setAttribute("version", version);
    }

    public String getDisplayName()
    {
        return getStringAttribute("display-name");
    }

    public void setDisplayName(String displayName)
    {
        setAttribute("display-name", displayName);
    }

    public String getDisplayNameKey()
    {
        return getStringAttribute("display-name-key");
    }

    public void setDisplayNameKey(String displayNameKey)
    {
        setAttribute("display-name-key", displayNameKey);
    }

    public String getLocalizedDisplayName()
    {
        // Resource-bundle info is null until setResourceBundleInfo is called, and that null value
        // is what gets passed here.
        return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDisplayNameKey(), getDisplayName());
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

    public String getLocalizedDescription()
    {
        return ResourceBundleInfo.getLocalizedString(getResourceBundleInfo(), getDescriptionKey(), getDescription());
    }

    public boolean isMultiVersion()
    {
        return getBooleanAttribute("multi-version");
    }

    public void setMultiVersion(boolean multiVersion)
    {
        setAttribute("multi-version", multiVersion);
    }

    public String getRmProd()
    {
        return getStringAttribute("rm-prod");
    }

    public String getConsumptionType()
    {
        return getStringAttribute("consumption-type");
    }

    public void setConsumptionType(String consumptionType)
    {
        setAttribute("consumption-type", consumptionType);
    }

    public boolean isThirdParty()
    {
        return getBooleanAttribute("third-party");
    }

    public void setThirdParty(boolean thirdParty)
    {
        setAttribute("third-party", thirdParty);
    }

    public String getType()
    {
        return getStringAttribute("type");
    }

    public void setType(String type)
    {
        setAttribute("type", type);
    }

    public String getSubType()
    {
        return getStringAttribute("sub-type");
    }

    public void setSubType(String subType)
    {
        setAttribute("sub-type", subType);
    }

    public boolean isSingleton()
    {
        return getBooleanAttribute("singleton");
    }

    public void setSingleton(boolean singleton)
    {
        setAttribute("singleton", singleton);
    }

    public boolean hasPomGen()
    {
        return getBooleanAttribute("pom-gen");
    }

    public void setPomGen(boolean pomGen)
    {
        setAttribute("pom-gen", pomGen);
    }

    public FeatureSet getSuperseded()
    {
        return _superseded;
    }

    public void setSuperseded(FeatureSet superseded)
    {
        _superseded = superseded;
    }

    /**
     * Reports whether setSuperseded has been given a non-null set.
     */
    public boolean isSuperseded()
    {
        return _superseded != null;
    }

    public String getSupersededVersion()
    {
        return _superseded != null ? _superseded.getVersion() : null;
    }

    public Collection<FeatureSet> getReplaces()
    {
        return _replaces;
    }

    public void setReplaces(Collection<FeatureSet> replaces)
    {
        _replaces = replaces;
    }

    public void addReplaces(FeatureSet replaces)
    {
        // Created on first add as a HashSet, so adding a set with the same name and version twice
        // keeps one entry.
        if(_replaces == null)
        {
            _replaces = new HashSet<FeatureSet>();
        }
        _replaces.add(replaces);
    }

    public boolean hasReplaces()
    {
        return ((_replaces != null) && !_replaces.isEmpty());
    }

    public Collection<Component> getRemovedComponents()
    {
        return _removedComponents;
    }

    public void setRemovedComponents(Collection<Component> removedComponents)
    {
        _removedComponents = removedComponents;
    }

    public void addRemovedComponent(Component removedComponent)
    {
        if(_removedComponents == null)
        {
            // Created on first add as a HashSet, so duplicates are decided by Component's own
            // equals.
            _removedComponents = new HashSet<Component>();
        }
        _removedComponents.add(removedComponent);
    }

    public boolean hasRemovedComponents()
    {
        return ((_removedComponents != null) && !_removedComponents.isEmpty());
    }

    public FeatureSet getUpgrades()
    {
        return _upgrades;
    }

    public void setUpgrades(FeatureSet upgrades)
    {
        _upgrades = upgrades;
    }

    public boolean isUpgrades()
    {
        return _upgrades != null;
    }

    /**
     * Package-private, like setRequired and setVisible; setFeatureRefAttributes sets all three
     * from a FeatureSetReference.
     */
    void setExternal(boolean external)
    {
        _external = external;
    }

    public boolean isExternal()
    {
        return _external;
    }

    public boolean isDummy()
    {
        return _dummy;
    }

    public void setDummy(boolean dummy) {
        _dummy = dummy;
    }

    public void setSelected(boolean selected)
    {
        _selected = selected;
    }

    public boolean isSelected()
    {
        return _selected;
    }

    public boolean isRequired()
    {
        return _required;
    }

    void setRequired(boolean required)
    {
        _required = required;
    }

    public boolean isVisible()
    {
        return _visible;
    }

    void setVisible(boolean visible)
    {
        _visible = visible;
    }

    public Status getStatus()
    {
        return _status;
    }

    public void setStatus(Status status)
    {
        _status = status;
    }

    public boolean isGeneric()
    {
        return _generic;
    }

    public void setGeneric(boolean generic)
    {
        _generic = generic;
    }

    public boolean isFullyInstalled()
    {
        return _isFullyInstalled;
    }

    public void setFullyInstalled(boolean fullyInstalled)
    {
        _isFullyInstalled = fullyInstalled;
    }

    public ResourceBundleInfo getResourceBundleInfo()
    {
        return _resourceBundleInfo;
    }

    public void setResourceBundleInfo(ResourceBundleInfo resourceBundleInfo)
    {
        _resourceBundleInfo = resourceBundleInfo;
    }

    public boolean matchesReference(Reference ref)
    {
        // Compares only name and version. The reference's name and version must be non-null
        // because equals is called on them, while this set's own may be null and then simply don't
        // match.
        return ref != null && ref.getName().equals(getName()) && ref.getVersion().equals(getVersion());
    }

    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        // Compares exact classes, so a subclass instance is never equal to a plain FeatureSet.
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        FeatureSet that = (FeatureSet)o;

        String thisName = getName();
        String thisVersion = getVersion();
        String thatName = that.getName();
        String thatVersion = that.getVersion();

        // Name and version must each be null on both sides or equal; display name, type and
        // in-memory state are ignored.
        return (thisName != null ? thisName.equals(thatName) : thatName == null)
            && (thisVersion != null ? thisVersion.equals(thatVersion) : thatVersion == null);
    }

    public int hashCode()
    {
        // Hashes the same two fields that equals compares, so equal sets share a hash code.
        String thisName = getName();
        String thisVersion = getVersion();

        int result = (thisName != null ? thisName.hashCode() : 0);
        result = 31 * result + (thisVersion != null ? thisVersion.hashCode() : 0);
        return result;
    }

    public String toString()
    {
        return toString(true);
    }

    public String toString(boolean useDisplayName)
    {
        // A null or empty display name falls back to the plain name. With name "core", no display
        // name and version "1.0" the result is "core 1.0", and a null version prints as "null".
        String name = useDisplayName ? getDisplayName() : null;

        if (StringUtil.isNullOrEmpty(name, true))
        {
            name = getName();
        }

        return name + " " + getVersion();
    }

}
