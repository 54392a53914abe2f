/*
 * Serves a job-execution factory over SOAP, in which clients create, inspect, terminate and resize
 * jobs kept by the singleton JobManager. Each operation names the caller with getSystemUser, which
 * reads the WS-Security requester subject. It takes job ids from the request's endpoint references
 * through EPRParser, looks each job up in the job store, and acts only when the caller owns the
 * job or is the configured admin user. Every reply names a job with a freshly built endpoint
 * reference carrying an Id reference parameter and the configured service address. Status,
 * termination and document requests skip identifiers the caller cannot reach, while update and
 * progress requests fault on any identifier that is not a COMPSs job.
 */
package com.zalderen.pmes.service;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.jobmanager.jobinstance.COMPSsJobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.types.bes.ActivityStateEnumeration;
import com.zalderen.pmes.types.bes.ActivityStatusType;
import com.zalderen.pmes.types.bes.BESFactoryPortType;
import com.zalderen.pmes.types.bes.CantApplyOperationToCurrentStateFault;
import com.zalderen.pmes.types.bes.CreateActivityResponseType;
import com.zalderen.pmes.types.bes.CreateActivityType;
import com.zalderen.pmes.types.bes.FactoryResourceAttributesDocumentType;
import com.zalderen.pmes.types.bes.GetActivityDocumentResponseType;
import com.zalderen.pmes.types.bes.GetActivityDocumentsResponseType;
import com.zalderen.pmes.types.bes.GetActivityDocumentsType;
import com.zalderen.pmes.types.bes.GetActivityStatusResponseType;
import com.zalderen.pmes.types.bes.GetActivityStatusesResponseType;
import com.zalderen.pmes.types.bes.GetActivityStatusesType;
import com.zalderen.pmes.types.bes.GetFactoryAttributesDocumentResponseType;
import com.zalderen.pmes.types.bes.GetFactoryAttributesDocumentType;
import com.zalderen.pmes.types.bes.GetJobProgressResponseType;
import com.zalderen.pmes.types.bes.GetJobsProgressResponseType;
import com.zalderen.pmes.types.bes.GetJobsProgressType;
import com.zalderen.pmes.types.bes.GetSystemStatusResponseType;
import com.zalderen.pmes.types.bes.InvalidRequestMessageFault;
import com.zalderen.pmes.types.bes.InvalidRequestMessageFaultType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.JobDescriptionType;
import com.zalderen.pmes.types.bes.NotAcceptingNewActivitiesFault;
import com.zalderen.pmes.types.bes.NotAcceptingNewActivitiesFaultType;
import com.zalderen.pmes.types.bes.NotAuthorizedFault;
import com.zalderen.pmes.types.bes.NotAuthorizedFaultType;
import com.zalderen.pmes.types.bes.TerminateActivitiesResponseType;
import com.zalderen.pmes.types.bes.TerminateActivitiesType;
import com.zalderen.pmes.types.bes.TerminateActivityResponseType;
import com.zalderen.pmes.types.bes.UnknownActivityIdentifierFault;
import com.zalderen.pmes.types.bes.UnsupportedFeatureFault;
import com.zalderen.pmes.types.bes.UnsupportedFeatureFaultType;
import com.zalderen.pmes.types.bes.UpdateInstanceResponseType;
import com.zalderen.pmes.types.bes.UpdateInstancesResponseType;
import com.zalderen.pmes.types.bes.UpdateInstancesType;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.EPRParser;
import com.sun.xml.wss.SubjectAccessor;

import integratedtoolkit.types.monitor.jaxb.COMPSsStateType;
import integratedtoolkit.types.monitor.jaxb.ObjectFactory;

import java.io.StringWriter;
import java.security.Principal;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;
import javax.jws.WebService;
import javax.security.auth.Subject;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.soap.Addressing;
import javax.xml.ws.wsaddressing.W3CEndpointReference;
import javax.xml.ws.wsaddressing.W3CEndpointReferenceBuilder;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Publishes this class under the port type's namespace with the generated interface as its
 * contract. Addressing is enabled but not required, so clients may send requests with or without
 * WS-Addressing headers.
 */
@WebService(name = "BESFactoryPortType", targetNamespace = "http://schemas.ggf.org/bes/2006/08/bes-factory", endpointInterface = "com.zalderen.pmes.types.bes.BESFactoryPortType")
@Addressing(enabled=true, required=false)
public class BESFactoryPortTypeImpl implements BESFactoryPortType {
	
	private static final Logger logger = Logger.getLogger( "pmes.BESFactoryPort" );
	/**
	 * Shared, class-wide configuration that supplies SERVICE_ADDRESS, used as the address of every
	 * endpoint reference built here, and BES_ADMINUSER, the name that may act on any user's jobs.
	 */
	private static ConfigManager configManager = ConfigManager.getConfigManager();
			
	/**
	 * Injected by the JAX-WS container and bound to the request being served; getSystemUser reads
	 * the caller's security subject from it, so it is only meaningful during a web-service call.
	 */
	@Resource WebServiceContext context;
	
