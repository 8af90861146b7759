package com.oracle.cie.gdr.external.builder;

import com.oracle.cie.gdr.dao.ftr.FeatureLibrary;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Builds a featureset definition and writes it with save. Name and version have only getters, so
 * they are fixed once the builder exists. Display name and description each come as a plain value
 * plus a key into the localized properties. Those properties can be kept for no locale or for a
 * given Locale. addComponents has an overload that sets a constraint on the added group.
 * setPomGen takes either a boolean or a String. CHOICE_CONSTRAINT is the
 * RDL evaluator name for comparisons. Callers should use the constant rather than repeat the
 * literal.
 */
public interface FeatureSetBuilder {

   /**
     * Comparison evaluator in RDL notation
     */
    public static final String CHOICE_CONSTRAINT = "choice";

    /**
     * Get the name of this featureset
     *
     * @return
     */
    public String getName();

    /**
     * Get the version of this featureset
     *
     * @return
     */
    public String getVersion();

    /**
     * Name property for this featureset. Used by UI
     * @return
     */
    public String getDisplayName();

    /**
     * Name for this featureset. Used by UI
     * @param displayName
     */
    public void setDisplayName(String displayName);

    /**
     * NameKey property for this featureset, this property is to be retrieved from Properties and will
     * be replaced by Name value in UI
     * @return
     */
    public String getDisplayNameKey();

    /**
     * NameKey property for this featureset, this property is to be retrieved from Properties
     * @param displayNameKey
     */
    public void setDisplayNameKey(String displayNameKey);

    /**
     * Description property for this featureset. Used by UI
     * @return
     */
    public String getDescription();

    /**
     * Description for this featureset. Used by UI
     * @param description
     */
    public void setDescription(String description);

    /**
     * DescriptionKey property for this featureset, this property is to be retrieved from Properties
     * @return
     */
    public String getDescriptionKey();

    /**
     * DescriptionKey property for this featureset, this property is to be retrieved from Properties and will
     * be replaced by Description value in UI
     *
     * @param descriptionKey
     */
    public void setDescriptionKey(String descriptionKey);

    /**
     * Consumption type of this featureset. Default is "onDemand". the possible values are
     * "required", "onDemand", or "isolated"
     * @return
     */
    public String getConsumptionType();

    /**
     * Consumption type for this featureset. Default is "onDemand". the possible values
     * are "required", "onDemand", or "isolated"
     * @param consumptionType
     */
    public void setConsumptionType(String consumptionType);

    /**
     * Type of this featureset. the possible values are "runtime", "sdk", "tool", "development",
     * "polyglot", "gdrHidden", or "tests"
     * @return
     */
    public String getType();

    /**
     * Type for this featureset. the possible values are "runtime", "sdk", "tool",
     * "development", "polyglot", "gdrHidden", or "tests"
     * @param type
     */
    public void setType(String type);

    /**
     * Subtype of this featureset. subtype is used in conjunction with type when the featureset
     * type values is limited. In the event that more specific grouping is needed, this value
     * can be used to specify a subtype value. Values for subtype are not defined.
     * @return
     */
    public String getSubType();

    /**
     * Subtype for this featureset. subtype is used in conjunction with type when the featureset
     * type values is limited. In the event that more specific grouping is needed, this value
     * can be used to specify a subtype value. Values for subtype are not defined.
     * @param subtype
     */
    public void setSubType(String subtype);

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this featureset
     * @return
     */
    public String getPomGen();

    /**
     * Flag marking this featureset as third party
     * @param thirdParty
     */
    public void setThirdParty(boolean thirdParty);

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this featureset
     * @param pomGen
     */
    public void setPomGen(boolean pomGen);

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this featureset
     * @param pomGen
     */
    public void setPomGen(String pomGen);

    /**
     * Indicates whether a featureset is intended as a singleton (or 'non-singleton').  Singletons are featuresets
     * that aren't expected to be loaded in the same runtime container with last another
     * singleton featureset.
     */
    public boolean isSingleton();
    
    /**
     * Indicates whether a featureset is intended as a singleton (or 'non-singleton').  Singletons are featuresets
     * that aren't expected to be loaded in the same runtime container with last another
     * singleton featureset.
     */
    public void setSingleton(boolean singleton);

    /**
     * Indicates whether the featureset represents multi version componentes.
     * if true, an additional suffix is added to Component name, else tis suffix is omited
     */
    public void setMultiVersion(boolean multiVersion);
    
    /**
     * Get the featureset specific {@link FeatureLibrary}s (usually used to represent
     * route extensions that are expected to be shipped by the product).
     *
     * @return
     */
    public List<FeatureLibrary> getLibraries();

     /**
      * Add a library to the featureset
      */
    public void addLibrary(String name, String type, List<String> includeNames);

    /**
     * Add a component to the featureset.
     * @param name
     * @param version
     */
    public void addComponent(String name, String version);

    /**
     * Add a component to the featureset.
     * @param name
     * @param version
     * @param optional
     */
    public void addComponent(String name, String version, boolean optional);

    /**
     * Add the components contained within the featureset.
     * @param references
     */
    public void addComponents(List<BuilderReference> references);

    /**
     * Add the components with the given constraint
     * @param references
     * @param constraint
     */
    public void addComponents(List<BuilderReference> references, String constraint);

    /**
     * Add a featureset that this featureset must be compatible with
     * @param reference
     */
    public void addCompatibility(BuilderReference reference);

    /**
     * Add a featureset that this featureset must be compatible with
     * @param reference
     * @param reciprocal
     */
    public void addCompatibility(BuilderReference reference, boolean reciprocal);

    /**
     * Add an AND feature dependency to the featureset
     * @param name
     * @param version
     */
    public void addAndDependency(String name, String version);

    /**
     * Add AND feature dependencies to the featureset
     * @param dependencies
     */
    public void addAndDependencies(List<BuilderReference> dependencies);

    /**
     * Get the name of the featureset xml file
     * @return
     */
    public String getFeatureSetFileName();

    /**
     * Add a new localized property
     * @param key
     * @param value
     */
    public void addLocalizedProperty(String key, String value);

    /**
     * Add a new localized property
     * @param key
     * @param value
     * @param locale
     */
    public void addLocalizedProperty(String key, String value, Locale locale);

    /**
     * Get all localized property
     * @return
     */
    public Properties getLocalizedProperties();

    /**
     * Get localized property for the locale
     * @param locale
     * @return
     */
    public Properties getLocalizedProperties(Locale locale);

    /**
     * Set the properties for featureset description, displayNameKey and descriptionKey
     * @param props
     */
    public void setLocalizedProperties(Properties props);

    /**
     * Set the localized properties for featureset description, displayNameKey and descriptionKey
     * @param props
     * @param locale
     */
    public void setLocalizedProperties(Properties props, Locale locale);

    /**
     * Save this featureset to disk
     *
     * @param directory
     * @throws com.oracle.cie.gdr.external.builder.BuilderException
     */
    public void save(File directory) throws BuilderException;
}
