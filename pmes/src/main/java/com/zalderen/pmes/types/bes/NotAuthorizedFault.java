/*
 * A checked exception thrown to send a BES NotAuthorized SOAP fault. The message is the fault
 * string, and faultInfo, with no fields, is the detail.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.ws.WebFault;

/**
 * BES fault NotAuthorizedFault; its detail is a NotAuthorizedFaultType.
 */
@WebFault(name = "NotAuthorizedFault", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory")
public class NotAuthorizedFault extends Exception {

    private NotAuthorizedFaultType faultInfo;

    public NotAuthorizedFault(String message, NotAuthorizedFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NotAuthorizedFaultType getFaultInfo() {
        return faultInfo;
    }
}
