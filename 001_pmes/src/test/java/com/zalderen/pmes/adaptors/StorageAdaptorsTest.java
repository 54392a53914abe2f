package com.zalderen.pmes.adaptors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cdmistub.CDMIServer;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.jobmanager.datastager.JobDataStager;
import com.zalderen.pmes.jobmanager.jobinstance.JobInstance;
import com.zalderen.pmes.jobmanager.jobinstance.SingleJobInstance;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.db.StorageElement;

import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stages files between the CDMI and gCube store stand-ins and a VM (127.0.0.2, user pmes, files
 * relative to its home) through the adaptors that the settings name for "http" and "gcubestorage".
 */
public class StorageAdaptorsTest {

	private static final Path VM_HOME = Paths.get("/home/pmes");
	private static final Path GCUBE_STORE = Paths.get("/tmp/pmes/gcube");
	private static Path cdmiRoot;
	private static CDMIServer cdmi;

	@BeforeClass
	public static void startCDMI() throws Exception {
		TestEnv.prepare();
		cdmiRoot = Files.createTempDirectory("cdmi");
		Files.createDirectories(cdmiRoot.resolve("box"));
		Files.writeString(cdmiRoot.resolve("box/in.txt"), "cdmi data");
		cdmi = new CDMIServer(0, cdmiRoot.toString(), "cdmi", "secret");
		cdmi.start();
	}

	@AfterClass
	public static void stopCDMI() {
		cdmi.stop();
	}

	@Test
	public void stagesFilesInToVMAndBackOut() throws Exception {
		String id = UUID.randomUUID().toString().substring(0, 8);
		String cdmiFile = "cdmi_" + id + ".txt", gcubeFile = "gcube_" + id + ".txt";
		String box = "http://cdmi:secret@127.0.0.1:" + cdmi.getPort() + "/box/";
		Files.writeString(GCUBE_STORE.resolve(id + "_in.txt"), "gcube data");
		JobInstance job = job(id, stage("http", "in", cdmiFile, box + "in.txt") + stage("http", "out", cdmiFile, box + id + ".txt")
				+ stage("gcubestorage", "in", gcubeFile, "gcubestorage://pmes/" + id + "_in.txt")
				+ stage("gcubestorage", "out", gcubeFile, "gcubestorage://pmes/" + id + "_out.txt"));
		job.setHostName("127.0.0.2");
		JobDataStager stager = new JobDataStager(null, job.getLogger());
		try {
			stager.dataStage(null, job, "in", false);
			assertEquals("cdmi data", Files.readString(VM_HOME.resolve(cdmiFile)));
			assertEquals("gcube data", Files.readString(VM_HOME.resolve(gcubeFile)));
			stager.dataStage(null, job, "out", false);
			assertEquals("cdmi data", Files.readString(cdmiRoot.resolve("box/" + id + ".txt")));
			assertEquals("gcube data", Files.readString(GCUBE_STORE.resolve(id + "_out.txt")));
		} finally {
			for (Path p : new Path[] {VM_HOME.resolve(cdmiFile), VM_HOME.resolve(gcubeFile), GCUBE_STORE.resolve(id + "_in.txt"),
					GCUBE_STORE.resolve(id + "_out.txt")}) {
				Files.deleteIfExists(p);
			}
		}
	}

	@Test
	public void wrongCDMIPasswordFailsCredentialsCheck() {
		String endpoint = "http://127.0.0.1:" + cdmi.getPort() + "/box";
		StorageChecker checker = new StorageChecker();
		assertTrue(checker.checkCredentials(new StorageElement(endpoint, "cdmi", "secret", true, "test")));
		assertFalse(checker.checkCredentials(new StorageElement(endpoint, "cdmi", "wrong", true, "test")));
	}

	/** A single job read from its JSDL the way DBController reads a stored one. */
	private static JobInstance job(String id, String dataStaging) throws Exception {
		String jsdl = """
				<JobDefinition xmlns="http://schemas.ggf.org/jsdl/2005/11/jsdl"><JobDescription>
				<JobIdentification><JobName>stage</JobName><JobProject>SINGLE</JobProject></JobIdentification>
				<Application><ApplicationName>stage</ApplicationName><HPCProfileApplication
				xmlns="http://schemas.ggf.org/jsdl/2006/07/jsdl-hpcpa"><Executable>/bin/true</Executable></HPCProfileApplication></Application>
				<Resources><OperatingSystem><Description>img</Description></OperatingSystem>
				<CPUArchitecture><CPUArchitectureName>x86_64</CPUArchitectureName></CPUArchitecture>
				<IndividualCPUCount><Exact>1</Exact></IndividualCPUCount><IndividualPhysicalMemory><Exact>1</Exact></IndividualPhysicalMemory>
				<IndividualDiskSpace><Exact>1</Exact></IndividualDiskSpace></Resources>%s</JobDescription></JobDefinition>""".formatted(dataStaging);
		JAXBContext jbc = JAXBContext.newInstance(ObjectFactory.class.getPackage().getName());
		JAXBElement<?> element = (JAXBElement<?>) jbc.createUnmarshaller().unmarshal(new StringReader(jsdl));
		return new SingleJobInstance(id, "test", (JobDefinitionType) element.getValue());
	}

	private static String stage(String protocol, String direction, String fileName, String uri) {
		String end = direction.equals("in") ? "Source" : "Target";
		return "<DataStaging Protocol=\"" + protocol + "\" Direction=\"" + direction + "\"><FileName>" + fileName + "</FileName><" + end
				+ "><URI>" + uri + "</URI></" + end + "></DataStaging>";
	}
}
