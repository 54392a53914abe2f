/*
 * Serves the two BES management SOAP operations, which turn on or off the JobManager singleton's
 * flag for accepting new activities. Each call sets the flag and returns an empty response object.
 * Neither method reads its request parameters or throws the declared NotAuthorizedFault.
 */
package com.zalderen.pmes.service;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.types.bes.BESManagementPortType;
import com.zalderen.pmes.types.bes.NotAuthorizedFault;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.bes.StartAcceptingNewActivitiesResponseType;
import com.zalderen.pmes.types.bes.StartAcceptingNewActivitiesType;
import com.zalderen.pmes.types.bes.StopAcceptingNewActivitiesResponseType;
import com.zalderen.pmes.types.bes.StopAcceptingNewActivitiesType;

import javax.jws.WebMethod;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * BARE parameter style maps each operation's single request element straight onto its parameter
 * type, and ObjectFactory is listed so JAXB knows the generated BES message classes.
 */
@WebService(name = "BESManagementPortType",
            targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(ObjectFactory.class)
public class BESManagementPortTypeImpl implements BESManagementPortType {

    @Override
    @WebMethod(operationName = "StartAcceptingNewActivities", action = "http://schemas.ggf.org/bes/2006/08/bes-management/BESManagementPortType/StartAcceptingNewActivities")
    @WebResult(name = "StartAcceptingNewActivitiesResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management", partName = "parameters")
    public StartAcceptingNewActivitiesResponseType startAcceptingNewActivities(
        StartAcceptingNewActivitiesType parameters)
        throws NotAuthorizedFault {
        // The flag lives on the process-wide JobManager, so the change is seen by every later
        // request, not just this caller's session.
        JobManager.getJobManager().setAcceptingNewActivities(true);
        return new StartAcceptingNewActivitiesResponseType();
    }

    @Override
   @WebMethod(operationName = "StopAcceptingNewActivities", action = "http://schemas.ggf.org/bes/2006/08/bes-management/BESManagementPortType/StopAcceptingNewActivities")
   @WebResult(name = "StopAcceptingNewActivitiesResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-management", partName = "parameters")
   public StopAcceptingNewActivitiesResponseType stopAcceptingNewActivities(
       StopAcceptingNewActivitiesType parameters)
       throws NotAuthorizedFault {
        // Calling stop when already stopped simply sets false again; both operations are
        // idempotent.
        JobManager.getJobManager().setAcceptingNewActivities(false);
        return new StopAcceptingNewActivitiesResponseType();
    }

}
