/*
 * Assembles a FeatureSet model from calls made one at a time and writes it to disk. Simple
 * properties go straight to the wrapped FeatureSet, while the default component group, the
 * constrained component groups and the libraries are held in fields until save, whose
 * prepareToSave step copies them onto the model. Dependencies are merged as they arrive into
 * either a single requires entry or an AND list, and compatibility entries are appended to the
 * model directly. save writes the feature set file under the helper's path and, when localized
 * properties were added, packs them into a resources jar whose manifest carries a checksum of the
 * packed files.
 */
package com.oracle.cie.gdr.external.builder.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.Checksum;
import com.oracle.cie.common.util.Delete;
import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.common.util.ManifestBuilder;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.common.util.TempFileHandler;
import com.oracle.cie.dependency.dao.ConditionalOp;
import com.oracle.cie.dependency.dao.Dependency;
import com.oracle.cie.dependency.dao.DependencyRef;
import com.oracle.cie.dependency.dao.VersionRange;
import com.oracle.cie.gdr.Version;
import com.oracle.cie.gdr.dao.ftr.ComponentReference;
import com.oracle.cie.gdr.dao.ftr.Components;
import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;
import com.oracle.cie.gdr.dao.ftr.FeatureLibraryInclude;
import com.oracle.cie.gdr.dao.ftr.FeatureReference;
import com.oracle.cie.gdr.dao.ftr.FeatureSet;
import com.oracle.cie.gdr.external.builder.BuilderException;
import com.oracle.cie.gdr.external.builder.BuilderFactory;
import com.oracle.cie.gdr.external.builder.BuilderReference;
import com.oracle.cie.gdr.external.builder.FeatureSetBuilder;
import com.oracle.cie.gdr.helpers.FeatureSetHelper;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.Attributes.Name;
import java.util.jar.Manifest;

public class FeatureSetBuilderImpl implements FeatureSetBuilder {

	
	/**
	 * Constructs a new FeatureSetBuilderImpl instance for the provided Feature Set
	 * name and version. Both a feature set name and version are required.
	 * 
	 * @param name The feature set name.
	 * @param version The feature set version.
	 * @throws BuilderException
	 */
	public FeatureSetBuilderImpl(String name, String version) throws BuilderException {
		if (StringUtil.isNullOrEmpty(name, true)) {
			throw new BuilderException("The feature set name was null or empty.");
		}
		if (StringUtil.isNullOrEmpty(version, true)) {
			throw new BuilderException("The feature set version was null or empty.");
		}
		
		_featureSet = new FeatureSet(name, version);
		// The display name starts out as the feature set name, so it is set from construction on;
		// setDisplayName can replace it later.
		setDisplayName(name);
	}

	
	@Override
	public String getName() {
		return _featureSet.getName();
	}
	

	@Override
	public String getVersion() {
		return _featureSet.getVersion();
	}
	
	
	@Override
	public String getDisplayName() {
		return _featureSet.getDisplayName();
	}

	
	@Override
	public void setDisplayName(String displayName) {
		_featureSet.setDisplayName(displayName);
	}


	@Override
	public String getDisplayNameKey() {
		return _featureSet.getDisplayNameKey();
	}

	
	@Override
	public void setDisplayNameKey(String key) {
		_featureSet.setDisplayNameKey(key);
	}
	
	
	@Override
	public String getDescription() {
		return _featureSet.getDescription();
	}


	@Override
	public void setDescription(String description) {
		_featureSet.setDescription(description);
	}


	@Override
	public String getDescriptionKey() {
		return _featureSet.getDescriptionKey();
	}


	@Override
	public void setDescriptionKey(String key) {
		_featureSet.setDescriptionKey(key);
	}


	@Override
	public String getConsumptionType() {
		return _featureSet.getConsumptionType();
	}


	@Override
	public void setConsumptionType(String consumptionType) {
		_featureSet.setConsumptionType(consumptionType);
	}


	@Override
	public String getType() {
		return _featureSet.getType();
	}


	@Override
	public void setType(String type) {
		_featureSet.setType(type);
	}

	
	@Override
	public String getSubType() {
		return _featureSet.getSubType();
	}
	

