/*
 * Wraps the factory attributes document as the single required child of the reply. Only a setter
 * exists; if it is never called, the field stays null and the element is left out even though it
 * is required.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BES GetFactoryAttributesDocument response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetFactoryAttributesDocumentResponseType")
public class GetFactoryAttributesDocumentResponseType {

    @XmlElement(name = "FactoryResourceAttributesDocument", required = true)
    protected FactoryResourceAttributesDocumentType factoryResourceAttributesDocument;

    public void setFactoryResourceAttributesDocument(FactoryResourceAttributesDocumentType value) {
        this.factoryResourceAttributesDocument = value;
    }
}
