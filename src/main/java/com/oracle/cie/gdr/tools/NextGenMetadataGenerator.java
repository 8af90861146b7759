/*
 * Generates a component definition and a feature-set definition for one jar, driven by named
 * sections of that jar's manifest. main hands a source jar and a destination directory to
 * generateMetada, which writes the component first and then the feature set into the same
 * directory. Each step reads its manifest section through getSectionAttributes, and when that
 * section is missing or empty the config is built from the jar's file name alone. The feature set
 * refers to the component built from the same jar by its name, version, library name and symbol,
 * so both steps must read the same jar.
 */
package com.oracle.cie.gdr.tools;

import com.oracle.cie.common.util.JarHelper;
import com.oracle.cie.gdr.dao.cpd.Variable;
import com.oracle.cie.gdr.external.builder.BuilderException;
import com.oracle.cie.gdr.external.builder.BuilderFactory;
import com.oracle.cie.gdr.external.builder.ComponentBuilder;
import com.oracle.cie.gdr.external.builder.FeatureSetBuilder;
import com.oracle.cie.gdr.external.builder.FileMapBuilder;
import com.oracle.cie.gdr.utils.ComponentGenerationConfig;
import com.oracle.cie.gdr.utils.FeatureSetGenerationConfig;
import com.oracle.cie.gdr.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.Manifest;
import java.util.logging.Level;
import java.util.logging.Logger;

public class NextGenMetadataGenerator
{

    private static final Logger _log = Logger.getLogger(NextGenMetadataGenerator.class.getName());
    
    /**
     * Manifest section names passed to getSectionAttributes: COMPONENT_SECTION feeds the component
     * config and FEATURE_SECTION feeds the feature-set config.
     */
    private static String COMPONENT_SECTION = "component";
    private static String FEATURE_SECTION = "featureSet";

    
    public static void main(String[] args)
    {
        // Exactly two arguments are expected, the source jar and then the destination directory;
        // any other count exits with status 1 and prints nothing.
        if (args.length != 2)
        {
            System.exit(1); 
        }
        
        String source = args[0];
        String destination = args[1];
        
        try
        {
            generateMetada(new File(source), new File(destination));
        }
        catch (BuilderException e)
        {
            // Only the message of a BuilderException is logged, and main then exits with status 1.
            // Other runtime exceptions propagate.
            _log.log(Level.SEVERE, e.getMessage());
            System.exit(1);
        }    
    }
    
    /**
     * The component is saved before the feature set, and both builders save into
     * destinationDirectory; each step reads the jar's manifest again rather than sharing a parsed
     * copy.
     */
    public static void generateMetada(File sourceJarFile, File destinationDirectory) throws BuilderException
    {
        createComponentDefinition(sourceJarFile, destinationDirectory);
        createFeatureSetDefinition(sourceJarFile, destinationDirectory);
    }
    
    public static void createFeatureSetDefinition(File sourceJarFile, File destinationDirectory) throws BuilderException
    {
        FeatureSetGenerationConfig featureSetConfig = createFeatureSetGenerationConfig(sourceJarFile);
        // The component config is built again from the same jar so that the feature set names the
        // same component name, version, library name and symbol that createComponentDefinition
        // writes.
        ComponentGenerationConfig componentConfig = createComponentGenerationConfig(sourceJarFile); 
        
        FeatureSetBuilder feature = BuilderFactory.getFeatureSetBuilder(featureSetConfig.getFeatureName(),featureSetConfig.getVersion());
        
        feature.setDescriptionKey(featureSetConfig.getDescriptionKey());
        feature.setDescription(featureSetConfig.getDescription());
        feature.setDisplayName(featureSetConfig.getDisplayName());
        feature.setDisplayNameKey(featureSetConfig.getDisplayNameKey());
        feature.setType(featureSetConfig.getType());
        feature.setSubType(featureSetConfig.getSubType());
        feature.setConsumptionType(featureSetConfig.getConsumptionType());
        feature.setSingleton(featureSetConfig.isSingleton());
        feature.setPomGen(featureSetConfig.isPomGen());
        feature.setMultiVersion(featureSetConfig.isMultiVersion());
        feature.setThirdParty(featureSetConfig.isThirdParty());
        
        feature.addComponent(componentConfig.getComponentName(), componentConfig.getVersion());
        
        // This is the only library added to this builder here, so index 0 is expected to be this
        // library.
        feature.addLibrary(featureSetConfig.getLibraryName(), featureSetConfig.getLibraryType(),Arrays.asList(componentConfig.getLibraryName())); 
        feature.getLibraries().get(0).setSymbol(componentConfig.getSymbol());
        
        // Each entry of the requires map becomes one AND dependency, with the key passed as the
        // first argument and the value as the second; an empty map adds no dependencies.
        Map<String,String> requiresMap = featureSetConfig.getRequires();
        for (Map.Entry<String, String> require : requiresMap.entrySet())
        {
            feature.addAndDependency(require.getKey(), require.getValue());
        }
        
        feature.save(destinationDirectory);
    }
    
