package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * BES management StartAcceptingNewActivities response.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartAcceptingNewActivitiesResponseType", namespace = "http://schemas.ggf.org/bes/2006/08/bes-management")
public class StartAcceptingNewActivitiesResponseType {
}
