package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * BES management StopAcceptingNewActivities response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StopAcceptingNewActivitiesResponseType", namespace = "http://schemas.ggf.org/bes/2006/08/bes-management")
public class StopAcceptingNewActivitiesResponseType {
}
