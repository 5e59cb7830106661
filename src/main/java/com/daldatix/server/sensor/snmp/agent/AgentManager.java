package com.daldatix.server.sensor.snmp.agent;

import com.daldatix.server.sensor.Manager;
import com.daldatix.server.sensor.snmp.server.DaldatixServer;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.snmp4j.smi.OctetString;

/**
 * The singleton class that manages the start and stop of the daldatix SNMP agent.
 *
 */
public class AgentManager {
	
    private static final Logger logger = LoggerFactory.getLogger(AgentManager.class);

    /**
     * Created eagerly when the class is initialised, so every caller shares this one manager.
     */
    private static final AgentManager instance = new AgentManager();

    /**
     * Written only inside the synchronized start and stop paths and read here without a lock, so it
     * is volatile to keep readers current.
     */
    private volatile boolean started = false;
    private DaldatixAgent daldatixAgent;
    /**
     * Once set, never cleared, so both start and stop refuse to run for the rest of the JVM's
     * life.
     */
    private boolean unstable;
    
    //region Getters
    
    public static AgentManager getInstance() {
        return instance;
    }
    
    public DaldatixAgent getDaldatixAgent() {
        return daldatixAgent;
    }
    
    //endregion
    
    //region Start / Stop Methods
    
    /**
     * This method will start the SNMP agent.
     */
    public void start() {
    	// Once a start or stop has failed, the agent is marked unstable and can no longer be used.
    	if (unstable) {
    		throw new RuntimeException("SNMP agent is in an unstable condition, it can no longer be used within this JVM.");
    	}
    	try {
    		logger.info("Starting SNMP agent for the first time...");
            startAgent();
            logger.info("SNMP agent started successfully.");
        }
        catch (Exception e) {
        	unstable = true;
            throw new RuntimeException("Failed to start SNMP agent.", e);
        }
    }

    /**
     * This method will stop the SNMP agent.
     */
    public void stop() throws Exception {
    	// A failure while stopping marks the agent as 'unstable', making it unable to start again.
    	if (unstable) {
    		throw new RuntimeException("SNMP agent is in an unstable condition, it can no longer be used within this JVM.");
    	}
        try {
            stopAgent();
        }
        catch (Exception ex) {
            unstable = true;
            throw ex;
        }
    }

    /**
     * Whether or not the SNMP agent has started.
     * 
     * @return True in case the agent has started, false otherwise.
     */
    public boolean isStarted() {
        return started;
    }
    
    private void startAgent() throws IOException {
    	// Prevent a situation in which 2 threads can attempt to start the agent.
    	synchronized (this) {
    		// Repeated starts are no-ops while an agent instance exists.
    		if (null != daldatixAgent) {
    			// We are already running.
    			return;
    		}
    		
    		// Refresh the DaldatixServer and make sure it is initialized before it is used below.
    		DaldatixServer.refresh();
    		DaldatixServer.getInstance();
    		
    		// Create daldatix agent.
	        File bcFile = File.createTempFile("daldatix", "bcfile");
	        File cFile = File.createTempFile("daldatix", "cfile");
	        bcFile.deleteOnExit();
	        cFile.deleteOnExit();
	        // Listens on the address and port the settings give (snmp-agent.address, snmp-agent.port).
	        daldatixAgent = new DaldatixAgent(bcFile, cFile, new String[]{Manager.getConfiguration().getString("snmp-agent.address")},
	                String.valueOf(Manager.getConfiguration().getInt("snmp-agent.port")), Manager.getWorkManagerToUse());
	        try {
	        daldatixAgent.init();
	        daldatixAgent.loadConfig(1);
	        daldatixAgent.addShutdownHook();
	
	        OctetString[] commStrings = DaldatixServer.getInstance().getCommunityStrings();
	        for (OctetString s : commStrings) {
	            daldatixAgent.getServer().addContext(s);
	        }
	        daldatixAgent.finishInit();
	        daldatixAgent.run();
	        daldatixAgent.sendColdStartNotification();
	        DaldatixServer.getInstance().refreshDevicesTable();
	        DaldatixServer.getInstance().refreshAlertsTable();
	        }
	        catch (Exception e) {
	        	// A failed init leaves no session, and stop then throws; the start's own failure is kept.
	        	try {
	        		daldatixAgent.stop();
	        	} catch (RuntimeException stopEx) {
	        		e.addSuppressed(stopEx);
	        	}
	        	daldatixAgent = null;
	        	throw e;
	        }
	        
	        // Set only after the whole startup sequence completes; if any step throws, the flag
	        // stays false.
	        started = true;
    	}
    }
    
	private void stopAgent() {
    	// Prevent a situation in which 2 threads can attempt to stop the agent, at the same time
		//  as another thread is trying to start it.
		synchronized (this) {
	    	// Repeated stops are no-ops once the agent has been cleared.
	    	if (null == daldatixAgent) {
	    		// We have already stopped.
	    		return;
	    	}
	    	
	    	daldatixAgent.stop();
	    	daldatixAgent = null;
	    	
	    	started = false;
		}
	}

    //endregion
}
