package com.zalderen.pmes.client;

import com.zalderen.pmes.client.jobdescription.SingleJobGenerator;
import com.zalderen.pmes.types.bes.BESFactoryPortType;
import com.zalderen.pmes.types.bes.BESManagementPortType;
import com.zalderen.pmes.types.bes.CreateActivityType;
import com.zalderen.pmes.types.bes.GetActivityDocumentsType;
import com.zalderen.pmes.types.bes.GetActivityStatusesType;
import com.zalderen.pmes.types.bes.GetFactoryAttributesDocumentType;
import com.zalderen.pmes.types.bes.GetJobsProgressType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.bes.StartAcceptingNewActivitiesType;
import com.zalderen.pmes.types.bes.StopAcceptingNewActivitiesType;
import com.zalderen.pmes.types.bes.TerminateActivitiesType;
import com.zalderen.pmes.types.bes.UpdateInstancesType;

import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.Marshaller;
import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Service;
import javax.xml.ws.wsaddressing.W3CEndpointReference;
import javax.xml.ws.wsaddressing.W3CEndpointReferenceBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import signinstub.SAMLCallbackHandler;

/**
 * Calls the BES factory of the started service (-Dpmes.url, default
 * http://127.0.0.1:8080/pmes/BESFactory) as a user of its database (-Dpmes.user, default test):
 * stops the factory accepting new activities through the BES management endpoint beside it, tries
 * to create a job and starts accepting again; then creates a single job from a JSDL made with
 * SingleJobGenerator, asks for its status, documents and progress, the system status and the
 * factory attributes, updates its instances and terminates it, printing what each call gives back.
 * Each request carries a SAML assertion for the user from the stand-in sign-in service
 * (signinstub.SAMLCallbackHandler, named in META-INF/wsit-client.xml).
 */
public class BESFactoryExample {

	private static final String BES = "http://schemas.ggf.org/bes/2006/08/bes-factory";
	private static final String BES_MANAGEMENT = "http://schemas.ggf.org/bes/2006/08/bes-management";

	private interface Call {
		Object run() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		String url = System.getProperty("pmes.url", "http://127.0.0.1:8080/pmes/BESFactory");
		BESFactoryPortType port = port(url, System.getProperty("pmes.user", "test"));
		BESManagementPortType management = management(url.replace("BESFactory", "BESManagement"));
		SingleJobGenerator gen = new SingleJobGenerator();
		gen.createApplication("sleep");
		gen.createJobIdentification("example", "BES factory example");
		gen.setExecutable("/bin/sleep");
		gen.createArgument("120");
		gen.setVMInfo("image", 1f);
		gen.setVMCores(1);
		gen.setVMMemory(1f);
		gen.setWallClockTime(5);
		CreateActivityType create = createActivity(gen);
		call("StopAcceptingNewActivities", () -> management.stopAcceptingNewActivities(new StopAcceptingNewActivitiesType()));
		call("CreateActivity", () -> port.createActivity(create));
		call("StartAcceptingNewActivities", () -> management.startAcceptingNewActivities(new StartAcceptingNewActivitiesType()));
		String created = call("CreateActivity", () -> port.createActivity(create));
		if (created == null) {
			return;
		}
		W3CEndpointReference epr = activityIdentifier(created);
		GetActivityStatusesType statuses = new GetActivityStatusesType();
		statuses.getActivityIdentifier().add(epr);
		call("GetActivityStatuses", () -> port.getActivityStatuses(statuses));
		GetActivityDocumentsType documents = new GetActivityDocumentsType();
		documents.getActivityIdentifier().add(epr);
		call("GetActivityDocuments", () -> port.getActivityDocuments(documents));
		GetJobsProgressType progress = new GetJobsProgressType();
		progress.getActivityIdentifier().add(epr);
		call("GetJobsProgress", () -> port.getJobsProgress(progress));
		call("GetSystemStatus", () -> port.getSystemStatus());
		call("GetFactoryAttributesDocument", () -> port.getFactoryAttributesDocument(new GetFactoryAttributesDocumentType()));
		UpdateInstancesType update = read(UpdateInstancesType.class,
				"<UpdateInstances xmlns='" + BES + "'><MinVMs>1</MinVMs><MaxVMs>2</MaxVMs></UpdateInstances>");
		update.getActivityIdentifier().add(epr);
		call("UpdateInstances", () -> port.updateInstances(update));
		TerminateActivitiesType terminate = new TerminateActivitiesType();
		terminate.getActivityIdentifier().add(epr);
		call("TerminateActivities", () -> port.terminateActivities(terminate));
	}

