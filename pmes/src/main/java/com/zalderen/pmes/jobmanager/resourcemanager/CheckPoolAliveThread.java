package com.zalderen.pmes.jobmanager.resourcemanager;

import com.zalderen.pmes.jobmanager.JobManager;
import com.zalderen.pmes.util.ConfigManager;

/*
 * Thread used to check periodically (rate in minutes) the pool alive status
 */
public class CheckPoolAliveThread extends Thread {
    private ConfigManager configManager = null;

    boolean thread_live = true;

    public CheckPoolAliveThread(String name){
        super(name);
        try{
            configManager = ConfigManager.getConfigManager();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void run(){
        while(thread_live){
            try{
                // The rate is in minutes; multiplying by 60000 gives milliseconds, so a rate of 5
                // sleeps 300000 ms before each pool check.
                Thread.sleep(configManager.CLOUD_STATIC_POOL_CHECKALIVERATE * 60000);

                // Checks if all the resources in pool are alive
                JobManager.getJobManager().getResourceManager().getResourcesPool().checkPoolAlive();
            }catch(InterruptedException e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Clearing the flag before interrupting makes a sleeping thread wake at once, fail the loop
     * test and exit without waiting out the period.
     */
    public void stop_thread(){
        thread_live = false;
        interrupt();
    }
}
