package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * BES GetFactoryAttributesDocument request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "GetFactoryAttributesDocumentType")
public class GetFactoryAttributesDocumentType {
}
