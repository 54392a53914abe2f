package com.zalderen.pmes.types.connectors;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * JAXB registry of the VM-templates XML: its root element "templates" holds a TemplatesType.
 */
@XmlRegistry
public class ObjectFactory {

    private final static QName _Templates_QNAME = new QName("", "templates");

    @XmlElementDecl(namespace = "", name = "templates")
    public JAXBElement<TemplatesType> createTemplates(TemplatesType value) {
        return new JAXBElement<TemplatesType>(_Templates_QNAME, TemplatesType.class, null, value);
    }
}
