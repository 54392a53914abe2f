/*
 * Declares the SOAP operations of the factory endpoint: activity creation, status and document
 * queries, termination, the factory attributes, and three further job operations. Every operation
 * but GetSystemStatus takes one request element and returns one response element. Each SOAPAction
 * is the port type name followed by the operation name. @XmlSeeAlso adds ObjectFactory to the JAXB
 * context, so its element declarations are known when messages are bound.
 */
package com.zalderen.pmes.types.bes;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.jws.soap.SOAPBinding;
import javax.xml.bind.annotation.XmlSeeAlso;

/**
 * BES factory port type, with the job service's extensions UpdateInstances, GetJobsProgress and
 * GetSystemStatus. Document/literal bare: each request and response is one element named after
 * the operation.
 */
@WebService(name = "BESFactoryPortType", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso(ObjectFactory.class)
public interface BESFactoryPortType {

    /**
     * Returns the new activity's endpoint reference. The four declared faults are checked
     * exceptions, which JAX-WS turns into SOAP faults that carry each fault's detail.
     */
    @WebMethod(operationName = "CreateActivity", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/CreateActivity")
    @WebResult(name = "CreateActivityResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public CreateActivityResponseType createActivity(
        @WebParam(name = "CreateActivity", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
        CreateActivityType createActivityRequest)
        throws InvalidRequestMessageFault, NotAcceptingNewActivitiesFault, NotAuthorizedFault, UnsupportedFeatureFault;

    /**
     * Takes a list of endpoint references and answers with status entries;
     * UnknownActivityIdentifierFault is declared for references the service does not know.
     */
    @WebMethod(operationName = "GetActivityStatuses", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/GetActivityStatuses")
    @WebResult(name = "GetActivityStatusesResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public GetActivityStatusesResponseType getActivityStatuses(
        @WebParam(name = "GetActivityStatuses", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
        GetActivityStatusesType getActivityStatusesRequest)
        throws NotAuthorizedFault, UnknownActivityIdentifierFault;

    /**
     * The only operation here that declares CantApplyOperationToCurrentStateFault; like the status
     * query, it takes a list of endpoint references.
     */
    @WebMethod(operationName = "TerminateActivities", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/TerminateActivities")
    @WebResult(name = "TerminateActivitiesResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public TerminateActivitiesResponseType terminateActivities(
        @WebParam(name = "TerminateActivities", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
        TerminateActivitiesType terminateActivitiesRequest)
        throws CantApplyOperationToCurrentStateFault, NotAuthorizedFault, UnknownActivityIdentifierFault;

    /**
     * Returns the job definitions of the given activities, each wrapped with its reference and
     * details in a GetActivityDocumentResponseType entry.
     */
    @WebMethod(operationName = "GetActivityDocuments", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/GetActivityDocuments")
    @WebResult(name = "GetActivityDocumentsResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public GetActivityDocumentsResponseType getActivityDocuments(
        @WebParam(name = "GetActivityDocuments", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
        GetActivityDocumentsType getActivityDocumentsRequest)
        throws NotAuthorizedFault, UnknownActivityIdentifierFault;

    /**
     * Declares no faults, so an implementation can fail only with an unchecked exception, which
     * JAX-WS reports as a generic SOAP fault.
     */
    @WebMethod(operationName = "GetFactoryAttributesDocument", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/GetFactoryAttributesDocument")
    @WebResult(name = "GetFactoryAttributesDocumentResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public GetFactoryAttributesDocumentResponseType getFactoryAttributesDocument(
        @WebParam(name = "GetFactoryAttributesDocument", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
        GetFactoryAttributesDocumentType getFactoryAttributesDocumentRequest);

    /**
     * Declares UnsupportedFeatureFault as CreateActivity does, plus the authorization and
     * unknown-identifier faults.
     */
    @WebMethod(operationName = "UpdateInstances", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/UpdateInstances")
    @WebResult(name = "UpdateInstancesResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public UpdateInstancesResponseType updateInstances(
        @WebParam(name = "UpdateInstances", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
        UpdateInstancesType updateInstancesRequest)
        throws NotAuthorizedFault, UnknownActivityIdentifierFault, UnsupportedFeatureFault;

    /**
     * Each request entry is the endpoint reference of a job, and the response holds a
     * GetJobProgressResponseType with task counts for each job.
     */
    @WebMethod(operationName = "GetJobsProgress", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/GetJobsProgress")
    @WebResult(name = "GetJobsProgressResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public GetJobsProgressResponseType getJobsProgress(
        @WebParam(name = "GetJobsProgress", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
        GetJobsProgressType getJobsProgressRequest)
        throws NotAuthorizedFault, UnknownActivityIdentifierFault, UnsupportedFeatureFault;

    /**
     * Takes no parameter, unlike every other operation here, so a caller sends no request element
     * for it.
     */
    @WebMethod(operationName = "GetSystemStatus", action = "http://schemas.ggf.org/bes/2006/08/bes-factory/BESFactoryPortType/GetSystemStatus")
    @WebResult(name = "GetSystemStatusResponse", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", partName = "parameters")
    public GetSystemStatusResponseType getSystemStatus()
        throws NotAuthorizedFault, UnknownActivityIdentifierFault;
}
