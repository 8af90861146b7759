package com.oracle.cie.gdr.external.builder;

import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.Variable;

import java.io.File;
import java.util.List;

/**
 * An extension to the Component Designer : getting the {@link ComponentBuilder}/ {@link FeatureSetBuilder} instance
 * would directly serve the purpose of the component/featureset instance
 */
public interface ComponentBuilder {

    /**
     * Get the component name
     * @return
     */
    public String getName();

    /**
     * Get the component version
     * @return
     */
    public String getVersion();

    /**
     * Description property for this component. Used by UI
     *
     * @return
     */
    public String getDescription();

    /**
     * Description property for this component. Used by UI
     *
     * @param description
     */
    public void setDescription(String description);

    /**
     * DescriptionKey property for this component, this property is to be retrieved from Properties
     *
     * @return
     */
    public String getDescriptionKey();

    /**
     * DescriptionKey property for this component, this property is to be retrieved from Properties and will
     * be replaced by Description value in UI
     *
     * @param descriptionKey
     */
    public void setDescriptionKey(String descriptionKey);

    /**
     * When true, ComponentBuilderImpl.save writes the definition file into the extensions
     * directory under the version directory, not into the version directory itself.
     */
    public boolean isExtension();

    public void setExtension(boolean isExtension);

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this component
     *
     * @return
     */
    public String getPomGen();

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this component
     *
     * @param pomGen
     */
    public void setPomGen(boolean pomGen);

    public boolean isReplicable();

    /**
     * Stored directly on the underlying component. There is no separate builder state for it.
     */
    public void setReplicable(boolean replicable);

    public boolean isSingleton();

    public void setSingleton(boolean isSingleton);

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this component
     *
     * @param pomGen
     */
    public void setPomGen(String pomGen);

    /**
     * Set the {@link Variable}s for this component
     *
     * @param variables
     */
    public void setVariables(List<Variable> variables);

    /**
     * Get all the {@link Variable}s defined for this component
     *
     * @return
     */
    public List<Variable> getVariables();

    /**
     * The returned builder is already attached to this component. Later changes to it still reach
     * the saved file, because file maps are read from the builders only at save time.
     */
    public FileMapBuilder addFileMap(String symbol) throws BuilderException;

    /**
     * Get all the {@link FileMapBuilder}s added thus far
     * @return
     */
    public List<FileMapBuilder> getFileMapBuilders();

    /**
     * Add library to this component
     *
     * @param name
     * @param type
     */
    public void addLibrary(String name, String type);

    /**
     * ComponentBuilderImpl returns null, not an empty list, until addLibrary has been called at
     * least once.
     */
    public List<Library> getLibraries();

    /**
     * Save this component to disk
     *
     * @param directory
     * @throws BuilderException
     */
    public void save(File directory) throws BuilderException;
}
