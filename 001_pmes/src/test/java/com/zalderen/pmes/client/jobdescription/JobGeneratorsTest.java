package com.zalderen.pmes.client.jobdescription;

import static org.junit.Assert.assertEquals;

import com.zalderen.pmes.TestEnv;
import com.zalderen.pmes.db.DBController;
import com.zalderen.pmes.types.bes.DataStagingType;
import com.zalderen.pmes.types.bes.HPCProfileApplicationType;
import com.zalderen.pmes.types.bes.JobDefinitionType;
import com.zalderen.pmes.types.bes.JobDescriptionType;
import com.zalderen.pmes.types.bes.ObjectFactory;
import com.zalderen.pmes.types.bes.RangeValueType;
import com.zalderen.pmes.types.bes.ResourcesType;
import com.zalderen.pmes.util.ConfigManager;

import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.namespace.QName;

import org.junit.BeforeClass;
import org.junit.Test;

public class JobGeneratorsTest {

	@BeforeClass
	public static void prepare() throws Exception {
		TestEnv.prepare();
	}

	// DBController stores the JSDL with JSDLtoXMLString and reads it back in the private getRSToJob,
	// whose unmarshalling is repeated here. Each result line holds what the job instances read.
	private static List<String> roundTrip(JobGenerator gen) throws Exception {
		gen.generateJobDescription();
		String xml = DBController.JSDLtoXMLString(gen.getJobDefinition());
		JAXBElement<?> element = (JAXBElement<?>) JAXBContext.newInstance(ObjectFactory.class.getPackage().getName())
				.createUnmarshaller().unmarshal(new StringReader(xml));
		JobDescriptionType d = ((JobDefinitionType) element.getValue()).getJobDescription();
		HPCProfileApplicationType app = (HPCProfileApplicationType) ((JAXBElement<?>) d.getApplication().getAny().get(0)).getValue();
		ResourcesType r = d.getResources();
		List<String> lines = new ArrayList<String>(Arrays.asList(
				d.getJobIdentification().getJobProject().get(0) + " " + d.getJobIdentification().getJobName() + " " + d.getJobIdentification().getDescription(),
				d.getApplication().getApplicationName() + " " + sorted(d.getApplication().getOtherAttributes()),
				app.getExecutable() + " " + app.getArgument() + " " + app.getOutput() + " " + app.getError(),
				exact(r.getIndividualCPUCount()) + exact(r.getIndividualPhysicalMemory()) + exact(r.getIndividualDiskSpace())
						+ exact(r.getIndividualCPUTime()) + r.getCPUArchitecture().getCPUArchitectureName().value() + " " + r.getOperatingSystem().getDescription(),
				r.getTotalCPUCount() == null ? "no VM range"
						: r.getTotalCPUCount().getRange().get(0).getLowerBound().getValue() + "-" + r.getTotalCPUCount().getRange().get(0).getUpperBound().getValue()));
		for (DataStagingType ds : d.getDataStaging()) {
			lines.add(ds.getFileName() + " " + (ds.getSource() == null ? null : ds.getSource().getURI()) + " "
					+ (ds.getTarget() == null ? null : ds.getTarget().getURI()) + " " + sorted(ds.getOtherAttributes()));
		}
		return lines;
	}

	private static String exact(RangeValueType value) {
		return value.getExact().get(0).getValue() + " ";
	}

	private static Map<String, String> sorted(Map<QName, String> attributes) {
		Map<String, String> result = new TreeMap<String, String>();
		for (Map.Entry<QName, String> e : attributes.entrySet()) {
			result.put(e.getKey().toString(), e.getValue());
		}
		return result;
	}

	@Test
	public void compssJobDefinitionSurvivesTheDatabaseRoundTrip() throws Exception {
		COMPSsJobGenerator gen = new COMPSsJobGenerator();
		gen.createApplication("ftp://host/apps/wc.tar.gz", "bob", "pw");
		gen.createJobIdentification("wc", "word count");
		gen.setExecutable("/apps/wc.py");
		gen.setVMInfo("image1", 10f);
		gen.setVMCores(2);
		gen.setVMMemory(1.5f);
		gen.setMinVMs(1);
		gen.setMaxVMs(3);
		gen.setWallClockTime(30);
		gen.setTracing();
		gen.setClasspath("/apps/wc");
		gen.setLanguage(COMPSsJobGenerator.Language.PYTHON);
		gen.createStageIn("in.txt", new URL("ftp://host/data/in.txt"), "/work/in.txt", "bob", "pw");
		gen.createZippedStageOut("out/", "/work/out/", new URL("ftp://host/res/out/"), "bob", "pw", true);
		gen.createArgument("-n 3");
		gen.createLogs(new URL("ftp://host/logs/"), "bob", "pw");
		String logs = " ftp://bob:pw@host/logs/ {Direction=out, Protocol=ftp, Syslog=true}";
		String compssLogs = " ftp://bob:pw@host/logs/ {Compsslog=true, Direction=out, Protocol=ftp}";
		String jobsLog = ConfigManager.getConfigManager().COMPSs_JOBSLOG + ".tar.gz";
		assertEquals(Arrays.asList("COMPSs wc word count",
				"wc.tar.gz {Tracing=true, classpath=/apps/wc, lang=python}",
				"/apps/wc.py [-n 3] wc wc",
				"2.0 1.5 10.0 30.0 x86_64 image1",
				"1.0-3.0",
				"wc.tar.gz ftp://bob:pw@host/apps/wc.tar.gz null {Direction=in, Protocol=ftp}",
				"in.txt ftp://bob:pw@host/data/in.txt /work/in.txt {Direction=in, Protocol=ftp}",
				"out/ /work/out/ ftp://bob:pw@host/res/out/ {Direction=out, Protocol=ftp, Update=true, Zipped=true}",
				"wc.log wc.log" + logs, "wc.out wc.out" + logs, "wc.err wc.err" + logs,
				jobsLog + " " + jobsLog + compssLogs,
				"wc.prv wc.prv" + compssLogs, "wc.pcf wc.pcf" + compssLogs, "wc.row wc.row" + compssLogs), roundTrip(gen));
	}

	@Test
	public void singleJobDefinitionSurvivesTheDatabaseRoundTrip() throws Exception {
		SingleJobGenerator gen = new SingleJobGenerator();
		gen.createApplication("sim");
		gen.createJobIdentification("sim", null);
		gen.setExecutable("/opt/sim/run.sh");
		gen.setVMInfo("image2", 5f);
		gen.setVMCores(1);
		gen.setVMMemory(2f);
		gen.setWallClockTime(60);
		gen.createStageOut("res.txt", "/work/res.txt", new URL("http://store/res.txt"), "", "", false);
		assertEquals(Arrays.asList("SINGLE sim null",
				"sim {}",
				"/opt/sim/run.sh [] sim sim",
				"1.0 2.0 5.0 60.0 x86_64 image2",
				"no VM range",
				"res.txt /work/res.txt http://store/res.txt {Direction=out, Protocol=http, Update=false}"), roundTrip(gen));
	}
}
