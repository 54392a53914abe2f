/*
 * Collects the per-activity results of a TerminateActivities call, each written as one Response
 * element. The getter creates the list on the first call and returns it live, so results are added
 * through it.
 */
package com.zalderen.pmes.types.bes;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * BES TerminateActivities response: one entry per activity.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TerminateActivitiesResponseType")
public class TerminateActivitiesResponseType {

    @XmlElement(name = "Response")
    protected List<TerminateActivityResponseType> response;

    public List<TerminateActivityResponseType> getResponse() {
        if (response == null) {
            response = new ArrayList<TerminateActivityResponseType>();
        }
        return this.response;
    }
}
