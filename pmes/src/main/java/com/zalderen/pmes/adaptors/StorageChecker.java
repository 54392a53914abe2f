package com.zalderen.pmes.adaptors;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.types.db.StorageElement;
import com.zalderen.pmes.util.ConfigManager;
import com.zalderen.pmes.util.config.AdaptorType;

import java.lang.reflect.Constructor;

import org.apache.log4j.Logger;
import org.ogf.saga.context.Context;
import org.ogf.saga.context.ContextFactory;
import org.ogf.saga.session.Session;
import org.ogf.saga.session.SessionFactory;

public class StorageChecker {
	
    private static final Logger logger = Logger.getLogger("pmes.Adaptors");

    private enum Protocol { ftp, http, gcubestorage };
    
	/**
	 * Checks if the file can be created into specified storage system. 
	 */
    public boolean checkCredentials(StorageElement se) {
    	
		// Get protocol
		String usedProtocol = se.getEndpoint().substring(0, se.getEndpoint().indexOf(":"));
		
		// Get the data stager for the protocol
		Adaptor ds = null;
		for (Protocol p : Protocol.values()) {
			if (p.toString().equals(usedProtocol)) {
				ds = getDataStager(p.toString());
			}
		}  	
		
		// Check if the storage credentials are OK
		if (ds != null) {
			try {
				return ds.checkStorageCredentials(se, logger);
			} catch (Exception e) {
				logger.warn("Error checking credentials", e);
				return false;
			}
		}
		return false;
    }
    
	/**
	 * Method to return the data stage instance for the given protocol
	 * @param protocol protocol name of the configured adaptor
	 * @return the adaptor instance, or null if none could be loaded
	 */
    private Adaptor getDataStager(String protocol) {
		
        Adaptor dataStager = null;
		for (AdaptorType adaptor: ConfigManager.getConfigManager().ADAPTORS_LIST) {
			if (adaptor.getProtocol().equals(protocol)) {
				try {
					Class<?> conClass = Class.forName(adaptor.getImplementation());
					Constructor<?> ctor = conClass.getDeclaredConstructors()[0]; 
					
					if (protocol.equals("ftp")) {
						Session session = null;
						try {
							session = SessionFactory.createSession(false);
							Context sshContext = ContextFactory.createContext("ssh");
							session.addContext(sshContext);
						} catch (Exception e) {
				    		logger.error("Error loading session for check credentials", e);
				    		return null;
						}
						dataStager = (Adaptor) ctor.newInstance(session, JobManager.getJobManager().getResourceManager().getResourceBroker());
					} else {
						dataStager = (Adaptor) ctor.newInstance(JobManager.getJobManager().getResourceManager().getResourceBroker());
					}
			        return dataStager;
				} catch (Exception e) {
					String adaptorName = adaptor.getImplementation().substring(adaptor.getImplementation().lastIndexOf("."));
		    		logger.error("Error loading " + adaptorName + " data stager for check credentials", e);
				}
		    }
		}
		return dataStager;
	}
}
