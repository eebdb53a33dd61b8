package com.eg.jtm;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A class that validates parameters and essential services and then starts the
 * server thread.
 * 
 * 
 */

public class StartServer {
	static boolean started = false;

	/**
	 * Validates the setup and starts the JTM server thread once.
	 */
	public static synchronized void startThread() {

		  
	  try{
		if (started) {
			return;
		}

		// Init. the loggers
		JTMLog.initJTMLogger();
		JTMLog.initJTMDebugLogger();
	

		PropsManager.resetJTMEnabled();

		/*
		 * This property is absolutely essential to determining the home directory
		 * for eg java transaction monitor tool.
		 */
		if (PropsManager.EG_JTM_HOME == null) {
			JTMLog.logger.error("JTM_Error: EG_JTM_HOME property was not set!! Aborting JTM startup...");
			PropsManager.resetJTMEnabled();
			started = true;
			return;
		}

		// OK to start. Lot of validation being done...
		if (okToStart()) {
			JTMLog.logger.info("*******************************************************************************************");
			JTMLog.logger.info("************** eG Java Transaction Monitor Begins *************");
			JTMLog.logger.info("*******************************************************************************************");
			JTMLog.logger.info("Working in directory " + PropsManager.EG_JTM_HOME);

			PropsManager.initProps();

			/* Initialize the required properties from various sources */

			if (PropsManager.isPropsFileValid(PropsManager.otherPropsFile)) {

				PropsManager.loadPropsFromFile();
			} else {

				JTMLog.logger.warn("Props file was not valid. Could not load props from file. Using default values instead");
			}

			// apply any changes performed to the default properties
			PropsManager.applyJTMProps();

			/*
			 * Schedule a task to check for changed property files.
			 */
			PropFilesTracker.scheduleTracking();
			// Set JTM to be enabled
			PropsManager.setJTMEnabled();

			JTMServer jtmSrv = new JTMServer();
			jtmSrv.setDaemon(true);
			jtmSrv.setName("JTM_Server");
			jtmSrv.start();

			started = true;
			
			//Start JMXRegisteringThread
			JMXRegisterThread jmxThread = new JMXRegisterThread();
			jmxThread.start();
			
			return;
		}

		else {
			JTMLog.logger.error("JTM_Error: Aborting JTM Startup");
			PropsManager.resetJTMEnabled();
			started = true;
			return;
		}
	  }catch(Exception e)
      {
      	System.out.println("Exception While Starting Thread...");
      	e.printStackTrace();
      }
		
		

				
	}

	private static boolean okToStart() {

		/* Check first if the JTM_HOME_DIR exists or not. */
		File JTM_HOME_DIR_File = new File(PropsManager.EG_JTM_HOME);
		if (!JTM_HOME_DIR_File.isDirectory()) {
			JTMLog.logger.error("JTM_Error: Cannot find EG_JTM_HOME directory : "
							+ PropsManager.EG_JTM_HOME);
			return false;
		}

		PropsManager.setPropFileNames();

		// First, check if the connection Properties file is valid
		if (!PropsManager.isPropsFileValid(PropsManager.connPropsFile)) {
			JTMLog.logger.error("JTM_Error: Could not find JTM connection properties file in "
							+ PropsManager.EG_JTM_HOME
							+ " or the file is empty.");

			return false;
		}

		Properties connProps = new Properties();
		try (InputStream in = new BufferedInputStream(new FileInputStream(PropsManager.connPropsFile))) {
			connProps.load(in);
		} catch (IOException ioe) {
			JTMLog.logger.error("JTM_Error: Exception while getting props from "
							+ PropsManager.connPropsFileName, ioe);
			return false;
		}

		String JTMPortStr = connProps
				.getProperty("JTM_Port");
		if (JTMPortStr == null) {
			JTMLog.logger.error("JTM_Error: Could not find JTM_Port entry in the connection properties file.");
			return false;
		}

		// Check if the port as specified in the file is available or not.
		String portCheckStr = JTMUtils.checkPortAvailability(JTMPortStr);
		if (portCheckStr != null) {
			JTMLog.logger.error("JTM_Error: " + portCheckStr);
			return false;
		}

		// OK so far...
		System.out.println("OK to start JTM");
		return true;

	}

}