    public static void createComponentDefinition(File sourceJarFile, File destinationDirectory) throws BuilderException
    {
        ComponentGenerationConfig componentConfig = createComponentGenerationConfig(sourceJarFile);
        ComponentBuilder component = BuilderFactory.getComponentBuilder(componentConfig.getComponentName(),componentConfig.getVersion());
        
        component.setDescriptionKey(componentConfig.getDescriptionKey());
        component.setDescription(componentConfig.getDescription());
        component.setReplicable(componentConfig.isReplicable());
        component.setSingleton(componentConfig.isSingleton());
        component.setPomGen(componentConfig.isPomGen());
        
        // Variables are set on the builder only when the map has entries, so an empty map leaves
        // the builder's variables as the factory created them.
        Map<String,String> variableMap = componentConfig.getVariables();
        if (!variableMap.isEmpty())
        {
            List<Variable> variables = new ArrayList<Variable>();
            for (Map.Entry<String, String> variable : variableMap.entrySet())
            {
                variables.add(new Variable(variable.getKey(), variable.getValue()));
            }
            component.setVariables(variables);
        }
        // The component's library name and type come from the component config; the feature set's
        // library lists this same library name as its single entry.
        component.addLibrary(componentConfig.getLibraryName(), componentConfig.getLibraryType());
        
        // The file map is keyed by the component symbol, the same symbol
        // createFeatureSetDefinition puts on the feature set's library.
        FileMapBuilder fileMap = component.addFileMap(componentConfig.getSymbol());
        fileMap.setBootstrap(componentConfig.isBootstrap());
        // Only the jar's bare name is used on both sides, so a source of lib/app.jar gives the
        // source path %SRCHOME%/app.jar and the target name app.jar; the jar's own directory does
        // not appear.
        fileMap.addFile("%SRCHOME%/" + sourceJarFile.getName(), sourceJarFile.getName());
        fileMap.setPlatforms(componentConfig.getPlatforms());
        fileMap.setLocales(componentConfig.getLocales());
        
        component.save(destinationDirectory);
    }
    
    
    /**
     * The config is built from the manifest's component section when it has at least one
     * attribute; a null or empty section falls back to the constructor that takes only the
     * extension-stripped file name.
     */
    private static ComponentGenerationConfig createComponentGenerationConfig(File sourceJar) throws BuilderException
    {
        Attributes componentAttributes = getSectionAttributes(sourceJar, COMPONENT_SECTION);
        ComponentGenerationConfig componentConfig = null;
        String fileName = FileUtils.removeExtension(sourceJar);
        
        if ((componentAttributes != null) && (!componentAttributes.isEmpty()))
        {
            componentConfig = new ComponentGenerationConfig(fileName, componentAttributes);
        }
        else
        {
            componentConfig = new ComponentGenerationConfig(fileName);
        }
        return componentConfig;
    }
    
    /**
     * Chooses between the same two kinds of constructor as createComponentGenerationConfig, but
     * reads the featureSet section of the manifest.
     */
    private static FeatureSetGenerationConfig createFeatureSetGenerationConfig(File sourceJar) throws BuilderException
    {
        Attributes featureSetAttributes = getSectionAttributes(sourceJar,FEATURE_SECTION);
        FeatureSetGenerationConfig featureSetconfig = null;
        String fileName = FileUtils.removeExtension(sourceJar);
        
        if ((featureSetAttributes != null) && (!featureSetAttributes.isEmpty()))
        {
            featureSetconfig = new FeatureSetGenerationConfig(fileName, featureSetAttributes);
        }
        else
        {
            featureSetconfig = new FeatureSetGenerationConfig(fileName);
        }
        return featureSetconfig;
    }
    
    /**
     * Returns null when the jar has no manifest or when the manifest has no section with this
     * name, so callers must check for null before use.
     */
    private static Attributes getSectionAttributes(File sourceJar, String section) throws BuilderException
    {
        Attributes attributes = null;
        try
        {
            JarHelper jarHelper = new JarHelper(sourceJar);
            Manifest manifest = jarHelper.getManifest();

            if (manifest != null)
            {
                attributes = manifest.getAttributes(section);
            }
            return attributes; 
        }
        catch (IllegalArgumentException | IOException e)
        {
            throw new BuilderException(sourceJar + " is not a valid jar file",e.getCause());
        }
    }
    
}