	@Override
	public void setSubType(String subType) {
		_featureSet.setSubType(subType);
	}
	
	
	@Override
	public void setThirdParty(boolean thirdParty) {
		_featureSet.setThirdParty(thirdParty);
	}

	
	@Override
	public boolean isSingleton() {
		return _featureSet.isSingleton();
	}

	
	@Override
	public void setSingleton(boolean singleton) {
		_featureSet.setSingleton(singleton);
	}

	
	@Override
	public String getPomGen() {
		// Returns the flag as the text "true" or "false" rather than a boolean, matching the
		// String overload of setPomGen below.
		return _featureSet.hasPomGen() + "";
	}

	
	@Override
	public void setPomGen(boolean pomGen) {
		_featureSet.setPomGen(pomGen);
	}
	
	
	@Override
	public void setPomGen(String pomGen) {
		// Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
		// text sets the flag to false.
		setPomGen(Boolean.parseBoolean(pomGen));
	}
	
	
	@Override
	public void setMultiVersion(boolean multiVersion) {
		_featureSet.setMultiVersion(multiVersion);
	}
	
	
	@Override
	public void addComponent(String name, String version) {
		addComponent(name, version, false);
	}
	
	
	@Override
	public void addComponent(String name, String version, boolean optional) {
		// The default group is created lazily on the first call, so prepareToSave includes it only
		// if at least one component was added this way.
		if (_defaultComponents == null) {
			_defaultComponents = new Components();
		}
		List<ComponentReference> componentReferences = _defaultComponents.getComponentReferences();
		ComponentReference componentReference = new ComponentReference(name, version);
		if (optional) {
			componentReference.setOptional(true);
		}
		componentReferences.add(componentReference);
		// Writing the list back after the append keeps the change in the group even if the getter
		// handed out a separate list.
		_defaultComponents.setComponentReferences(componentReferences);
	}
	
	
	@Override
	public void addLibrary(String name, String type, List<String> includeNames) {
		if (_cachedFeatureLibraries == null) {
			_cachedFeatureLibraries = new ArrayList<FeatureLibrary>();
		}
		
		FeatureLibrary featureLibrary = new FeatureLibrary(name, type);

		List<FeatureLibraryInclude> includesList = new ArrayList<FeatureLibraryInclude>();
		// A null or empty include list still yields one include with an empty name, so every
		// library added here carries at least one include entry.
		if (includeNames != null && !includeNames.isEmpty()) {
			for (String includeName : includeNames) {
				includesList.add(new FeatureLibraryInclude(includeName));
			}
		} else {
			includesList.add(new FeatureLibraryInclude(""));
		}
		featureLibrary.setIncludes(includesList);

		_cachedFeatureLibraries.add(featureLibrary);
	}

	
	@Override
	public List<FeatureLibrary> getLibraries() {
		// Returns null if addLibrary has never been called.
		return _cachedFeatureLibraries;
	}
	
	
	@Override
	public void addComponents(List<BuilderReference> references) {
		addComponents(references, null);
	}
	
	
	@Override
	public void addComponents(List<BuilderReference> references, String constraint) {
		// A null or empty list adds nothing, not even an empty group.
		if (references != null && !references.isEmpty()) {
			if (_components == null) {
				_components = new ArrayList<Components>();
			}
			// Each call makes its own Components group, so two calls give two groups, each with
			// its own constraint; a blank constraint leaves the group without one.
			Components components = new Components();
			_components.add(components);
		
			if (!StringUtil.isNullOrEmpty(constraint, true)) {
				components.setConstraint(constraint);
			}
			
			List<ComponentReference> componentReferences = new ArrayList<ComponentReference>();
			for (BuilderReference reference : references) {
				ComponentReference componentReference = new ComponentReference(reference.getName(), reference.getVersion());
				if (reference.isOptional()) {
					componentReference.setOptional(true);
				}
				componentReferences.add(componentReference);
			}
			components.setComponentReferences(componentReferences);
		}
	}

	
	@Override
	public void addCompatibility(BuilderReference reference) {
		addCompatibility(reference, false);
	}
	
	
	@Override
	public void addCompatibility(BuilderReference reference, boolean reciprocal) {
		List<FeatureReference> featureReferences = _featureSet.getCompatibleFeatures();
		FeatureReference featureReference = new FeatureReference(reference.getName(), reference.getVersion());
		
		// Version ranges are attached only when the reference gives a minimum or maximum;
		// otherwise the entry keeps just its name and version.
		List<VersionRange> versionRanges = getVersionRanges(reference);
		if (versionRanges != null) {
			featureReference.setVersionRanges(versionRanges);
		}
		if (reciprocal) {
			featureReference.setReciprocal(true);
		}
		featureReferences.add(featureReference);
		_featureSet.setCompatibleFeatures(featureReferences);
	}

	
	

