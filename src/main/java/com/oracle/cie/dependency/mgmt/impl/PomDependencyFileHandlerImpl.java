/*
 * Converts between Maven POM XML and Module objects. Reading parses the stream into a DOM, moves a
 * namespace-less document into the POM namespace and unmarshals the DOM into a Model through a
 * JAXB context that all instances share. It then builds a module marked "pom" whose dependency
 * list holds the plain dependencies followed by the managed ones. Writing runs the other way: it
 * copies the coordinates, any legal data and each dependency into a new Model, splits the
 * dependencies by their managed flag and marshals the model as an indented project element.
 */
package com.oracle.cie.dependency.mgmt.impl;

import com.oracle.cie.common.util.StringUtil;
import com.oracle.cie.dependency.mgmt.Dependency;
import com.oracle.cie.dependency.mgmt.DependencyFileHandlerCallBack;
import com.oracle.cie.dependency.mgmt.DependencyFileType;
import com.oracle.cie.dependency.mgmt.DependencyManagementException;
import com.oracle.cie.dependency.mgmt.DependencyManagementFactory;
import com.oracle.cie.dependency.mgmt.LegalInformation;
import com.oracle.cie.dependency.mgmt.Module;
import com.oracle.cie.dependency.mgmt.xml.mvn.DependencyManagement;
import com.oracle.cie.dependency.mgmt.xml.mvn.Model;
import com.oracle.cie.dependency.mgmt.xml.mvn.ObjectFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Reads and writes Maven POM files through JAXB, converting between the POM model and Module and
 * Dependency objects: the coordinates and packaging of the project, its dependencies and its
 * managed dependencies. Written POMs also carry the module's legal information.
 */