	/**
	 * A proxy of the BES factory at url whose requests sign in as user.
	 */
	public static BESFactoryPortType port(String url, String user) throws Exception {
		BESFactoryPortType port = Service.create(new URL(url + "?wsdl"), new QName(BES, "BESFactoryPortTypeImplService"))
				.getPort(BESFactoryPortType.class);
		((BindingProvider) port).getRequestContext().put(SAMLCallbackHandler.USER, user);
		return port;
	}

	/**
	 * A proxy of the BES management endpoint at url.
	 */
	public static BESManagementPortType management(String url) throws Exception {
		return Service.create(new URL(url + "?wsdl"), new QName(BES_MANAGEMENT, "BESManagementPortTypeImplService"))
				.getPort(BESManagementPortType.class);
	}

	/**
	 * The request types have no setters: the request is read from its XML.
	 */
	public static CreateActivityType createActivity(SingleJobGenerator gen) throws Exception {
		gen.generateJobDescription();
		return read(CreateActivityType.class, "<CreateActivity xmlns='" + BES + "'><ActivityDocument>"
				+ xml(new ObjectFactory().createJobDefinition(gen.getJobDefinition())) + "</ActivityDocument></CreateActivity>");
	}

	/**
	 * The response types have no getters either: the EPR is built from the address and the job id
	 * in the response's XML, with a new Id element as the service builds it.
	 */
	public static W3CEndpointReference activityIdentifier(String responseXml) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(responseXml)));
		Element identifier = (Element) doc.getElementsByTagNameNS(BES, "ActivityIdentifier").item(0);
		Element id = doc.createElement("Id");
		id.setTextContent(identifier.getElementsByTagNameNS("*", "Id").item(0).getTextContent());
		return new W3CEndpointReferenceBuilder().referenceParameter(id)
				.address(identifier.getElementsByTagNameNS("*", "Address").item(0).getTextContent()).build();
	}

	private static String xml(JAXBElement<?> element) throws Exception {
		Marshaller m = JAXBContext.newInstance(element.getDeclaredType(), ObjectFactory.class).createMarshaller();
		m.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
		m.setProperty(Marshaller.JAXB_FRAGMENT, Boolean.TRUE);
		StringWriter writer = new StringWriter();
		m.marshal(element, writer);
		return writer.toString();
	}

	/**
	 * A response as XML, in an element named after the operation.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public static String xml(String operation, Object response) throws Exception {
		return xml(new JAXBElement(new QName(BES, operation + "Response"), response.getClass(), response));
	}

	private static <T> T read(Class<T> type, String xml) throws Exception {
		return JAXBContext.newInstance(type, ObjectFactory.class).createUnmarshaller()
				.unmarshal(new StreamSource(new StringReader(xml)), type).getValue();
	}

	/**
	 * Prints the response of the operation as XML (and returns that), or the fault it gave.
	 */
	private static String call(String operation, Call call) {
		try {
			Object response = call.run();
			String text = response == null ? "(empty)" : xml(operation, response);
			System.out.println(operation + ": " + text);
			return text;
		} catch (Exception e) {
			System.out.println(operation + ": fault " + e);
			return null;
		}
	}
}
