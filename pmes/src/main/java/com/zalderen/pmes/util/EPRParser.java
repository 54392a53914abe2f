package com.zalderen.pmes.util;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Reads the reference parameters of an activity's endpoint reference. createActivity puts the
 * job id in an "Id" reference parameter; an EPR without it carries instead a "Command"
 * reference parameter naming the jobs to list (all, running, pending, cancelled, finished or
 * failed).
 */
public class EPRParser {

	private String jobId;
	private String command;

	/**
	 * Parses the XML form of an endpoint reference (W3CEndpointReference.toString()).
	 */
	public void ParseFromString(String epr) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new InputSource(new StringReader(epr)));
		jobId = firstText(doc, "Id");
		command = firstText(doc, "Command");
	}

	/**
	 * The job id of the EPR, or null when it has none (or was not parsed).
	 */
	public String getEPRJobId() {
		return jobId;
	}

	/**
	 * The listing command of the EPR, or null when it has none.
	 */
	public String getEPRCommand() {
		return command;
	}

	private static String firstText(Document doc, String localName) {
		NodeList nodes = doc.getElementsByTagNameNS("*", localName);
		if (nodes.getLength() == 0) {
			return null;
		}
		return nodes.item(0).getTextContent().trim();
	}
}
