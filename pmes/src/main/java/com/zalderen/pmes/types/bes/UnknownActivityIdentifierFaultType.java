package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Fault information of UnknownActivityIdentifierFault.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnknownActivityIdentifierFaultType")
public class UnknownActivityIdentifierFaultType {
}
