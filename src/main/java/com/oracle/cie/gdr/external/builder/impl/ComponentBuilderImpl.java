package com.oracle.cie.gdr.external.builder.impl;

import com.oracle.cie.common.dao.DataHandlerException;
import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.gdr.dao.cpd.Component;
import com.oracle.cie.gdr.dao.cpd.FileMap;
import com.oracle.cie.gdr.dao.cpd.Library;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.external.builder.BuilderException;
import com.oracle.cie.gdr.external.builder.ComponentBuilder;
import com.oracle.cie.gdr.external.builder.FileMapBuilder;
import com.oracle.cie.gdr.helpers.ComponentHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Most properties delegate straight to the wrapped Component. The extension flag, the file map
 * builders and the libraries stay on the builder and are copied onto the component only in
 * prepareToSave, just before saving.
 */
public class ComponentBuilderImpl implements ComponentBuilder {

    private Component _component;
    private boolean _extension;
    private List<FileMapBuilder> _fileMapBuilders = new ArrayList<FileMapBuilder>();
    private List<Library> _cachedLibraries;

    public ComponentBuilderImpl(String name, String version) throws BuilderException {
        // Name and version are both required and have no setters, so they cannot change after
        // construction.
        if (StringUtil.isNullOrEmpty(name, true)) {
            throw new BuilderException("The component name was null or empty.");
        }
        if (StringUtil.isNullOrEmpty(version, true)) {
            throw new BuilderException("The component version was null or empty.");
        }
        _component = new Component(name, version);
        // default description is the component name
        setDescription(name);
    }

    /**
     * Get the component name
     *
     * @return
     */
    @Override
    public String getName() {
        return _component.getName();
    }

    /**
     * Get the component version
     *
     * @return
     */
    @Override
    public String getVersion() {
        return _component.getVersion();
    }

    /**
     * Description property for this component. Used by UI
     *
     * @return
     */
    @Override
    public String getDescription() {
        return _component.getDescription();
    }

    /**
     * Description property for this component. Used by UI
     *
     * @param description
     */
    @Override
    public void setDescription(String description) {
        _component.setDescription(description);
    }

    /**
     * DescriptionKey property for this component, this property is to be retrieved from Properties
     *
     * @return
     */
    @Override
    public String getDescriptionKey() {
        return _component.getDescriptionKey();
    }

    /**
     * DescriptionKey property for this component, this property is to be retrieved from Properties and will
     * be replaced by Description value in UI
     *
     * @param descriptionKey
     */
    @Override
    public void setDescriptionKey(String descriptionKey) {
        _component.setDescriptionKey(descriptionKey);
    }

    @Override
    public boolean isExtension() {
        return _extension;
    }

    @Override
    public void setExtension(boolean isExtension) {
        _extension = isExtension;
    }

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this component
     *
     * @return
     */
    @Override
    public String getPomGen() {
        return _component.getPomGen();
    }

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this component
     *
     * @param pomGen
     */
    @Override
    public void setPomGen(boolean pomGen) {
        // Stored as the string "true" or "false", and getPomGen returns that string.
        setPomGen(String.valueOf(pomGen));
    }

    @Override
    public boolean isReplicable() {
        return _component.isReplicable();
    }

    @Override
    public void setReplicable(boolean replicable) {
        _component.setReplicable(replicable);
    }

    @Override
    public boolean isSingleton() {
        return _component.isSingleton();
    }

    @Override
    public void setSingleton(boolean isSingleton) {
        _component.setSingleton(isSingleton);
    }

    /**
     * Flag to determine if maven CD tool is to be invoked to generate the pom file for this component
     *
     * @param pomGen
     */
    @Override
    public void setPomGen(String pomGen) {
        _component.setPomGen(pomGen);
    }

    /**
     * Set the {@link Variable}s for this component
     *
     * @param variables
     */
    @Override
    public void setVariables(List<Variable> variables) {
        _component.setVariables(variables);
    }

    /**
     * Get all the {@link Variable}s defined for this component
     *
     * @return
     */
    @Override
    public List<Variable> getVariables() {
        return _component.getVariables();
    }

