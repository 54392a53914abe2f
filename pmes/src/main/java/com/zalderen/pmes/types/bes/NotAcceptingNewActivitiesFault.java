/*
 * A checked exception thrown to send a BES NotAcceptingNewActivities SOAP fault. Its message is
 * the fault string, and faultInfo, a type with no fields, is the detail.
 */
package com.zalderen.pmes.types.bes;

import javax.xml.ws.WebFault;

/**
 * BES fault NotAcceptingNewActivitiesFault; its detail is a NotAcceptingNewActivitiesFaultType.
 */
@WebFault(name = "NotAcceptingNewActivitiesFault", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory")
public class NotAcceptingNewActivitiesFault extends Exception {

    private NotAcceptingNewActivitiesFaultType faultInfo;

    public NotAcceptingNewActivitiesFault(String message, NotAcceptingNewActivitiesFaultType faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public NotAcceptingNewActivitiesFaultType getFaultInfo() {
        return faultInfo;
    }
}