public class PomDependencyFileHandlerImpl
extends AbstractDependencyFileHandler
{
    /**
     * The module type set on every module this handler reads; it shows only in the module's
     * toString.
     */
    public static final String DEFAULT_MODULE_TYPE = "pom";
    /**
     * Written into every generated POM; reading does not look at the model version.
     */
    private static final String MODEL_VERSION = "4.0.0";

    /**
     * Created by the first constructor call and then shared by all instances; marshallers and
     * unmarshallers are made per call because, unlike the context, they are not meant to be shared
     * between threads.
     */
    private static JAXBContext context;

    public PomDependencyFileHandlerImpl()
            throws DependencyManagementException
    {
        try {
            // Locking on the class stops two concurrent first constructions from both building the
            // context; if creation throws, the field stays null and the next construction tries
            // again.
            synchronized (PomDependencyFileHandlerImpl.class) {
                if (context == null) {
                    context = JAXBContext.newInstance(ObjectFactory.class);
                }
            }
        } catch (JAXBException e) {
            throw new DependencyManagementException(e);
        }
    }

    @Override
    public DependencyFileType getType() {
        return DependencyFileType.pom;
    }

    public Module readDependenciesFile(final InputStream inputStream,
            final DependencyFileHandlerCallBack callBack)
            throws IOException, DependencyManagementException {
        if (inputStream == null) {
            throw new DependencyManagementException(
                    "The input stream provided was null.");
        }
        Model model;
        try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            // Entity expansion, external entities and external DTD loading are switched off, so
            // parsing reads only the given stream and fetches nothing that the document names.
            docBuilderFactory.setExpandEntityReferences(false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            // Needed so getNamespaceURI can report the root's namespace and JAXB can match
            // elements by their qualified names.
            docBuilderFactory.setNamespaceAware(true);
            Document doc = docBuilderFactory.newDocumentBuilder().parse(inputStream);
            if (doc.getDocumentElement().getNamespaceURI() == null) {
                // Maven also reads a POM that is written without its namespace
                toPomNamespace(doc.getDocumentElement());
            }
            // Unmarshalling with Model as the declared type binds the root whatever its name,
            // because Model has no root-element annotation of its own.
            model = context.createUnmarshaller().unmarshal(doc, Model.class).getValue();
        } catch (JAXBException | ParserConfigurationException | SAXException e) {
            throw new DependencyManagementException(e);
        }
        // Only the artifactId is required; a missing groupId or version is passed on as null.
        if (StringUtil.isNullOrEmpty(model.getArtifactId(), true)) {
            throw new DependencyManagementException("POM file contained no artifactId.");
        }
        // A missing or blank packaging element becomes the default type; a value such as "war" is
        // kept as written.
        String packaging = StringUtil.isNullOrEmpty(model.getPackaging(), true)
                ? ArtifactImpl.DEFAULT_TYPE : model.getPackaging();
        Module mod = DependencyManagementFactory.getInstance().getModule(
                model.getGroupId(), model.getArtifactId(), model.getVersion(), packaging);
        mod.setModuleType(DEFAULT_MODULE_TYPE);

        // Plain dependencies come first and managed ones after, each group in file order; the
        // writer splits them back by the flag, so a round trip keeps the order within each
        // section.
        List<Dependency> dependencies = new ArrayList<>();
        addDependencies(dependencies, model.getDependencies(), false);
        if (model.getDependencyManagement() != null) {
            addDependencies(dependencies, model.getDependencyManagement().getDependencies(), true);
        }
        mod.setDependencies(dependencies);
        return mod;
    }

    private static void toPomNamespace(final Element element) {
        // Renames in place with the same qualified name, then recurses into child elements only;
        // attributes, text and comments are left as they are.
        element.getOwnerDocument().renameNode(element, ObjectFactory.NAMESPACE, element.getNodeName());
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                toPomNamespace((Element) n);
            }
        }
    }

    private void addDependencies(final List<Dependency> dependencies,
            final Model.Dependencies pomDeps, final boolean managed) {
        // A missing section (a null list wrapper) adds nothing.
        if (pomDeps == null) {
            return;
        }
        for (com.oracle.cie.dependency.mgmt.xml.mvn.Dependency d : pomDeps.getDependency()) {
            // jar is the type of a dependency that names none
            Dependency dep = DependencyManagementFactory.getInstance().getDependency(
                    d.getGroupId(), d.getArtifactId(), d.getVersion(),
                    StringUtil.isNullOrEmpty(d.getType(), true) ? ArtifactImpl.DEFAULT_TYPE : d.getType());
            // Classifier and scope are copied as read, null when absent; the managed flag records
            // which section the entry came from.
            dep.setClassifier(d.getClassifier());
            dep.setScope(d.getScope());
            dep.setDependencyManagement(managed);
            dependencies.add(dep);
        }
    }

    /**
     * Works from the module's getters alone, so anything the module does not expose, such as its
     * properties, is not written.
     */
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

        Model model = new Model();
        model.setModelVersion(MODEL_VERSION);
        // A getter that returns null leaves the field null, and JAXB then leaves that element out
        // of the output.
        model.setGroupId(dependenciesModule.getGroup());
        model.setArtifactId(dependenciesModule.getName());
        model.setVersion(dependenciesModule.getVersionString());
        model.setPackaging(dependenciesModule.getType());

        LegalInformation legal = dependenciesModule.getLegalInformation();
        // Without legal information, the description, URL, inception year, organization and
        // licenses elements are all left out.
        if (legal != null) {
            model.setDescription(legal.getDescription());
            model.setUrl(legal.getUrl());
            model.setInceptionYear(legal.getInceptionYear());
            model.setOrganization(legal.getOrganization());
            model.setLicenses(legal.getLicenses());
        }

        List<Dependency> dependencies = dependenciesModule.getDependencies();
        if (dependencies != null) {
            for (Dependency d : dependencies) {
                com.oracle.cie.dependency.mgmt.xml.mvn.Dependency pomDep =
                        new com.oracle.cie.dependency.mgmt.xml.mvn.Dependency();
                pomDep.setGroupId(d.getGroup());
                pomDep.setArtifactId(d.getName());
                pomDep.setVersion(d.getVersionString());
                // The default type is omitted, so the written POM relies on the implied type;
                // reading it back gives the default type again.
                if (!ArtifactImpl.DEFAULT_TYPE.equals(d.getType())) {
                    pomDep.setType(d.getType());
                }
                pomDep.setClassifier(d.getClassifier());
                pomDep.setScope(d.getScope());
                if (d.isDependencyManagement()) {
                    // The dependencyManagement element and its list are created only at the first
                    // managed dependency, so a module with none writes no such element.
                    if (model.getDependencyManagement() == null) {
                        model.setDependencyManagement(new DependencyManagement());
                        model.getDependencyManagement().setDependencies(new Model.Dependencies());
                    }
                    model.getDependencyManagement().getDependencies().getDependency().add(pomDep);
                } else {
                    // Likewise, the dependencies element is created only when at least one plain
                    // dependency exists.
                    if (model.getDependencies() == null) {
                        model.setDependencies(new Model.Dependencies());
                    }
                    model.getDependencies().getDependency().add(pomDep);
                }
            }
        }
        try {
            Marshaller marshaller = context.createMarshaller();
            marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, true);
            // createProject wraps the model in the project root element, which Model alone cannot
            // supply because it has no root annotation.
            marshaller.marshal(new ObjectFactory().createProject(model), outputStream);
        } catch (JAXBException e) {
            throw new DependencyManagementException(e);
        }
    }
}
