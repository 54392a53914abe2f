package com.zalderen.pmes.types.bes;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry of the package. The JSDL JobDefinition is the root element stored in the database,
 * and the HPC Profile Application element is the extension a JSDL Application holds in its any
 * list; both are declared here so that unmarshalling gives them back as JAXBElements.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _JobDefinition_QNAME = new QName("http://schemas.ggf.org/jsdl/2005/11/jsdl", "JobDefinition");
    private final static QName _HPCProfileApplication_QNAME = new QName("http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa", "HPCProfileApplication");

    @XmlElementDecl(namespace = "http://schemas.ggf.org/jsdl/2005/11/jsdl", name = "JobDefinition")
    public JAXBElement<JobDefinitionType> createJobDefinition(JobDefinitionType value) {
        return new JAXBElement<JobDefinitionType>(_JobDefinition_QNAME, JobDefinitionType.class, null, value);
    }

    @XmlElementDecl(namespace = "http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa", name = "HPCProfileApplication")
    public JAXBElement<HPCProfileApplicationType> createHPCProfileApplication(HPCProfileApplicationType value) {
        return new JAXBElement<HPCProfileApplicationType>(_HPCProfileApplication_QNAME, HPCProfileApplicationType.class, null, value);
    }
}