    @Override
    public FileMapBuilder addFileMap(String symbol) throws BuilderException {
        // Creates and attaches the builder in one step, so there is no way to get a file map
        // builder that is not part of this component.
        FileMapBuilder fileMapBuilder = new FileMapBuilderImpl(symbol);
        addFileMap(fileMapBuilder);

        return fileMapBuilder;
    }

    /**
     * Get all the {@link FileMapBuilder}s added thus far
     *
     * @return
     */
    @Override
    public List<FileMapBuilder> getFileMapBuilders() {
        // Returns the internal list itself. Anything added to or removed from it changes what save
        // writes.
        return _fileMapBuilders;
    }

    /**
     * Add a {@link FileMapBuilder} to this component.
     *
     * @param fileMapBuilder The {@link FileMapBuilder} to add to this component
     */
    void addFileMap(FileMapBuilder fileMapBuilder) {
        _fileMapBuilders.add(fileMapBuilder);
    }

    /**
     * Add library to this component
     *
     * @param name
     * @param type
     */
    @Override
    public void addLibrary(String name, String type) {
        // lazy initialize cache and populate
        if (_cachedLibraries == null) {
            _cachedLibraries = new ArrayList<Library>();
        }
        // Duplicates are not checked, so adding the same name and type twice gives two
        // entries.
        _cachedLibraries.add(new Library(name, type));
    }

    @Override
    public List<Library> getLibraries() {
        // The internal list or null. Adding to it changes what is saved.
        return _cachedLibraries;
    }

    /**
     * Saves this component.
     *
     * @param directory location to save the component definition file
     * @throws com.oracle.cie.gdr.external.builder.BuilderException
     */
    @Override
    public void save(File directory) throws BuilderException {
        if (directory == null) {
            throw new BuilderException("The specified save location was null.");
        }

        // A location that does not exist yet is accepted, and nothing here creates it.
        if (directory.exists() && !directory.isDirectory()) {
            throw new BuilderException("The specified save location was not a directory " + directory);
        }

        // Runs before the path is built, so the component carries the current file maps and
        // libraries even if writing fails afterwards.
        prepareToSave();

        try {
            // The path is relative to the given directory: install dir / helper path / formatted
            // name / version. For version 1.0 the last segment is 1.0.
            String fileName = ComponentHelper.getInstallDir() + File.separator +
                        ComponentHelper.getInstance().getPath() + File.separator +
                            ComponentHelper.getFormattedName(_component.getName()) + File.separator +
                            _component.getVersion();

            if (isExtension()) {
                // Puts extension definitions one level below the version directory. That way an
                // extension and the base component with the same name and version do not share one
                // definition file.
                fileName += "/" + ComponentHelper.getExtensionsDir();
            }

            File componentDefFile = new File(directory, fileName + File.separator +
                                                ComponentHelper.getComponentDefFileName());
            ComponentHelper.getInstance().save(_component, componentDefFile);
        } catch (DataHandlerException e) {
            // Wrapped so callers only need to handle BuilderException.
            throw new BuilderException(e);
        }
    }

    /**
     * Perform last minute actions before the component is saved.
     */
    protected void prepareToSave() throws BuilderException {
        // Stays null rather than empty when no builders exist. setFileMaps then clears any file
        // maps the component already had.
        List<FileMap> fileMaps = null;
        if ((_fileMapBuilders != null) && !_fileMapBuilders.isEmpty()) {
            fileMaps = new ArrayList<FileMap>();
            for (FileMapBuilder fileMapBuilder : _fileMapBuilders) {
                // Requires every builder to be a FileMapBuilderImpl. Any other type throws
                // ClassCastException here.
                fileMaps.add(((FileMapBuilderImpl)fileMapBuilder).getFileMap());
            }
        }
        _component.setFileMaps(fileMaps);

        // add cached libraries
        if ((_cachedLibraries != null) && (!_cachedLibraries.isEmpty())) {
            // Unlike file maps, libraries are only set when at least one was added. Otherwise the
            // component's existing libraries are left as they are.
            _component.setLibraries(_cachedLibraries);
        }
    }

    @Override
    public String toString() {
        // Delegates to the component, so builders of the same component print the same.
        return _component.toString();
    }
}