	@Override
	public void addAndDependency(String name, String version) {
		List<BuilderReference> references = new ArrayList<BuilderReference>();
		// Wraps the single pair in a one-element list so the merge rules of addAndDependencies
		// apply to it.
		references.add(BuilderFactory.getBuilderReference(name, version));
		addAndDependencies(references);
	}
	
	
	@Override
	public void addAndDependencies(List<BuilderReference> references) {
		// Null or empty input changes nothing. A lone first reference is stored as a single
		// requires entry; once there is more than one, all of them are kept in an AND list.
		if (references != null && !references.isEmpty()) {
			Dependency dependency = _featureSet.getDependency(true);
			// Example: addAndDependency(A) sets requires to A; a later addAndDependency(B) finds
			// requires set, moves A into a new AND list and clears requires, giving AND[A,B]; a
			// third call for C copies AND's entries and appends C, giving AND[A,B,C]. A first call
			// with two references goes straight to AND[A,B].
			if (dependency.isSetRequires() || dependency.getAnd() != null || references.size() > 1) {
				List<DependencyRef> dependencyRefs = new ArrayList<DependencyRef>();
			
				ConditionalOp and; 
				if (dependency.isSetRequires()) {
					dependencyRefs.add(dependency.getRequires());
					// Clearing requires means that after this call the dependency holds the AND
					// list instead of a single entry, not both.
					dependency.setRequires(null);
					and = new ConditionalOp(FeatureSetHelper.getInstance().create("http://xmlns.oracle.com/cie/gdr/ftr", "ConditionalOp"));
					dependency.setAnd(and);
				} else {
					and = dependency.getAnd();
					if (and == null) {
						and = new ConditionalOp(FeatureSetHelper.getInstance().create("http://xmlns.oracle.com/cie/gdr/ftr", "ConditionalOp"));
						dependency.setAnd(and);
					} else {
						// Existing AND entries are copied first so new references are appended
						// after them instead of replacing them.
						dependencyRefs.addAll(and.getRequires());
					}
				}
				
				for (BuilderReference builderReference : references) {
					dependencyRefs.add(getDependencyRef(builderReference));
				}
				and.setRequires(dependencyRefs);
			} else {
				dependency.setRequires(getDependencyRef(references.get(0)));
			}
		}
	}
	
	
	/**
	 * Builds a DependencyRef through the helper's factory, copying name, version and any version
	 * range; a null reference yields null.
	 */
	protected DependencyRef getDependencyRef(BuilderReference builderReference) {
		DependencyRef dependencyRef = null;
		
		if (builderReference != null) {
			dependencyRef = new DependencyRef(FeatureSetHelper.getInstance().create("http://xmlns.oracle.com/cie/gdr/ftr", "DependencyRef"));
			dependencyRef.setName(builderReference.getName());
			dependencyRef.setVersion(builderReference.getVersion());

			List<VersionRange> versionRanges = getVersionRanges(builderReference);
			if (versionRanges != null) {
				dependencyRef.setVersionRanges(versionRanges);
			}
		}
		
		return dependencyRef;
	}
	

	/**
	 * Returns null, not an empty list, when neither bound is given, so callers leave ranges unset.
	 * Example: min 1.0 with no max gives one range with only min set; inclusive flags are copied
	 * only when the reference reports them as set, and are left untouched otherwise.
	 */
	protected List<VersionRange> getVersionRanges(BuilderReference builderReference) {
		List<VersionRange> versionRanges = null;
		if (builderReference != null) {
			String min = builderReference.getVersionRangeMin();
			String max = builderReference.getVersionRangeMax();
			if (!StringUtil.isNullOrEmpty(min, true) || !StringUtil.isNullOrEmpty(max, true)) {
				VersionRange versionRange = new VersionRange(FeatureSetHelper.getInstance().create("http://xmlns.oracle.com/cie/gdr/ftr", "VersionRange"));
				if (!StringUtil.isNullOrEmpty(min, true)) {
					versionRange.setMin(min);
				}
				if (!StringUtil.isNullOrEmpty(max, true)) {
					versionRange.setMax(max);
				}
				if (builderReference.isVersionRangeMinInclusiveSet()) {
					versionRange.setMinInclusive(builderReference.isVersionRangeMinInclusive());
				}
				if (builderReference.isVersionRangeMaxInclusiveSet()) {
					versionRange.setMaxInclusive(builderReference.isVersionRangeMaxInclusive());
				}
				versionRanges = new ArrayList<VersionRange>();
				versionRanges.add(versionRange);
			}
		}
		return versionRanges;
	}