	/**
	 * Checks run in a fixed order: caller identity, then whether the factory is open, then whether
	 * the document can be read. startJob is reached only after all three pass, so a rejected
	 * request never registers a job. The reply carries only an endpoint reference whose Id
	 * parameter is the new job id, and clients send that reference back to every other operation.
	 */
	@Override
	public CreateActivityResponseType createActivity(
			CreateActivityType createActivityRequest)
			throws InvalidRequestMessageFault,
			NotAcceptingNewActivitiesFault, NotAuthorizedFault,
			UnsupportedFeatureFault {
		
		// getSystemUser also returns null when reading the subject throws, and the log lines below
		// run before the check, so a rejected caller is logged as null.
		String user = getSystemUser();
		logger.info(" ");
		logger.info("User "+ user+" is creating an activity:");
		logger.info(" ");
		if (user == null) {
			// no principal: the assertion named a user that the database does not know
			throw new NotAuthorizedFault("Unknown user", new NotAuthorizedFaultType());
		}
		
		// jsdl and job_desc start as empty objects and are replaced by the values read from the
		// request below; the response object is filled only at the end.
		CreateActivityResponseType response = new CreateActivityResponseType();
		JobDefinitionType jsdl = new JobDefinitionType();
		JobDescriptionType job_desc = new JobDescriptionType();
		JobManager jobManager = JobManager.getJobManager();
		// Tested before the request body is read, so a closed factory answers
		// NotAcceptingNewActivities even to a malformed request.
		if (!jobManager.isAcceptingNewActivities()) {
			throw new NotAcceptingNewActivitiesFault("Not accepting new activities", new NotAcceptingNewActivitiesFaultType());
		}
		
		// Any Throwable while walking the request, for example a NullPointerException when the
		// activity document or job definition is absent, becomes an InvalidRequestMessageFault
		// carrying the original exception message.
		try{
			jsdl = createActivityRequest.getActivityDocument().getJobDefinition();
			job_desc = jsdl.getJobDescription();
		}catch(Throwable ex){
			InvalidRequestMessageFaultType ftype = new InvalidRequestMessageFaultType();
			ftype.setMessage("Not valid document");
			throw new InvalidRequestMessageFault(ex.getMessage(), ftype);
		}

		// Hands the owner name and the whole job definition to the job manager; the returned
		// string is the only handle the client gets back and is the key later used in the job
		// store.
		String jobId = jobManager.startJob(user, jsdl);
		
		// Builds the job's identifier: an Id element holding the job id is created in a throwaway
		// DOM document and attached as a reference parameter.
		W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();	
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docLoader = factory.newDocumentBuilder();
			Document doc = docLoader.newDocument();
			Element id = doc.createElement("Id");
			id.setTextContent(jobId.toString());			
			eprbuild.referenceParameter(id);
		} catch (ParserConfigurationException ex) {
			logger.error("Error generating EPR: "+ex);
		} catch (FactoryConfigurationError ex) {
			logger.error("Error generating EPR: "+ex);
		}
		
		// The address comes from configuration rather than from the incoming request, so every
		// reference points at the configured endpoint.
		eprbuild.address(configManager.SERVICE_ADDRESS);
		response.setActivityIdentifier(eprbuild.build());
		
