/*
 * A checked exception thrown to send a BES UnknownActivityIdentifier SOAP fault. Its message is
 * the fault string, and faultInfo, a type with no fields, is the fault detail.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.ws.WebFault;

/**
 * BES fault UnknownActivityIdentifierFault; its detail is a UnknownActivityIdentifierFaultType.
 */
@WebFault(name = "UnknownActivityIdentifierFault", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory")
public class UnknownActivityIdentifierFault extends Exception {

    private UnknownActivityIdentifierFaultType faultInfo;

    public UnknownActivityIdentifierFault(String message, UnknownActivityIdentifierFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public UnknownActivityIdentifierFaultType getFaultInfo() {
        return faultInfo;
    }
}
