/*
 * A checked exception a web service throws to send a BES InvalidRequestMessage SOAP fault. The
 * message becomes the fault string, and faultInfo becomes the fault detail returned by
 * getFaultInfo.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.ws.WebFault;

/**
 * BES fault InvalidRequestMessageFault; its detail is a InvalidRequestMessageFaultType.
 */
@WebFault(name = "InvalidRequestMessageFault", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory")
public class InvalidRequestMessageFault extends Exception {

    private InvalidRequestMessageFaultType faultInfo;

    public InvalidRequestMessageFault(String message, InvalidRequestMessageFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public InvalidRequestMessageFaultType getFaultInfo() {
        return faultInfo;
    }
}
