package com.zalderen.pmes.util;

import com.zalderen.pmes.util.config.AdaptorType;
import com.zalderen.pmes.util.config.PropertyType;
import com.zalderen.pmes.util.config.ProviderType;
import com.zalderen.pmes.util.config.ResourceType;
import com.zalderen.pmes.util.config.ServicesType;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The service settings, read once with JAXB from one XML file: the file named by the system
 * property "pmes.config", else the class path resource "/pmes-config.xml". Each field is one
 * element of the root "pmes-config" with the field's name; lists wrap one child element per entry.
 * Times are in the unit the reading code states.
 */
@XmlRootElement(name = "pmes-config")
@XmlAccessorType(XmlAccessType.FIELD)
public class ConfigManager {

	private static ConfigManager configManager = null;

	// Service host (BES) and service
	public String BES_HOST;
	public String BES_USER;
	public String BES_HOST_PUBLICKEY;
	public String BES_ADMINUSER;
	public String SERVICE_ADDRESS;
	public String PMES_VERSION;
	public String PMES_BUILDNUMBER;

	// Folders and files on the service host
	public String TEMP_DIR;
	public String DATABASE_FILE;
	public String ADAPTORS_CLIENTS_INSTPATH;

	// Folders on the VMs, and the tokens that stand for them in job paths
	public String WORKINGDIR_PATH;
	public boolean WORKINGDIR_ISSHARED;
	public String WORKINGDIR_TMPDIR_PERMS;
	public String APP_DEPLOY_PATH;
	public String SHAREDDISK_PATH;
	public String UPLOAD_FILES_PATH;
	public String CWD_NAME;
	public String SHARED_DISK_NAME;

	// Cloud
	public String CLOUD_CONNECTOR;
	@XmlElementWrapper(name = "CLOUD_CONNECTOR_PROPS")
	@XmlElement(name = "property")
	public List<PropertyType> CLOUD_CONNECTOR_PROPS;
	public String CLOUD_PROVIDER_NAME;
	public String CLOUD_SERVER;
	public String CLOUD_VM_USER;
	public String CLOUD_RESOURCES_CORES;
	public String CLOUD_RESOURCES_MEMORY;
	public Integer CLOUD_LIMIT_VMS;
	public int CLOUD_MAX_ALLOWED_FAILURES;
	public String CLOUD_MAX_VM_CREATION_TIME;
	@XmlElementWrapper(name = "CLOUD_EXTRA_PROVIDERS")
	@XmlElement(name = "provider")
	public List<ProviderType> CLOUD_EXTRA_PROVIDERS;
	@XmlElementWrapper(name = "CLOUD_STATIC_POOL")
	@XmlElement(name = "resource")
	public List<ResourceType> CLOUD_STATIC_POOL;
	public String CLOUD_STATIC_POOL_OWNER;
	public String CLOUD_STATIC_POOL_VMS_NAME;
	public int CLOUD_STATIC_POOL_THREADS;
	public int CLOUD_STATIC_POOL_CHECKRATE;
	public int CLOUD_STATIC_POOL_CHECKALIVERATE;
	public ServicesType SERVICES;

	// Jobs
	public String SCHEDULER;
	public String SAGA_ADAPTOR;
	@XmlElementWrapper(name = "ADAPTORS_LIST")
	@XmlElement(name = "adaptor")
	public List<AdaptorType> ADAPTORS_LIST;
	public String COMPSs_JOB_TAG;
	public String SINGLE_JOB_TAG;
	public boolean ACCOUNTING;
	public String JOB_MAXWALLCLOCKLIMIT;
	public int JOB_RUNNING_CHECK_PERIOD;
	public String WALLCLOCKTHREAD_POLLTIME;
	public String REFRESHLOGS_TIME;
	public String REFRESH_UI_TIME;
	public String EXPIRATION_CHECK_TIME;
	public String CANCELLED_EXPIRATION_TIME;
	public String FINISHED_EXPIRATION_TIME;
	public String FAILED_EXPIRATION_TIME;

	// COMPSs
	public String COMPSs_LOCATION;
	public String COMPSs_IDIR;
	public String COMPSs_WDIR;
	public String COMPSs_CONNECTOR;
	public boolean COMPSs_GENGRAPH;
	public String COMPSs_GRAPHTOPDFCMD;
	public int COMPSs_MONITORFREQ;
	public String COMPSs_MONITORLOG;
	public String COMPSs_LOG;
	public String COMPSs_JOBSLOG;
	public String COMPSs_EXEC_EXCEPTION_TAG;
	public boolean COMPSs_MASTER_DEFINED;
	public String MASTER_CPU_COUNT;
	public String MASTER_MEMORY_SIZE;

	// User triggers: a script path, or empty for none
	public String TRIGGER_USER_ADD;
	public String TRIGGER_USER_MOD;
	public String TRIGGER_USER_DEL;
	public String TRIGGER_TIMEOUT;

	private ConfigManager() {
	}

	/**
	 * Returns the settings, reading the file on the first call. A file that cannot be read throws
	 * IllegalStateException, and the next call tries again.
	 */
	public static synchronized ConfigManager getConfigManager() {
		if (configManager == null) {
			String file = System.getProperty("pmes.config");
			URL url = (file != null) ? null : ConfigManager.class.getResource("/pmes-config.xml");
			if (file == null && url == null) {
				throw new IllegalStateException("No settings: set -Dpmes.config or put pmes-config.xml on the class path");
			}
			try {
				Unmarshaller u = JAXBContext.newInstance(ConfigManager.class).createUnmarshaller();
				configManager = (ConfigManager) ((file != null) ? u.unmarshal(new File(file)) : u.unmarshal(url));
			} catch (JAXBException e) {
				throw new IllegalStateException("Cannot read the settings " + ((file != null) ? file : url), e);
			}
		}
		return configManager;
	}

	/**
	 * Drops the settings read, so that the next getConfigManager() reads the file again.
	 */
	public void cleanup() {
		synchronized (ConfigManager.class) {
			configManager = null;
		}
	}

	/**
	 * The path with the CWD_NAME token replaced by the job's folder tmpDir under WORKINGDIR_PATH,
	 * and the SHARED_DISK_NAME token by SHAREDDISK_PATH.
	 */
	public String diskPath(String path, String tmpDir) {
		if (path.contains(CWD_NAME))
			path = path.replace(CWD_NAME, WORKINGDIR_PATH + File.separator + tmpDir);
		if (path.contains(SHARED_DISK_NAME))
			path = path.replace(SHARED_DISK_NAME, SHAREDDISK_PATH);
		return path;
	}
}
