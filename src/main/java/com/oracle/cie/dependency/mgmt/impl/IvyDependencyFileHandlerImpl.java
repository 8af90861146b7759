/*
 * Reads and writes Ivy module descriptors through JAXB, converting between the generated IvyModule
 * tree and the Module, Artifact and Dependency objects made by DependencyManagementFactory. The
 * constructor builds two static JAXB contexts (one for reading, one for writing) that every
 * instance then shares, so a handler must be constructed before either method runs. Reading parses
 * the stream into a DOM with external entities and DTD loading turned off, unmarshals it, and maps
 * the info section to the module, publications to artifacts and dependency entries to
 * dependencies, taking classifiers from extra attributes. Writing builds the same tree in reverse
 * and marshals it as indented XML.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Artifact;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.DependencyFileHandlerCallBack;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.xml.ivy.IvyModule;
import com.oracle.cie.dependency.mgmt.xml.ivy.IvyModule.Dependencies;
import com.oracle.cie.dependency.mgmt.xml.ivy.IvyModule.Info;
import com.oracle.cie.dependency.mgmt.xml.ivy.IvyModule.Publications;
import com.oracle.cie.dependency.mgmt.xml.ivy.ObjectFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class IvyDependencyFileHandlerImpl
extends AbstractDependencyFileHandler
{
    // module type to use by default in the Module object
    public static final String DEFAULT_MODULE_TYPE = "xml";

    /**
     * Built from the generated ObjectFactory and used only to unmarshal.
     */
    private static JAXBContext contextReader;
    /**
     * Built from IvyModule's package name and class loader and used only to marshal.
     */
    private static JAXBContext contextWriter;

    /**
     * The null checks and assignments run inside one synchronized block, so concurrent
     * constructors cannot both create a context. Only the first successful construction pays for
     * JAXBContext creation. If creation fails, the JAXBException is wrapped and the field stays
     * null, so a later construction retries.
     */
    public IvyDependencyFileHandlerImpl()
            throws DependencyManagementException
    {
        try {
            synchronized (PomDependencyFileHandlerImpl.class) {
                if (contextReader == null) {
                    contextReader = JAXBContext.newInstance(ObjectFactory.class);
                }
                if (contextWriter == null) {
                    // The instance exists only to reach its class's package name and class loader.
                    IvyModule m = new IvyModule();
                    contextWriter = JAXBContext.newInstance(m.getClass().getPackage().getName(),
                            m.getClass().getClassLoader());
                }
            }
        } catch (JAXBException e) {
            throw new DependencyManagementException(e);
        }
    }

    @Override
    public DependencyFileType getType() {
        return DependencyFileType.ivy;
    }

    public Module readDependenciesFile(final InputStream inputStream,
            final DependencyFileHandlerCallBack callBack)
            throws IOException, DependencyManagementException {
        if (inputStream == null) {
            throw new DependencyManagementException(
                    "The input stream provided was null.");
        }
        try {
            DocumentBuilderFactory docBuilderFactory 
                = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setExpandEntityReferences(false);
            // do not resolve external entities or DTDs
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // setFeature throws ParserConfigurationException when the parser does not support a
            // feature; that is wrapped in DependencyManagementException below.
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // JAXB matches elements by namespace as well as local name, so the DOM must keep
            // namespace information.
            docBuilderFactory.setNamespaceAware(true);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(inputStream);
            Unmarshaller unmarshaller = contextReader.createUnmarshaller();
            Object unmarshalledObj = unmarshaller.unmarshal(doc);
            // Depending on how the root element is mapped, unmarshal can return a JAXBElement
            // wrapper instead of the bound object, so it is unwrapped before the type check.
            if (unmarshalledObj instanceof JAXBElement) {
                unmarshalledObj = ((JAXBElement<?>) unmarshalledObj).getValue();
            }
            if (!(unmarshalledObj instanceof IvyModule)) {
                throw new DependencyManagementException(
                        "Parsed object was not the expected type.  Expected "
                        + IvyModule.class
                        + " Actual:" + unmarshalledObj.getClass());
            } else {
                IvyModule ivyModule = (IvyModule) unmarshalledObj;
                Info ivyInfo = ivyModule.getInfo();
                // The module's identity comes entirely from info: organisation becomes the group,
                // module the name and revision the version.
                if (ivyInfo == null) {
                    throw new DependencyManagementException(
                            "Ivy file contained no info section.");
                }
                Module mod = DependencyManagementFactory.getInstance().getModule(
                        ivyInfo.getOrganisation(), ivyInfo.getModule(),
                        ivyInfo.getRevision(), DEFAULT_MODULE_TYPE);
                // The type is also set here, separately from the type argument given to the
                // factory.
                mod.setModuleType(DEFAULT_MODULE_TYPE);

                //
                // convert to artifacts
                //
                List<Artifact> artifacts = null;
                // artifacts stays null when there is no publications element, but is an empty list
                // when the element exists with no artifacts. The writer mirrors this: null
                // produces no element, and an empty list produces an empty one.
                com.oracle.cie.dependency.mgmt.xml.ivy.IvyModule.Publications ivyPublications = ivyModule.getPublications();
                if (ivyPublications != null) {
                    artifacts = new ArrayList<>();
                    List<Publications.Artifact> ivyArtifacts = ivyPublications.getArtifact();
                    if (ivyArtifacts != null && !ivyArtifacts.isEmpty()) {
                        for (Publications.Artifact a : ivyArtifacts) {
                            // use module name if artifact name not provided
                            String artifactName = a.getName();
                            if (StringUtil.isNullOrEmpty(artifactName, true)) {
                                artifactName = ivyInfo.getModule();
                            }
                            // use type if ext not provided
                            String parsedExt = a.getExt();
                            if (StringUtil.isNullOrEmpty(parsedExt, true)) {
                                parsedExt = a.getType();
                            }
                            // Every published artifact takes its organisation and revision from
                            // info; only the name and extension vary.
                            artifacts.add(
                                    DependencyManagementFactory.getInstance().getArtifact(
                                            ivyInfo.getOrganisation(),
                                            artifactName,
                                            ivyInfo.getRevision(),
                                            parsedExt));
                        }
                    }
                }
                mod.setArtifacts(artifacts);

                // convert to dependencies
                IvyModule.Dependencies ivyDeps = ivyModule.getDependencies();
                // Without a dependencies element, setDependencies is never called and the module
                // keeps whatever it was constructed with.
                if (ivyDeps != null) {
                    List<Dependency> dependencies = new ArrayList<>();
                    List<IvyModule.Dependencies.Dependency> ivyDepsDeps = ivyDeps.getDependency();
                    
                    // Each Ivy dependency yields one Dependency per nested artifact, or exactly
                    // one if it has none. For example, a dependency with org "g", rev "1" and
                    // artifacts "a" (ext jar) and "b" (ext zip) becomes two dependencies, g:a:1
                    // jar and g:b:1 zip.
                    for (IvyModule.Dependencies.Dependency ivyDepl : ivyDepsDeps) {
                        // The lookup matches by local name only, so a classifier in any namespace
                        // counts; the result is null when absent.
                        String depClassifier
                            = getOtherAttribute(
                                    ivyDepl.getOtherAttributes(),
                                    "classifier",
                                    null);  // use null default
                        
                        List<IvyModule.Dependencies.Dependency.Artifact> ivyArtifacts =
                                ivyDepl.getArtifact();
                        if (ivyArtifacts != null && !ivyArtifacts.isEmpty()) {
                            for (IvyModule.Dependencies.Dependency.Artifact a : ivyArtifacts) {
                                // An artifact's own classifier overrides the one on its enclosing
                                // dependency.
                                String artifactClassifier
                                        = getOtherAttribute(
                                                a.getOtherAttributes(),
                                                "classifier",
                                                depClassifier); // use dep level as default
                                
                                // use type if ext not provided
                                String parsedExt = a.getExt();
                                if (StringUtil.isNullOrEmpty(parsedExt, true)) {
                                    parsedExt = a.getType();
                                }

                                // The name comes from the nested artifact, not the enclosing
                                // dependency; org and rev come from the dependency.
                                Dependency dep = 
                                    DependencyManagementFactory.getInstance().getDependency(
                                            ivyDepl.getOrg(),
                                            a.getName(),
                                            ivyDepl.getRev(),
                                            parsedExt);
                                // Empty classifiers are not set, leaving the dependency's
                                // classifier as constructed.
                                if (!StringUtil.isNullOrEmpty(artifactClassifier, true)) {
                                    dep.setClassifier(artifactClassifier);
                                }
                                dependencies.add(dep);
                            }
                        } else {
                            // With no nested artifacts, the dependency's own name is used and no
                            // type is passed.
                            Dependency dep =
                                    DependencyManagementFactory.getInstance().getDependency(
                                            ivyDepl.getOrg(),
                                            ivyDepl.getName(),
                                            ivyDepl.getRev());
                            if (!StringUtil.isNullOrEmpty(depClassifier, true)) {
                                dep.setClassifier(depClassifier);
                            }
                            dependencies.add(dep);
                        }
                    }
                    mod.setDependencies(dependencies);
                }
                return mod;
            }
        } catch (JAXBException e) {
            throw new DependencyManagementException(e);
        } catch (ParserConfigurationException e) {
            throw new DependencyManagementException(e);
        } catch (SAXException e) {
            throw new DependencyManagementException(e);
        }
    }

    public void writeDependenciesFile(final Module dependenciesModule,
            final OutputStream outputStream)
            throws IOException, DependencyManagementException {
        if (dependenciesModule == null) {
            throw new DependencyManagementException(
                    "The module provided was null.");
        }
        if (outputStream == null) {
            throw new DependencyManagementException(
                    "The output stream provided was null.");
        }

        // set up ivy header
        IvyModule ivyModule = new IvyModule();
        // The version is written through getVersionString, and it becomes the revision the reader
        // turns back into a version.
        Info ivyInfo = new Info();
        ivyInfo.setOrganisation(dependenciesModule.getGroup());
        ivyInfo.setModule(dependenciesModule.getName());
        ivyInfo.setRevision(dependenciesModule.getVersionString());
        ivyModule.setInfo(ivyInfo);

        // add Artifacts
        List<Artifact> artifacts = dependenciesModule.getArtifacts();
        if (artifacts != null) {
            // Only name and type are written, not ext; the reader falls back from ext to type, so
            // a type written here returns as the artifact's extension.
            Publications ivyPublications = new Publications();
            if (!artifacts.isEmpty()) {
                List<Publications.Artifact> ivyArtifacts = ivyPublications.getArtifact();
                for (Artifact a : artifacts) {
                    Publications.Artifact ivyArtifact = new Publications.Artifact();
                    ivyArtifact.setName(a.getName());
                    ivyArtifact.setType(a.getType());
                    ivyArtifacts.add(ivyArtifact);
                }
            }
            ivyModule.setPublications(ivyPublications);
        }

        // add dependencies
        List<Dependency> dependencies = dependenciesModule.getDependencies();
        // A null or empty list omits the dependencies element entirely, so reading the file back
        // never calls setDependencies.
        if (dependencies != null && !dependencies.isEmpty()) {
            Dependencies ivyDeps = new Dependencies();
            ivyModule.setDependencies(ivyDeps);
            List<IvyModule.Dependencies.Dependency> ivyDepsDeps = ivyDeps.getDependency();
            for (Dependency d : dependencies) {
                IvyModule.Dependencies.Dependency ivyDepl
                        = new IvyModule.Dependencies.Dependency();
                ivyDepl.setOrg(d.getGroup());
                ivyDepl.setName(d.getName());
                ivyDepl.setRev(d.getVersionString());

                String type = d.getType();
                // A "jar" type gets no nested artifact. Any other type, including null, gets one
                // named after the dependency and carrying the type; for example, a dependency
                // "lib" of type "zip" gets an artifact named "lib" with type "zip".
                if (!"jar".equals(type)) {
                    IvyModule.Dependencies.Dependency.Artifact ivyArtifact =
                            new IvyModule.Dependencies.Dependency.Artifact();
                    ivyArtifact.setName(d.getName());
                    ivyArtifact.setType(type);
                    ivyDepl.getArtifact().add(ivyArtifact);
                }

                String classifier = d.getClassifier();
                if (!StringUtil.isNullOrEmpty(classifier)) {
                    // The classifier goes into the Ivy extra namespace with prefix "e". The reader
                    // matches classifiers by local name alone, so it reads this value back.
                    ivyDepl.getOtherAttributes().put(
                            new QName("http://ant.apache.org/ivy/extra",
                                    "classifier",
                                    "e"),
                                    classifier);
                }

                ivyDepsDeps.add(ivyDepl);
            }
        }
        try {
            Marshaller marshaller = contextWriter.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            marshaller.marshal(ivyModule, outputStream);
        } catch (JAXBException e) {
            throw new DependencyManagementException(e);
        }
    }

    /**
     * Returns the value of the first attribute whose local name equals attributeName, ignoring its
     * namespace. For example, {e:classifier=sources} with "classifier" gives "sources". If
     * attributeName is null or empty, the map is null or empty, or nothing matches, the default is
     * returned. When several namespaces carry the same local name, the map's iteration order
     * decides which one wins.
     */
    private String getOtherAttribute(
            final Map<QName, String> otherAttributes,
            final String attributeName,
            final String defaultValue) {
        if (!StringUtil.isNullOrEmpty(attributeName, true)) {
            if (otherAttributes != null && !otherAttributes.isEmpty()) {
                for (QName q : otherAttributes.keySet()) {
                    if (attributeName.equals(q.getLocalPart())) {
                        return otherAttributes.get(q);
                    }
                }
            }
        }
        return defaultValue;
    }
}
