/*
 * Checked exception that JAX-WS maps to the SOAP fault of that name: the message becomes the fault
 * string and faultInfo becomes the fault detail.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.ws.WebFault;

/**
 * BES fault CantApplyOperationToCurrentStateFault; its detail is a CantApplyOperationToCurrentStateFaultType.
 */
@WebFault(name = "CantApplyOperationToCurrentStateFault", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory")
public class CantApplyOperationToCurrentStateFault extends Exception {

    /**
     * Its type has no fields, so the detail element is empty and the message carries all the
     * information.
     */
    private CantApplyOperationToCurrentStateFaultType faultInfo;

    public CantApplyOperationToCurrentStateFault(String message, CantApplyOperationToCurrentStateFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public CantApplyOperationToCurrentStateFaultType getFaultInfo() {
        return faultInfo;
    }
}