	@Override
	public String getFeatureSetFileName() {
		return FeatureSetHelper.getInstance().getFeatureSetFileName(_featureSet);
	}
	
	
	@Override
	public void addLocalizedProperty(String key, String value) {
		addLocalizedProperty(key, value, null);
	}
	
	
	@Override
	public void addLocalizedProperty(String key, String value, Locale locale) {
		// A null locale is the key for the default bundle; HashMap accepts a null key, and each
		// locale gets its own Properties created on first use.
		Properties properties = _properties.get(locale);
		if (properties == null) {
			properties = new Properties();
			_properties.put(locale, properties);
		}
		properties.setProperty(key, value);
	}
	
	
	@Override
	public Properties getLocalizedProperties() {
		return getLocalizedProperties(null);
	}
	
	
	@Override
	public Properties getLocalizedProperties(Locale locale) {
		// Returns null when nothing was stored for that locale.
		return _properties.get(locale);
	}
	
	
	@Override
	public void setLocalizedProperties(Properties properties) {
		setLocalizedProperties(properties, null);
	}
	
	
	@Override
	public void setLocalizedProperties(Properties properties, Locale locale) {
		// Replaces any properties already stored for the locale, including ones added through
		// addLocalizedProperty.
		_properties.put(locale, properties);
	}
	
	
	@Override
	public void save(File directory) throws BuilderException {
		// A directory that does not exist yet is accepted; mkdirs below creates it along with the
		// helper's subpath.
		if (directory == null) {
			throw new BuilderException("The specified save location was null.");
		}
		if (directory.exists() && !directory.isDirectory()) {
			throw new BuilderException("The specified save location was not a directory " + directory);
		}
		// Must run before the model is written so the cached components and libraries are part of
		// the saved file.
		prepareToSave();

		File featuresDir = new File(directory, FeatureSetHelper.getInstance().getPath());
		featuresDir.mkdirs();
		File featureSetFile = new File(featuresDir, FeatureSetHelper.getInstance().getFeatureSetFileName(_featureSet));
		try {
			FeatureSetHelper.getInstance().save(_featureSet, featureSetFile);
		} catch (DataHandlerException e) {
			throw new BuilderException("Failed to save feature set file to " + featureSetFile, e);
		}
		
		// The resources jar is built only when at least one locale entry exists.
		if (_properties != null && !_properties.isEmpty()) {
			String baseName = FeatureSetHelper.getInstance().getResourceBundleBaseName(_featureSet.getName(), _featureSet.getVersion());
			File featureResourcesJar = new File(featuresDir, FeatureSetHelper.getInstance().getResourceLocation(_featureSet.getName(), _featureSet.getVersion()));
			try {
				File tmpDir = TempFileHandler.getTempFolder("ftrRsc", ".tmp", false);

				Set<File> resourceFiles = new HashSet<File>();
				File featureResourcesDir = new File(tmpDir, "resources/" + FeatureSetHelper.getFormattedNameVersion(_featureSet.getName(), _featureSet.getVersion()));
				// The resources directory and its name-version subdirectory are added to the set
				// fed to the checksum, next to the properties files.
				resourceFiles.add(featureResourcesDir.getParentFile());
				resourceFiles.add(featureResourcesDir);
				for (Map.Entry<Locale, Properties> entry : _properties.entrySet()) {
					Locale locale = entry.getKey();
					Properties properties = entry.getValue();
					// Example: locale fr_FR yields baseName_fr_FR.properties with its comment
					// prefixed by FR_FR; the null locale yields baseName.properties with the plain
					// comment.
					String jarEntry = baseName;
					String comment = "Resource Bundle For " + _featureSet.getName() + " " + _featureSet.getVersion() + " Feature Set";
					if (locale != null) {
						jarEntry += "_" + locale.toString();
						comment = locale.toString().toUpperCase() + " " + comment;
					}
					jarEntry += ".properties";

					File propertiesFile = new File(tmpDir, jarEntry);
					// The parent path under the temp folder is created first, since the entry name
					// may nest below it.
					propertiesFile.getParentFile().mkdirs();
					// Skip the second comment line, the timestamp written by Properties.store
					BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(propertiesFile)) {
						// The count belongs to this writer instance, so each properties file
						// starts counting from zero.
						int count = 0;
						@Override
						public void write(String str) throws IOException {
							if (str != null && str.startsWith("#")) {
								count++;
								if (count != 2) {
									super.write(str);
								}
							} else {
								super.write(str);
							}
						}
					};
					properties.store(bufferedWriter, comment);
					bufferedWriter.close();
					
					resourceFiles.add(propertiesFile);
				}
				
				featureResourcesJar.getParentFile().mkdirs();
				// The offset passed is the temp folder path length plus one, where each path
				// relative to that folder begins.
				String contentsChecksum = Checksum.getMultiFileChecksum(resourceFiles, tmpDir.getAbsolutePath().length() + 1, "MD5");
				// The checksum goes into the manifest, so it has to be computed before the jar is
				// opened.
				JarHelper jarHelper = new JarHelper(featureResourcesJar, 1, getResourceJarManifest(contentsChecksum));
				jarHelper.append(tmpDir, false);
				jarHelper.close();
				
				// The temp folder is removed only after the jar has been closed.
				Delete.delete(tmpDir, true);
			} catch (Exception e) {
				// Any failure while writing, checksumming or packing is wrapped with the jar's
				// target path.
				throw new BuilderException("Failed to create feature set localized resources jar " + featureResourcesJar, e);
			}
		}
	}


	protected Manifest getResourceJarManifest(String contentsChecksum) throws IOException {
        // Main attributes carry the tool's version and vendor plus this feature set's name and
        // version.
        Map<Attributes.Name, String> attribs = new HashMap<Attributes.Name, String>();
        attribs.put(Name.SPECIFICATION_TITLE, "GDR L10N Resources");
        attribs.put(Name.SPECIFICATION_VERSION, Version.getVersion());
        attribs.put(Name.SPECIFICATION_VENDOR, Version.getVendor());
        attribs.put(new Attributes.Name(Name.SPECIFICATION_VENDOR.toString() + "-Id"), Version.getVendorId());
        attribs.put(Name.IMPLEMENTATION_TITLE, _featureSet.getName());
        attribs.put(Name.IMPLEMENTATION_VERSION, _featureSet.getVersion());
        attribs.put(Name.IMPLEMENTATION_VENDOR, Version.getVendor());
        attribs.put(Name.IMPLEMENTATION_VENDOR_ID, Version.getVendorId());

        Map<String, Map<Attributes.Name, String>> sectionAttribsMap = new HashMap<String, Map<Attributes.Name, String>>();

        {
            // The section is a copy taken before the manifest version, Created-By and
            // Contents-Checksum are added, so those three appear only in the main attributes.
            Map<Attributes.Name, String> sectionAttribs = new HashMap<Attributes.Name, String>(attribs);

            // The section is keyed by the feature set's base file name.
            sectionAttribsMap.put(FeatureSetHelper.getInstance().getFeatureSetBaseFileName(_featureSet.getName(), _featureSet.getVersion()), sectionAttribs);
        }

        attribs.put(Name.MANIFEST_VERSION, "1.0");
        attribs.put(new Attributes.Name("Created-By"), System.getProperty("java.version") + " (" + System.getProperty("java.vendor") + ")");
        // A null checksum is written as an empty value instead of leaving the attribute out.
        attribs.put(new Attributes.Name("Contents-Checksum"), (contentsChecksum != null) ? contentsChecksum : "");

        return ManifestBuilder.getManifest(attribs, sectionAttribsMap);
	}


	protected void prepareToSave() {
		// Components are rebuilt each call: the default group first, then each addComponents group
		// in call order; an empty list is still set when none were added.
		List<Components> components = new ArrayList<Components>();
		if (_defaultComponents != null) {
			components.add(_defaultComponents);
		}
		if (_components != null && !_components.isEmpty()) {
			components.addAll(_components);
		}
		_featureSet.setComponents(components);
		
		// Libraries are set only when some were added, otherwise the model's library value is left
		// as it was.
		if (_cachedFeatureLibraries != null && !_cachedFeatureLibraries.isEmpty()) {
			_featureSet.setLibraries(_cachedFeatureLibraries);
		}
	}
	
	
	@Override
	public String toString() {
		return _featureSet.toString(false);
	}
	
	
	/**
	 * Wrapped model; the plain getters and setters read and write it directly.
	 */
	private FeatureSet _featureSet;
	/**
	 * Group filled by addComponent; null until its first call.
	 */
	private Components _defaultComponents;
	private List<FeatureLibrary> _cachedFeatureLibraries;
	/**
	 * Groups from addComponents, one per call with a non-empty list; null until then.
	 */
	private List<Components> _components;
	/**
	 * Localized properties per locale; the null key holds the default bundle.
	 */
	private Map<Locale, Properties> _properties = new HashMap<Locale, Properties>();
}
