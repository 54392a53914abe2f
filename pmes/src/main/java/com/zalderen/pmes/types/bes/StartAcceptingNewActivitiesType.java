package com.zalderen.pmes.types.bes;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * BES management StartAcceptingNewActivities request.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StartAcceptingNewActivitiesType", namespace = "http://schemas.ggf.org/bes/2006/08/bes-management")
public class StartAcceptingNewActivitiesType {
}
