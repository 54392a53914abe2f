/*
 * Declares the two management operations that switch whether the factory takes new activities.
 * They have their own namespace and port type, separate from the factory operations. Each takes
 * and returns one element, and NotAuthorizedFault is the only fault they declare.
 */
package com.zalderen.pmes.types.bes;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * BES management port type. Document/literal bare, like the factory.
 */
@WebService(name = "BESManagementPortType", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(ObjectFactory.class)
public interface BESManagementPortType {

    /**
     * Pairs with StopAcceptingNewActivities: both use the part name parameters and the same single
     * fault, so callers handle them alike.
     */
    @WebMethod(operationName = "StartAcceptingNewActivities", action = "http://schemas.ggf.org/bes/2006/08/bes-management/BESManagementPortType/StartAcceptingNewActivities")
    @WebResult(name = "StartAcceptingNewActivitiesResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management", partName = "parameters")
    public StartAcceptingNewActivitiesResponseType startAcceptingNewActivities(
        @WebParam(name = "StartAcceptingNewActivities", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management", partName = "parameters")
        StartAcceptingNewActivitiesType parameters)
        throws NotAuthorizedFault;

    @WebMethod(operationName = "StopAcceptingNewActivities", action = "http://schemas.ggf.org/bes/2006/08/bes-management/BESManagementPortType/StopAcceptingNewActivities")
    @WebResult(name = "StopAcceptingNewActivitiesResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management", partName = "parameters")
    public StopAcceptingNewActivitiesResponseType stopAcceptingNewActivities(
        @WebParam(name = "StopAcceptingNewActivities", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management", partName = "parameters")
        StopAcceptingNewActivitiesType parameters)
        throws NotAuthorizedFault;
}