		return response;
	}

	/**
	 * Handles each identifier in request order. When an identifier holds no job id, its command is
	 * passed to listUserJobStatus and that listing becomes the whole reply at once, dropping
	 * entries gathered so far and the identifiers after it. Otherwise one entry per reachable job
	 * maps internal status onto a BES state, and running or finished COMPSs jobs also get their
	 * monitor state as XML and timing text.
	 */
	@Override
	public GetActivityStatusesResponseType getActivityStatuses(
			GetActivityStatusesType getActivityStatusesRequest)
			throws NotAuthorizedFault, UnknownActivityIdentifierFault {
		
		
		GetActivityStatusesResponseType responses = new GetActivityStatusesResponseType();
		JobManager jobManager = JobManager.getJobManager();
		
		for(int i=0; i< getActivityStatusesRequest.getActivityIdentifier().size();i++){
			
			// One writer per identifier; it receives the marshalled COMPSs monitor state and is
			// read later only when jobExecState is non-null.
			StringWriter writer = new StringWriter();
			W3CEndpointReference epr = getActivityStatusesRequest.getActivityIdentifier().get(i);
			GetActivityStatusResponseType act_response = new GetActivityStatusResponseType();
			EPRParser epr_parser = new EPRParser();
			try {
				// A parse failure only prints a stack trace; the loop carries on with whatever
				// getEPRJobId then returns.
				epr_parser.ParseFromString(epr.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			String jobId = epr_parser.getEPRJobId();
			
			// No job id: the EPR carries a listing command instead
			if(jobId ==  null){
				try {
					// Returns the listing at once. If the listing throws, for example on a null
					// command, the error is logged and the loop moves on to the next identifier.
					responses = listUserJobStatus(epr_parser.getEPRCommand());
					return responses;
				} catch (Exception e) {
					logger.error(e);
				}
				continue;
			}
			
			// Access rule used throughout: the job's owner or the admin user may see it. An
			// unknown id and another user's job both produce no entry, so the caller cannot tell
			// them apart.
			JobInstance job = jobManager.getJobStore().get(jobId);
			if(job != null && (job.getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER))){
				
				JobInstance.Status jobStatus = job.getJobStatus();
				logger.debug("User "+getSystemUser()+" is retrieving statuses of job "+job.getJobName()+".");
				logger.debug(" ");
				
				// Stays null unless a COMPSs job in RUNNING_EXECUTING or FINISHED returns a
				// monitor snapshot; the status mapping below uses it to decide whether to add the
				// jobExecState attribute.
				COMPSsStateType jobExecState = null;
				String elapsedTime = "";
				
				if(jobStatus.equals(JobInstance.Status.RUNNING_EXECUTING)){
					// Only COMPSs jobs offer a monitor snapshot. It is marshalled as formatted XML
					// under the COMPSsState root element, and any failure is logged at info level
					// without failing the request.
					if(job instanceof COMPSsJobInstance){
						try {
							jobExecState = job.getMonitor();
							
							if(jobExecState!=null){
								// A new JAXB context and marshaller are created on every call.
								JAXBContext jbc = JAXBContext.newInstance(COMPSsStateType.class);
			 		            Marshaller m = jbc.createMarshaller();
			 		            
			 		            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			 		            
			 		            ObjectFactory objFact = new ObjectFactory();
			 		            m.marshal(objFact.createCOMPSsState(jobExecState), writer);
							}
			 		    } catch (Exception e) {
			 		        	logger.info(e);
			 		    }
					}
					
					// getting the times
					Long currentTime = System.currentTimeMillis()-job.getStartTime();
					// Splits the elapsed milliseconds into whole minutes and leftover seconds:
					// 125000 ms gives toMinutes 2 and 125 - 120 = 5, so the text is "2 Minutes, 5
					// Seconds".
					elapsedTime = 	String.format("%d Minutes, %d Seconds", 
											  TimeUnit.MILLISECONDS.toMinutes(currentTime),
											  TimeUnit.MILLISECONDS.toSeconds(currentTime) - 
											  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime)));
					
					// The wall-clock limit is in minutes, hence the factor 60000. With a 10-minute
					// limit and 125000 ms elapsed, 600000 - 125000 = 475000 ms, shown as "7
					// Minutes, 55 Seconds". Past the limit the value is negative, and both parts
					// truncate toward zero, so -5000 ms reads "0 Minutes, -5 Seconds".
					Long remaining = (job.getWallClockLimit()*60000)-currentTime;
					String remainingTime = 	String.format("%d Minutes, %d Seconds", 
							  TimeUnit.MILLISECONDS.toMinutes(remaining),
							  TimeUnit.MILLISECONDS.toSeconds(remaining) - 
							  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining)));
					
					// The multi-line block replaces the plain elapsed string and is sent whole as
					// the elapsedTime attribute.
					String time =" * Job Time:\n";	
					time += "   - Starting Date: "+job.getStartingDate()+"\n";
					time += "   - Elapsed Time: "+elapsedTime+"\n";
					time += "   - Max Wallclock Time: "+job.getWallClockLimit()+" min.\n";
					time += "   - Remaining Wallclock Time: "+remainingTime+"\n";
					elapsedTime = time;
				}
				
				// Finished COMPSs jobs report the last monitor snapshot taken, using the same
				// marshalling as the running case.
				if(jobStatus.equals(JobInstance.Status.FINISHED)){
					if(job instanceof COMPSsJobInstance){
						try {
							jobExecState = job.getMonitor();
							
							if(jobExecState!=null){
								JAXBContext jbc = JAXBContext.newInstance(COMPSsStateType.class);
			 		            Marshaller m = jbc.createMarshaller();
			 		            
			 		            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			 		            
			 		            ObjectFactory objFact = new ObjectFactory();
			 		            m.marshal(objFact.createCOMPSsState(jobExecState), writer);
							}
			 		    } catch (Exception e) {
			 		        	logger.info(e);
			 		    }
					}
					// Getting times
					Long time = (job.getFinishTime()-job.getStartTime());
					// Total run time is finish minus start: 61000 ms gives "1 Minutes, 1 Seconds".
					String formatedTime = 	String.format("%d Minutes, %d Seconds", 
							  TimeUnit.MILLISECONDS.toMinutes(time),
							  TimeUnit.MILLISECONDS.toSeconds(time) - 
							  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
					
					elapsedTime =" * Job Time:\n";	
					elapsedTime+="   - Total Time: "+formatedTime+"\n";
				}
				
				
				
				// The identifier is rebuilt from the job id instead of echoing the client's
				// reference, so the reply always carries the service's own address and a single Id
				// parameter.
				W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docLoader = factory.newDocumentBuilder();
					Document doc = docLoader.newDocument();
					Element id = doc.createElement("Id");
					id.setTextContent(jobId.toString());
					eprbuild.referenceParameter(id);
				} catch (ParserConfigurationException ex) {
					logger.error("Error generting EPR: "+ex);
				} catch (FactoryConfigurationError ex) {
					logger.error("Error generting EPR: "+ex);
				}
				eprbuild.address(configManager.SERVICE_ADDRESS);
				act_response.setActivityIdentifier(eprbuild.build());
				
				// Each internal status maps to one BES state. All three running phases become
				// RUNNING and keep the exact phase in a subState attribute. A status that none of
				// these checks matches leaves the state unset.
				ActivityStatusType act_status = new ActivityStatusType();
		
				if(jobStatus.equals(JobInstance.Status.PENDING)){
					act_status.setState(ActivityStateEnumeration.PENDING);
				}
				
				if(jobStatus.equals(JobInstance.Status.RUNNING_STAGE_IN)){
					act_status.setState(ActivityStateEnumeration.RUNNING);
					// Extra fields travel as entries in the extension-attribute map, keyed by an
					// unqualified QName and holding string values.
					act_status.getOtherAttributes().put(new QName("subState"), JobInstance.Status.RUNNING_STAGE_IN.toString());
				}
				
				if(jobStatus.equals(JobInstance.Status.RUNNING_EXECUTING)){
					act_status.setState(ActivityStateEnumeration.RUNNING);
					act_status.getOtherAttributes().put(new QName("subState"), JobInstance.Status.RUNNING_EXECUTING.toString());
					// The monitor XML is added only when a snapshot was retrieved, but the timing
					// block is always added for this state.
					if(jobExecState != null){
						act_status.getOtherAttributes().put(new QName("jobExecState"), writer.toString());
					}
					act_status.getOtherAttributes().put(new QName("elapsedTime"), elapsedTime);
				}
				
				if(jobStatus.equals(JobInstance.Status.RUNNING_STAGE_OUT)){
					act_status.setState(ActivityStateEnumeration.RUNNING);
					act_status.getOtherAttributes().put(new QName("subState"), JobInstance.Status.RUNNING_STAGE_OUT.toString());
				}
				
				// The stored error message is attached exactly as the job holds it.
				if(jobStatus.equals(JobInstance.Status.FAILED)){
					String jobErrorMsg = job.getJobErrorMsg();
					act_status.setState(ActivityStateEnumeration.FAILED);
					act_status.getOtherAttributes().put(new QName("jobErrorMsg"), jobErrorMsg);					
				}
				if(jobStatus.equals(JobInstance.Status.CANCELLED)){
					// For cancelled jobs the message is attached only when non-empty; this check
					// expects getJobErrorMsg to return a non-null string.
					if(!job.getJobErrorMsg().equals("")){
						act_status.getOtherAttributes().put(new QName("jobErrorMsg"), job.getJobErrorMsg());
					}
					act_status.setState(ActivityStateEnumeration.CANCELLED);
				}
				
				if(jobStatus.equals(JobInstance.Status.FINISHED)){
					act_status.setState(ActivityStateEnumeration.FINISHED);
					if(jobExecState != null){ // showing last state
						act_status.getOtherAttributes().put(new QName("jobExecState"), writer.toString());
					}
					act_status.getOtherAttributes().put(new QName("elapsedTime"), elapsedTime);
				
				}
						
				act_response.setActivityStatus(act_status);
				responses.getResponse().add(act_response);	
			}		
		}
		// Holds one entry per reachable job; it is empty when no identifier matched.
		return responses;
	}

	/**
	 * Terminates each accessible job and reports whether it was terminated, together with its
	 * status before termination.
	 */
	@Override
	public TerminateActivitiesResponseType terminateActivities(
			TerminateActivitiesType terminateActivitiesRequest)
			throws CantApplyOperationToCurrentStateFault, NotAuthorizedFault,
			UnknownActivityIdentifierFault {
		// Identifiers are handled one at a time, so a terminate failure on one job does not stop
		// the rest.
		TerminateActivitiesResponseType responses = new TerminateActivitiesResponseType();
		JobManager jobManager = JobManager.getJobManager();
		
		for(int i=0; i< terminateActivitiesRequest.getActivityIdentifier().size();i++){
			
			W3CEndpointReference epr = terminateActivitiesRequest.getActivityIdentifier().get(i);	
			TerminateActivityResponseType term_response = new TerminateActivityResponseType();
			EPRParser epr_parser = new EPRParser();
			try {
				// As in the other operations, a parse failure is only printed and the job-id
				// lookup below proceeds regardless.
				epr_parser.ParseFromString(epr.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
				
			String jobId = epr_parser.getEPRJobId();
			
			JobInstance job = jobManager.getJobStore().get(jobId);
			// Same owner-or-admin rule as getActivityStatuses; unknown or foreign identifiers add
			// no entry to the reply.
			if(job != null && (job.getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER))){
				logger.info("User "+getSystemUser()+" is cancelling job "+job.getJobName()+".");
				logger.info(" ");
				
				JobInstance.Status jobStatus = job.getJobStatus();
				
				// A failure to terminate is logged. The entry is still added, marked as not
				// terminated.
				boolean terminated = true;
				try{
					jobManager.terminateJob(jobId);
				}catch(Exception e){
					terminated = false;
					logger.error("Error terminating job "+jobId);
				}	
				
				// Identifier built the same way as in createActivity, with the Id parameter set to
				// the job id.
				W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docLoader = factory.newDocumentBuilder();
					Document doc = docLoader.newDocument();
					Element id = doc.createElement("Id");
					id.setTextContent(jobId.toString());
					eprbuild.referenceParameter(id);
				} catch (ParserConfigurationException ex) {
					logger.error("Error generting EPR: "+ex);
				} catch (FactoryConfigurationError ex) {
					logger.error("Error generting EPR: "+ex);
				}
				
				eprbuild.address(configManager.SERVICE_ADDRESS);
				term_response.setActivityIdentifier(eprbuild.build());
				term_response.getOtherAttributes().put(new QName("jobStatus"), jobStatus.toString());
				term_response.setTerminated(terminated);
				responses.getResponse().add(term_response);	
			}		
		}
		return responses;
	}

	/**
	 * Returns, for each reachable job, its stored job definition plus status, wall-clock limit and
	 * host as extension attributes. Running and finished COMPSs jobs also get monitor XML and
	 * timing text. Unlike getActivityStatuses, this adds the jobExecState attribute for every such
	 * COMPSs job, even when the monitor is null, in which case the value is an empty string.
	 */
	@Override
	public GetActivityDocumentsResponseType getActivityDocuments(
			GetActivityDocumentsType getActivityDocumentsRequest)
			throws NotAuthorizedFault, UnknownActivityIdentifierFault {
		
		GetActivityDocumentsResponseType responses = new GetActivityDocumentsResponseType();
		JobManager jobManager = JobManager.getJobManager();
		
		for(int i=0; i< getActivityDocumentsRequest.getActivityIdentifier().size();i++){
			
			W3CEndpointReference epr = getActivityDocumentsRequest.getActivityIdentifier().get(i);	
			GetActivityDocumentResponseType act_response = new GetActivityDocumentResponseType();
			EPRParser epr_parser = new EPRParser();
			try {
				epr_parser.ParseFromString(epr.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
						
			String jobId = epr_parser.getEPRJobId();
			
			JobInstance job = jobManager.getJobStore().get(jobId);
			// Same owner-or-admin rule: identifiers the caller cannot reach are left out of the
			// reply.
			if(job != null && (job.getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER))){
				logger.debug("User "+getSystemUser()+" is retrieving detailed activity report of job "+job.getJobName()+".");
				logger.debug(" ");
				// The definition returned is the one stored on the job when it was started.
				JobDefinitionType jsdl = job.getJsdl();
				
				W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();	
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
					DocumentBuilder docLoader = factory.newDocumentBuilder();
					Document doc = docLoader.newDocument();
					Element id = doc.createElement("Id");
					id.setTextContent(jobId.toString());
					eprbuild.referenceParameter(id);
				} catch (ParserConfigurationException ex) {
					logger.error("Error generting EPR: "+ex);
				} catch (FactoryConfigurationError ex) {
					logger.error("Error generting EPR: "+ex);
				}
				eprbuild.address(configManager.SERVICE_ADDRESS);
				act_response.setActivityIdentifier(eprbuild.build());
				act_response.setJobDefinition(jsdl);
				
				JobInstance.Status jobStatus = job.getJobStatus();
				act_response.getOtherAttributes().put(new QName("jobStatus"), jobStatus.toString());
				
				Integer allowedWallClockTime = job.getWallClockLimit();
				// Limit in minutes as text; calling toString here requires the job to have a
				// non-null limit.
				act_response.getOtherAttributes().put(new QName("allowedWallClockTime"), allowedWallClockTime.toString());
				
				String IP = job.getHostName();
				// A job with no host yet, for example one still pending, reports "N/A".
				if(IP == null){
					IP="N/A";
				}
				act_response.getOtherAttributes().put(new QName("IPAddress"), IP);
				
				
				COMPSsStateType jobExecState = null;
				String elapsedTime = "";
				
				if(jobStatus.equals(JobInstance.Status.RUNNING_EXECUTING)){
					if(job instanceof COMPSsJobInstance){
						StringWriter writer = new StringWriter();
						try {
							jobExecState = job.getMonitor();
							
							if(jobExecState!=null){
								JAXBContext jbc = JAXBContext.newInstance(COMPSsStateType.class);
			 		            Marshaller m = jbc.createMarshaller();
			 		            
			 		            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			 		            
			 		            ObjectFactory objFact = new ObjectFactory();
			 		            m.marshal(objFact.createCOMPSsState(jobExecState), writer);
							}
			 		    } catch (Exception e) {
			 		        	logger.info(e);
			 		    }
						// Added even when no snapshot was marshalled, in which case the value is
						// the empty string.
						act_response.getOtherAttributes().put(new QName("jobExecState"), writer.toString());
					}
					// getting the times
					Long currentTime = System.currentTimeMillis()-job.getStartTime();
					// Same minute and second split as in getActivityStatuses: 125000 ms gives "2
					// Minutes, 5 Seconds", and the remaining time below uses the limit in minutes
					// times 60000.
					elapsedTime = 	String.format("%d Minutes, %d Seconds", 
											  TimeUnit.MILLISECONDS.toMinutes(currentTime),
											  TimeUnit.MILLISECONDS.toSeconds(currentTime) - 
											  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentTime)));
					
					Long remaining = (job.getWallClockLimit()*60000)-currentTime;
					String remainingTime = 	String.format("%d Minutes, %d Seconds", 
							  TimeUnit.MILLISECONDS.toMinutes(remaining),
							  TimeUnit.MILLISECONDS.toSeconds(remaining) - 
							  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remaining)));
					
					String time =" * Job Time:\n";	
					time += "   - Starting Date: "+job.getStartingDate()+"\n";
					time += "   - Elapsed Time: "+elapsedTime+"\n";
					time += "   - Max Wallclock Time: "+job.getWallClockLimit()+" min.\n";
					time += "   - Remaining Wallclock Time: "+remainingTime+"\n";
					elapsedTime = time;
					act_response.getOtherAttributes().put(new QName("elapsedTime"), elapsedTime);
				}
				
				if(jobStatus.equals(JobInstance.Status.FINISHED)){
					if(job instanceof COMPSsJobInstance){
						StringWriter writer = new StringWriter();
						try {
							jobExecState = job.getMonitor();
							
							if(jobExecState!=null){
								JAXBContext jbc = JAXBContext.newInstance(COMPSsStateType.class);
			 		            Marshaller m = jbc.createMarshaller();
			 		            
			 		            m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			 		            
			 		            ObjectFactory objFact = new ObjectFactory();
			 		            m.marshal(objFact.createCOMPSsState(jobExecState), writer);
							}
			 		    } catch (Exception e) {
			 		        	logger.info(e);
			 		    }
						act_response.getOtherAttributes().put(new QName("jobExecState"), writer.toString());
					}
					// Getting times
					Long time = (job.getFinishTime()-job.getStartTime());
					// Total run time from finish minus start; for example 90000 ms gives "1
					// Minutes, 30 Seconds".
					String formatedTime = 	String.format("%d Minutes, %d Seconds", 
							  TimeUnit.MILLISECONDS.toMinutes(time),
							  TimeUnit.MILLISECONDS.toSeconds(time) - 
							  TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(time)));
					
					String totalTime =" * Job Time:\n";	
					totalTime+="   - Total Time: "+formatedTime+"\n";
					act_response.getOtherAttributes().put(new QName("elapsedTime"), totalTime);
				}
				
				if(jobStatus.equals(JobInstance.Status.FAILED)){
					String jobErrorMsg = job.getJobErrorMsg();
					act_response.getOtherAttributes().put(new QName("jobErrorMsg"), jobErrorMsg);					
				}
				if(jobStatus.equals(JobInstance.Status.CANCELLED)){
					// As in the status reply, this check expects a non-null message for cancelled
					// jobs.
					if(!job.getJobErrorMsg().equals("")){
						act_response.getOtherAttributes().put(new QName("jobErrorMsg"), job.getJobErrorMsg());
					}
				}
				
				responses.getResponse().add(act_response);
			}
		}
		return responses;
	}

	/**
	 * Reports the manager's accepting flag and the store size as the total number of activities,
	 * which counts every stored job whatever its owner or state. No caller check is made.
	 */
	@Override
	public GetFactoryAttributesDocumentResponseType getFactoryAttributesDocument(
			GetFactoryAttributesDocumentType getFactoryAttributesDocumentRequest) {
		FactoryResourceAttributesDocumentType attributes = new FactoryResourceAttributesDocumentType();
		attributes.setIsAcceptingNewActivities(JobManager.getJobManager().isAcceptingNewActivities());
		attributes.setTotalNumberOfActivities(JobManager.getJobManager().getJobStore().size());
		GetFactoryAttributesDocumentResponseType response = new GetFactoryAttributesDocumentResponseType();
		response.setFactoryResourceAttributesDocument(attributes);
		return response;
	}
	
	/**
	 * Builds a job listing for the caller: "all" lists every job they may see, "running" lists
	 * those in any of the three running phases, and "pending", "cancelled", "finished" or "failed"
	 * list jobs in that single status. Any other word leaves listStatus null, so nothing matches
	 * and the reply is empty. A null command makes command.equals throw, and the exception
	 * propagates to the caller. Each entry carries the job's identifier and string attributes:
	 * status, owner, submit date, optional start and finish dates, and remaining wall-clock time
	 * as H:MM:SS.
	 */
	private GetActivityStatusesResponseType listUserJobStatus(String command) throws Exception{
		
		com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status listStatus = null;
		// Iterates the shared job store directly; each branch below walks this one iterator
		// exactly once.
		Iterator<Map.Entry<String, JobInstance>> it = JobManager.getJobManager().getJobStore().entrySet().iterator();
		GetActivityStatusesResponseType responses = new GetActivityStatusesResponseType();
		
		if(command.equals("all")){
			while (it.hasNext()) {
	            Map.Entry<String, JobInstance> job = it.next();
	            // Owner-or-admin filter, so the admin user's listing includes every user's jobs.
	            if(job.getValue().getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER)){
	            	GetActivityStatusResponseType act_response = new GetActivityStatusResponseType();
	            	W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();
	            	try {
	    				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    				DocumentBuilder docLoader = factory.newDocumentBuilder();
	    				Document doc = docLoader.newDocument();
	    				Element id = doc.createElement("Id");
	    				// The store key is the job id, so this identifier matches the one
	    				// createActivity returned for the job.
	    				id.setTextContent(job.getKey().toString());
	    				eprbuild.referenceParameter(id);
	    			} catch (ParserConfigurationException ex) {
	    				logger.error("Error generting EPR: "+ex);
	    			} catch (FactoryConfigurationError ex) {
	    				logger.error("Error generting EPR: "+ex);
	    			}
	    			eprbuild.address(configManager.SERVICE_ADDRESS);
	    			act_response.setActivityIdentifier(eprbuild.build());
	    			
	    			ActivityStatusType act_status = new ActivityStatusType();
	    			
	    			act_status.getOtherAttributes().put(new QName("jobStatus"), job.getValue().getJobStatus().toString());
	    			act_status.getOtherAttributes().put(new QName("jobOwner"), job.getValue().getUserName().toString());
	    			act_status.getOtherAttributes().put(new QName("jobSubmitDate"), job.getValue().getSubmitDate().toString());
	    			if(job.getValue().getStartingDate() != null){
	    				act_status.getOtherAttributes().put(new QName("jobStartDate"), job.getValue().getStartingDate().toString());
	    			}
	    			if(job.getValue().getFinishDate() != null){
	    				act_status.getOtherAttributes().put(new QName("jobFinishDate"), job.getValue().getFinishDate().toString());
	    			}
	    			// A start time of 0 is treated as not started, and the whole limit is reported
	    			// as remaining.
	    			if(job.getValue().getStartTime()!=0){
	    				if(job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_EXECUTING) ||
	    					job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_IN) || 
	    					job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_OUT)){
	    					
	    					// getting the times
		    				Long currentTime = System.currentTimeMillis()-job.getValue().getStartTime();
		    				// Seconds left while running: with a 90-minute limit and 600000 ms
		    				// elapsed, (5400000 - 600000) / 1000 = 4800, formatted as 4800/3600 =
		    				// 1, (4800 % 3600)/60 = 20, 4800 % 60 = 0, so "1:20:00".
		    				Long remaining = (job.getValue().getWallClockLimit()*60000-currentTime)/1000;
		    				
		    				// formating date
		    				act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
		    						remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));				
	    				
	    				}else{
	    				
	    					// Started but no longer running: remaining begins at the full limit
	    					// and stays there if the job is pending or ran at least as long as the
	    					// limit.
	    					Long remaining = (job.getValue().getWallClockLimit()*60000L)/1000;
	    					Long currentTime = job.getValue().getFinishTime()-job.getValue().getStartTime();

	    					// calculating remaining time
	    					if(job.getValue().getJobStatus().equals(JobInstance.Status.PENDING) ||
	        	    					(job.getValue().getWallClockLimit()*60000)<=currentTime){
	    						
	    					}else{
	    						// Otherwise it is the limit minus the actual run time: a 30-minute
	    						// limit and 1200000 ms of run time give (1800000 - 1200000) / 1000
	    						// = 600 seconds, so "0:10:00".
	    						remaining = (job.getValue().getWallClockLimit()*60000-currentTime)/1000;
	    					}
	    					// formating date
	    					act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
			    					remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));	
	    				}
	    			}else{
	    				// Not started: a 45-minute limit gives 2700 seconds, so "0:45:00".
	    				Long remaining = (job.getValue().getWallClockLimit()*60000L)/1000;
	    				act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
		    					remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));	
	    			}
					
					act_response.setActivityStatus(act_status);
					responses.getResponse().add(act_response);
				}
	        }
		}else if(command.equals("running")){
			
			
			while (it.hasNext()) {
	            Map.Entry<String, JobInstance> job = it.next();
	            // Same access rule, also restricted to the three running phases, so the remaining
	            // time below always follows the elapsed-time path.
	            if((job.getValue().getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER)) 
						&&(job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_EXECUTING) ||
        				job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_IN) || 
        				job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_OUT))){
	            	
	            	GetActivityStatusResponseType act_response = new GetActivityStatusResponseType();
	            	W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();
	            	try {
	    				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    				DocumentBuilder docLoader = factory.newDocumentBuilder();
	    				Document doc = docLoader.newDocument();
	    				Element id = doc.createElement("Id");
	    				id.setTextContent(job.getKey().toString());
	    				eprbuild.referenceParameter(id);
	    			} catch (ParserConfigurationException ex) {
	    				logger.error("Error generting EPR: "+ex);
	    			} catch (FactoryConfigurationError ex) {
	    				logger.error("Error generting EPR: "+ex);
	    			}
	    			eprbuild.address(configManager.SERVICE_ADDRESS);
	    			act_response.setActivityIdentifier(eprbuild.build());
	    			
	    			ActivityStatusType act_status = new ActivityStatusType();
	    			
	    			act_status.getOtherAttributes().put(new QName("jobStatus"), job.getValue().getJobStatus().toString());
	    			act_status.getOtherAttributes().put(new QName("jobOwner"), job.getValue().getUserName().toString());
	    			act_status.getOtherAttributes().put(new QName("jobSubmitDate"), job.getValue().getSubmitDate().toString());
	    			if(job.getValue().getStartingDate() != null){
	    				act_status.getOtherAttributes().put(new QName("jobStartDate"), job.getValue().getStartingDate().toString());
	    			}
	    			if(job.getValue().getFinishDate() != null){
	    				act_status.getOtherAttributes().put(new QName("jobFinishDate"), job.getValue().getFinishDate().toString());
	    			}
	    			if(job.getValue().getStartTime()!=0){
	    				if(job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_EXECUTING) ||
	    					job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_IN) || 
	    					job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_OUT)){
	    					
	    					// getting the times
		    				Long currentTime = System.currentTimeMillis()-job.getValue().getStartTime();
		    				Long remaining = (job.getValue().getWallClockLimit()*60000-currentTime)/1000;
		    				
		    				// formating date
		    				act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
		    						remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));				
	    				
	    				}else{
	    				
	    					Long remaining = (job.getValue().getWallClockLimit()*60000L)/1000;
	    					Long currentTime = job.getValue().getFinishTime()-job.getValue().getStartTime();

	    					// calculating remaining time
	    					if(job.getValue().getJobStatus().equals(JobInstance.Status.PENDING) ||
	        	    					(job.getValue().getWallClockLimit()*60000)<=currentTime){
	    						
	    					}else{
	    						remaining = (job.getValue().getWallClockLimit()*60000-currentTime)/1000;
	    					}
	    					// formating date
	    					act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
			    					remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));	
	    				}
	    			}else{
	    				Long remaining = (job.getValue().getWallClockLimit()*60000L)/1000;
	    				act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
		    					remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));	
	    			}
					
					
					act_response.setActivityStatus(act_status);
					responses.getResponse().add(act_response);
					
				}
	        }
		}else{
		
			// Turns the command word into a single status to match; these checks are independent,
			// and an unmatched word leaves listStatus null.
			if(command.equals("pending")){
				listStatus=com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status.PENDING;
			}
			if(command.equals("cancelled")){
				listStatus=com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status.CANCELLED;
			}
			if(command.equals("finished")){
				listStatus=com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status.FINISHED;
			}
			if(command.equals("failed")){
				listStatus=com.zalderen.pmes.jobmanager.jobinstance.JobInstance.Status.FAILED;
			}
			
			while (it.hasNext()) {
	            Map.Entry<String, JobInstance> job = it.next();
	            // The equality test with the chosen status filters the jobs; with listStatus null
	            // it is never true.
	            if((job.getValue().getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER)) && job.getValue().getJobStatus().equals(listStatus)){
	            	GetActivityStatusResponseType act_response = new GetActivityStatusResponseType();
	            	W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();
	            	try {
	    				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	    				DocumentBuilder docLoader = factory.newDocumentBuilder();
	    				Document doc = docLoader.newDocument();
	    				Element id = doc.createElement("Id");
	    				id.setTextContent(job.getKey().toString());
	    				eprbuild.referenceParameter(id);
	    			} catch (ParserConfigurationException ex) {
	    				logger.error("Error generting EPR: "+ex);
	    			} catch (FactoryConfigurationError ex) {
	    				logger.error("Error generting EPR: "+ex);
	    			}
	    			eprbuild.address(configManager.SERVICE_ADDRESS);
	    			act_response.setActivityIdentifier(eprbuild.build());
	    			
	    			ActivityStatusType act_status = new ActivityStatusType();
	    			
	    			act_status.getOtherAttributes().put(new QName("jobStatus"), job.getValue().getJobStatus().toString());
	    			act_status.getOtherAttributes().put(new QName("jobOwner"), job.getValue().getUserName().toString());
	    			act_status.getOtherAttributes().put(new QName("jobSubmitDate"), job.getValue().getSubmitDate().toString());
	    			if(job.getValue().getStartingDate() != null){
	    				act_status.getOtherAttributes().put(new QName("jobStartDate"), job.getValue().getStartingDate().toString());
	    			}
	    			if(job.getValue().getStartTime()!=0){
	    				if(job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_EXECUTING) ||
	    					job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_IN) || 
	    					job.getValue().getJobStatus().equals(JobInstance.Status.RUNNING_STAGE_OUT)){
	    					
	    					// getting the times
		    				Long currentTime = System.currentTimeMillis()-job.getValue().getStartTime();
		    				// Same formula as the "all" branch: the limit in milliseconds minus
		    				// elapsed time, divided down to whole seconds.
		    				Long remaining = (job.getValue().getWallClockLimit()*60000-currentTime)/1000;
		    				
		    				// formating date
		    				act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
		    						remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));				
	    				
	    				}else{
	    				
	    					Long remaining = (job.getValue().getWallClockLimit()*60000L)/1000;
	    					Long currentTime = job.getValue().getFinishTime()-job.getValue().getStartTime();

	    					// calculating remaining time
	    					if(job.getValue().getJobStatus().equals(JobInstance.Status.PENDING) ||
	        	    					(job.getValue().getWallClockLimit()*60000)<=currentTime){
	    						
	    					}else{
	    						remaining = (job.getValue().getWallClockLimit()*60000-currentTime)/1000;
	    					}
	    					// formating date
	    					act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
			    					remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));	
	    				}
	    			}else{
	    				// Not-started jobs again report their full limit as remaining.
	    				Long remaining = (job.getValue().getWallClockLimit()*60000L)/1000;
	    				act_status.getOtherAttributes().put(new QName("jobRemaining"), String.format("%d:%02d:%02d", 
		    					remaining / 3600, (remaining % 3600) / 60, (remaining % 60)));	
	    			}
					act_response.setActivityStatus(act_status);
					responses.getResponse().add(act_response);
	    
	            
	            }
			}
			
		}
		
		return responses;
	}

	/**
	 * Applies the request's single minVMs and maxVMs pair to every listed job. Every identifier
	 * must name a COMPSs job; the first one that does not throws UnsupportedFeatureFault, which
	 * aborts the whole request and discards entries already built. Each reachable COMPSs job gets
	 * an entry whose updated flag reports its own outcome.
	 */
	@Override
	public UpdateInstancesResponseType updateInstances(
			UpdateInstancesType updateInstancesRequest)
			throws NotAuthorizedFault, UnknownActivityIdentifierFault,
			UnsupportedFeatureFault {
		
		UpdateInstancesResponseType responses = new UpdateInstancesResponseType();
		JobManager jobManager = JobManager.getJobManager();
		
		for(int i=0; i < updateInstancesRequest.getActivityIdentifier().size();i++){
			
			// Each entry reports whether its own update succeeded.
			boolean updated = true;
			W3CEndpointReference epr = updateInstancesRequest.getActivityIdentifier().get(i);
			UpdateInstanceResponseType updateInst_resp = new UpdateInstanceResponseType();
			EPRParser epr_parser = new EPRParser();

			try {
				// A parse failure here is logged rather than printed, and the lookup still runs.
				epr_parser.ParseFromString(epr.toString());
			} catch (Exception e) {
				logger.error("Error updating instances : " + e);
			}

			String jobId = epr_parser.getEPRJobId();
			JobInstance job = jobManager.getJobStore().get(jobId);
			
			// Update Instances only works for COMPSsJobs
			if (!(job instanceof COMPSsJobInstance)) {
				// A missing job also fails the instanceof test, so an unknown id raises this fault
				// rather than being skipped.
				UnsupportedFeatureFaultType faultInfo = new UnsupportedFeatureFaultType();
				faultInfo.getFeature().add("Update Instances on this kind of job.");
				throw new UnsupportedFeatureFault("Unsupported operation for this kind of job.", faultInfo);
			}

			// Owner-or-admin rule: a COMPSs job of another user adds no entry to the reply.
			if (job != null && (job.getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER))) {
				logger.info("User " + getSystemUser()+ " is updating job " + job.getJobName()+ " resources.");
				logger.info(" ");

				try{
					// Both bounds arrive as strings. A non-numeric value throws
					// NumberFormatException, which is caught below and marks this entry as not
					// updated.
					jobManager.updateInstances(jobId, Integer.parseInt(updateInstancesRequest.getMinVMs()), Integer.parseInt(updateInstancesRequest.getMaxVMs()));
				}catch (Exception e){
					updated = false;
					logger.error("Error updating job " + job.getJobName() + ": " + e);
				}

				W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory. newInstance();
					DocumentBuilder docLoader = factory.newDocumentBuilder();
					Document doc = docLoader.newDocument();
					Element id = doc.createElement("Id");
					id.setTextContent(jobId.toString());
					eprbuild.referenceParameter(id);
				} catch (ParserConfigurationException ex) {
					logger.error("Error generating EPR: " + ex);
				} catch (FactoryConfigurationError ex) {
					logger.error("Error generating EPR: " + ex);
				}

				eprbuild.address(configManager.SERVICE_ADDRESS);
				updateInst_resp.setActivityIdentifier(eprbuild.build());
				updateInst_resp.setUpdated(updated);		
				responses.getResponse().add(updateInst_resp);				
			}
		}
		
		return responses;
	}

	/**
	 * Reports task counts for each reachable COMPSs job. As in updateInstances, any identifier
	 * that does not name a COMPSs job, including an unknown one, faults the whole request.
	 */
	@Override
	public GetJobsProgressResponseType getJobsProgress(
			GetJobsProgressType getJobsProgressRequest)
			throws NotAuthorizedFault, UnknownActivityIdentifierFault,
			UnsupportedFeatureFault {
	
		GetJobsProgressResponseType responses = new GetJobsProgressResponseType();
		
		for(int i=0; i < getJobsProgressRequest.getActivityIdentifier().size();i++){
			W3CEndpointReference epr =  getJobsProgressRequest.getActivityIdentifier().get(i);
			GetJobProgressResponseType jobProgress_resp = new GetJobProgressResponseType();
			JobManager jobManager = JobManager.getJobManager();
			
			EPRParser epr_parser = new EPRParser();
			try {
				epr_parser.ParseFromString(epr.toString());
			} catch (Exception e) {
				logger.error("Error updating instances : " + e);
			}
			
			// Get One Job
			String jobId = epr_parser.getEPRJobId();
			// The job manager is fetched once per identifier, but it is the same singleton each
			// time.
			JobInstance job = jobManager.getJobStore().get(jobId);
			
			
			// The fault text mentions single jobs, but the test is only whether the stored job is
			// a COMPSs job.
			if (!(job instanceof COMPSsJobInstance)) {
				UnsupportedFeatureFaultType faultInfo = new UnsupportedFeatureFaultType();
				faultInfo.getFeature().add("Get Job Progress of a Single Job.");
				throw new UnsupportedFeatureFault("Unsupported operation for Single Job.", faultInfo);
			}
			
			if (job != null && (job.getUserName().equals(getSystemUser()) || getSystemUser().equals(configManager.BES_ADMINUSER))) {
				logger.debug("User " + getSystemUser()+ " is getting job " + job.getJobName()+ " progress.");
				logger.debug(" ");
				
				// getMonitor is called twice, once for the null test and once to read. When it
				// returns null the counts stay unset but the entry is still added.
				if(job.getMonitor()!=null){
					COMPSsStateType monitor = job.getMonitor();
					// Counts come from the first application in the task info only, so this
					// expects that list to have at least one element.
					jobProgress_resp.setTotal(monitor.getTasksInfo().getApplication().get(0).getTotalCount());
					jobProgress_resp.setInprogress(monitor.getTasksInfo().getApplication().get(0).getInProgress());
					jobProgress_resp.setCompleted(monitor.getTasksInfo().getApplication().get(0).getCompleted());
				}
				
				W3CEndpointReferenceBuilder eprbuild = new W3CEndpointReferenceBuilder();
				try {
					DocumentBuilderFactory factory = DocumentBuilderFactory. newInstance();
					DocumentBuilder docLoader = factory.newDocumentBuilder();
					Document doc = docLoader.newDocument();
					Element id = doc.createElement("Id");
					id.setTextContent(jobId.toString());
					eprbuild.referenceParameter(id);
				} catch (ParserConfigurationException ex) {
					logger.error("Error generating EPR: " + ex);
				} catch (FactoryConfigurationError ex) {
					logger.error("Error generating EPR: " + ex);
				}
				
				eprbuild.address(configManager.SERVICE_ADDRESS);
				jobProgress_resp.setActivityIdentifier(eprbuild.build());
				responses.getResponse().add(jobProgress_resp);
			}
		}
		
			
		
		return responses;
	}

	/**
	 * Summarises cluster use from the resource manager; the caller's identity appears only in the
	 * debug log, and no access check is made.
	 */
	@Override
	public GetSystemStatusResponseType getSystemStatus()
			throws NotAuthorizedFault, UnknownActivityIdentifierFault {
		
		GetSystemStatusResponseType systemStatus_resp = new GetSystemStatusResponseType();
		
		Integer availCores = JobManager.getJobManager().getResourceManager().getAvailCores();
		Integer totalCores = JobManager.getJobManager().getResourceManager().getTotalCores();
		Float availMemory = JobManager.getJobManager().getResourceManager().getAvailMemory();
		Float totalMemory = JobManager.getJobManager().getResourceManager().getTotalMemory();
		
		systemStatus_resp.setTotalcores(totalCores);
		systemStatus_resp.setUsedcores(totalCores - availCores);
		// Percentage of cores in use, computed in float: 16 total and 4 available give 100 * (12 /
		// 16) = 75.0.
		systemStatus_resp.setPercentagecoresinuse(100*((new Float(totalCores)-new Float(availCores))/(totalCores)));
		
		systemStatus_resp.setTotalmemory(totalMemory);
		systemStatus_resp.setUsedmemory(totalMemory-availMemory);
		// Memory uses the same formula: 32.0 total and 8.0 available give 24.0 used and 75.0
		// percent.
		systemStatus_resp.setPercentagememoryinuse(100*((totalMemory-availMemory)/(totalMemory)));
		logger.debug("User " + getSystemUser() + " is getting system information.");
		logger.debug(" ");
		return systemStatus_resp;
	}
	
	/**
	 * Returns the name of the first principal in the requester's security subject with its first
	 * three characters dropped, or null when anything fails. A null subject, no principals, or a
	 * name shorter than three characters all end in the catch block. With several principals, set
	 * iteration order decides which one is used.
	 */
	private String getSystemUser() {
		Subject s;
		String user = null;
		try {
			s = SubjectAccessor.getRequesterSubject(context);
			Iterator<Principal> it = s.getPrincipals().iterator();
			// Callers compare this result with stored owner names and with BES_ADMINUSER, so owner
			// names must be stored in the same trimmed form.
			user = it.next().toString().substring(3);
		} catch (Exception e) {
			logger.error("Error getting system user.");
		}

		return user;
	}
	
}
