/*
 * Provides the JAXB mapping of an Ivy module file: an ivy-module root holding an info element with
 * organisation, module and revision, an optional publications list of artifacts and an optional
 * dependencies list. Fields are bound directly, so the accessors serve only Java callers and the
 * XML is not shaped by them. Each list getter creates its list on first call, so an absent element
 * reads as an empty list and callers can add to it without a null check. Dependency and
 * dependency-artifact elements gather every attribute with no field of its own into an
 * otherAttributes map, so those attributes are kept for writing.
 */
package com.oracle.cie.dependency.mgmt.xml.ivy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyAttribute;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.namespace.QName;

/**
 * The root element of an Ivy module file (ivy.xml): its info, publications and dependencies. Other
 * elements and attributes of the file are ignored when read.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"info", "publications", "dependencies"})
@XmlRootElement(name = "ivy-module")
public class IvyModule {

    // Required only in the generated schema; JAXB does not check it on read, so a file without
    // info leaves the field null.
    @XmlElement(required = true)
    protected Info info;
    // Null when the file has no publications element; a null value is left out when writing.
    protected Publications publications;
    protected Dependencies dependencies;
    // Has no accessor and is bound through the field; new objects write "2.0", and reading
    // replaces it with the file's value.
    @XmlAttribute(name = "version", required = true)
    protected String version = "2.0";

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info value) {
        this.info = value;
    }

    public Publications getPublications() {
        return publications;
    }

    public void setPublications(Publications value) {
        this.publications = value;
    }

    public Dependencies getDependencies() {
        return dependencies;
    }

    public void setDependencies(Dependencies value) {
        this.dependencies = value;
    }

    // Organisation and module are marked required; revision is optional and null when absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Info {

        @XmlAttribute(name = "organisation", required = true)
        protected String organisation;
        @XmlAttribute(name = "module", required = true)
        protected String module;
        @XmlAttribute(name = "revision")
        protected String revision;

        public String getOrganisation() {
            return organisation;
        }

        public void setOrganisation(String value) {
            this.organisation = value;
        }

        public String getModule() {
            return module;
        }

        public void setModule(String value) {
            this.module = value;
        }

        public String getRevision() {
            return revision;
        }

        public void setRevision(String value) {
            this.revision = value;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Publications {

        /**
         * Each artifact element under publications, in document order.
         */
        protected List<Publications.Artifact> artifact;

        public List<Publications.Artifact> getArtifact() {
            // Created on first access, so the getter never returns null.
            if (artifact == null) {
                artifact = new ArrayList<Publications.Artifact>();
            }
            return this.artifact;
        }

        /**
         * Also serves as the base of a dependency's nested artifact, so both are bound with the
         * same name, type and ext attributes.
         */
        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Artifact {

            @XmlAttribute(name = "name")
            protected String name;
            @XmlAttribute(name = "type")
            protected String type;
            @XmlAttribute(name = "ext")
            protected String ext;

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }

            public String getType() {
                return type;
            }

            public void setType(String value) {
                this.type = value;
            }

            /**
             * There is no setter; ext is filled only by unmarshalling or by direct field access.
             */
            public String getExt() {
                return ext;
            }
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class Dependencies {

        /**
         * Each dependency element, in document order.
         */
        protected List<Dependencies.Dependency> dependency;

        public List<Dependencies.Dependency> getDependency() {
            // Created on first access, so the getter never returns null.
            if (dependency == null) {
                dependency = new ArrayList<Dependencies.Dependency>();
            }
            return this.dependency;
        }

        @XmlAccessorType(XmlAccessType.FIELD)
        @XmlType(name = "")
        public static class Dependency {

            /**
             * Artifact elements nested inside one dependency, each also keeping its unmapped
             * attributes.
             */
            protected List<Dependency.Artifact> artifact;
            /**
             * org is optional while name is required, so org is null when the dependency names no
             * organisation.
             */
            @XmlAttribute(name = "org")
            protected String org;
            @XmlAttribute(name = "name", required = true)
            protected String name;
            @XmlAttribute(name = "rev")
            protected String rev;
            @XmlAnyAttribute
            private Map<QName, String> otherAttributes = new HashMap<QName, String>();

            public List<Dependency.Artifact> getArtifact() {
                if (artifact == null) {
                    artifact = new ArrayList<Dependency.Artifact>();
                }
                return this.artifact;
            }

            public String getOrg() {
                return org;
            }

            public void setOrg(String value) {
                this.org = value;
            }

            public String getName() {
                return name;
            }

            public void setName(String value) {
                this.name = value;
            }

            public String getRev() {
                return rev;
            }

            public void setRev(String value) {
                this.rev = value;
            }

            public Map<QName, String> getOtherAttributes() {
                return otherAttributes;
            }

            @XmlAccessorType(XmlAccessType.FIELD)
            @XmlType(name = "")
            public static class Artifact extends Publications.Artifact {

                @XmlAnyAttribute
                private Map<QName, String> otherAttributes = new HashMap<QName, String>();

                public Map<QName, String> getOtherAttributes() {
                    return otherAttributes;
                }
            }
        }
    }
}
