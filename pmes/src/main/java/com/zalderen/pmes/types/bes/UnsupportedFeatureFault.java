/*
 * A checked exception thrown to send a BES UnsupportedFeature SOAP fault. The message is the fault
 * string, and faultInfo, listing the features, is the detail.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.ws.WebFault;

/**
 * BES fault UnsupportedFeatureFault; its detail is a UnsupportedFeatureFaultType.
 */
@WebFault(name = "UnsupportedFeatureFault", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory")
public class UnsupportedFeatureFault extends Exception {

    private UnsupportedFeatureFaultType faultInfo;

    public UnsupportedFeatureFault(String message, UnsupportedFeatureFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public UnsupportedFeatureFaultType getFaultInfo() {
        return faultInfo;
    }
}
