/*
 * Timer task that watches the JTM connection, log and other properties files, and reapplies each
 * one when its last-modified time changes. The constructor resolves the file locations from the
 * EG_JTM_HOME system property when any of them is unset, records which files are valid, and loads
 * the other properties once. File validity is fixed at construction and run does not check it
 * again. Each run handles the connection, log and other files in that order and keeps a last-seen
 * timestamp for each in instance fields, so the same instance must be reused across runs for
 * change detection to work.
 */
package com.eg.jtm;

import com.eg.agent.EgClassFileTransformer;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.TimerTask;

public class TrackerTask extends TimerTask {


  /**
   * -1 means not yet seen. For the connection and other files any real timestamp differs from it,
   * so the first run loads them; for the log file the first run only records the timestamp.
   */
  private long lastModLogProps         = -1;
  private long lastModConnProps        = -1;
  private long lastModOtherProps       = -1;
  static PrintWriter pw;
  private String jtmHome               = null;
  private boolean isJtmHomeOk;
  private boolean logPropsFileValid    = false;
  private boolean connPropsFileValid   = false;
  private boolean otherPropsFileValid  = false;
  /**
   * Last applied port and designated agent; a value from the file is applied only when it differs
   * from these and passes its check.
   */
  private String currPortStr;
  private String currDesigAgt;

  public TrackerTask() {
    
	  try{
	  if (PropsManager.connPropsFile == null || 
	      PropsManager.otherPropsFile == null ||
            PropsManager.logPropsFile == null) {
        PropsManager.EG_JTM_HOME = System.getProperty("EG_JTM_HOME");
        jtmHome = PropsManager.EG_JTM_HOME;
        PropsManager.setPropFileNames();
      }
	  
		this.logPropsFileValid = PropsManager.isPropsFileValid(PropsManager.logPropsFile);
		this.connPropsFileValid = PropsManager.isPropsFileValid(PropsManager.connPropsFile);
		this.otherPropsFileValid = PropsManager.isPropsFileValid(PropsManager.otherPropsFile);
		if(otherPropsFileValid)
	     {
			   PropsManager.initProps();
			   PropsManager.loadPropsFromFile();	       
			
			if (EgClassFileTransformer.excludeClassList == null || EgClassFileTransformer.excludePojoList.size() <= 0) {

				EgClassFileTransformer.prepareExcludeList();
			}	            
	     }
	    
	    // set isJtmHomeOk accordingly
	    jtmHome = PropsManager.EG_JTM_HOME;
	    if (jtmHome != null && jtmHome.length() > 0)
	      isJtmHomeOk = true;
	    else
	      isJtmHomeOk = false;
	   	    
		    
	  }catch(Exception e)
      {
      	System.out.println(" Exception Occured in  TrackerTask Contructor.....");
       	e.printStackTrace();
       	// A failure anywhere in setup leaves isJtmHomeOk false, which stops trackOtherProps from
       	// ever reloading.
       	isJtmHomeOk=false;
      }
	    
  }
  
  public void run()
  { 
	  trackConnProps();
	  trackLogProps();
	  trackOtherProps();
  }
  
  private void trackOtherProps() {
    try {
            if (otherPropsFileValid && isJtmHomeOk) {
              long currLastMod = PropsManager.otherPropsFile.lastModified();
              if (lastModOtherProps != currLastMod)// if the props file under
                                                   // tracking was modified
              {
                // load props from the file anew
                Properties otherProps = new Properties();
                try (InputStream in = new BufferedInputStream(
                      new FileInputStream(PropsManager.otherPropsFile))) {
                  otherProps.load(in);
                }
                
                String debugString = otherProps
                      .getProperty("Debug");
                // Only the text "true", in any case, turns debug on; any other value, or no value,
                // turns it off on each reload.
                if (debugString != null && debugString.length() > 0 && debugString.equalsIgnoreCase("true")) {
                  if (!PropsManager.jtmDebugEnabled) {
                    PropsManager.jtmDebugEnabled = true;
                  }                  
                } 
                else
                  PropsManager.jtmDebugEnabled = false;

                PropsManager.loadPropsFromFile();
                // apply changes to the various jtm props
                PropsManager.updateOtherJTMProps();

                // The timestamp is stored only after a successful reload; an exception skips this
                // line, so the next run tries again.
                lastModOtherProps = currLastMod;
              }
            }
          }



      catch (Exception e) {
           System.out.println("Exception Occured in trackOtherProps ....");
           e.printStackTrace();
      }
    
  }

  /**
   * Reloads the logger properties when the log properties file is modified.
   */
  private void trackLogProps() {
    if (!logPropsFileValid)// return if the properties file is not valid
    {
      return;
    }

    long currLastMod = PropsManager.logPropsFile.lastModified();

    // at the starting instance, just get the last modified time
    if (lastModLogProps == -1) {
      // The first run only records the time, so only later edits call modifyLogProperties.
      lastModLogProps = currLastMod;
    } else if (lastModLogProps != currLastMod) { // if the props file under
      // tracking was modified
      JTMLog.logger
            .info("Modification detected for file " + PropsManager.logPropsFileName);
      modifyLogProperties();
      lastModLogProps = currLastMod;
    }

    return;
  }

  private void modifyLogProperties() {

    // load props from the new file
    Properties logProps = new Properties();
    // Reads by file name and hands the result to LogbackManager; if the read fails, the logging
    // settings stay as they were.
    try (InputStream in = new BufferedInputStream(
          new FileInputStream(PropsManager.logPropsFileName))) {
      logProps.load(in);
      LogbackManager.updateLogProps(logProps);
    } catch (IOException ioe) {
      ioe.printStackTrace();
    }
    logProps = null;
  }


  private void trackConnProps() {
    if (!connPropsFileValid)// return if the properties file is not valid
    {
      return;
    }

    long currLastMod = PropsManager.connPropsFile.lastModified();

    if (lastModConnProps != currLastMod) { // if the props file under tracking
      // was modified
      JTMLog.logger
            .info("Modification detected for file " + PropsManager.connPropsFileName);
      checkAndSetConnProps();
      // The timestamp advances even when checkAndSetConnProps returned early on a read error, so
      // that version of the file is not read again.
      lastModConnProps = currLastMod;
    }

    return;
    
  }

  // check and set the new designated agent and jtm port
  private void checkAndSetConnProps() {

    Properties connProps = new Properties();
    try (InputStream in = new BufferedInputStream(
          new FileInputStream(PropsManager.connPropsFile))) {
      connProps.load(in);
    } catch (IOException ioe) {
      // the settings in force stay until the file can be read
      ioe.printStackTrace();
      return;
    }

    // ********************* AGENT KEY ******************************
    JavaAgentCommunicator.egAgentSharedSecretKey = connProps.getProperty("Agent_Key");

    // ********************* DESIGNATED AGENT ******************************
    String newDesigAgt = connProps
          .getProperty("Designated_Agent");
    if (newDesigAgt == null || newDesigAgt.length() <= 0) {
      // Clearing currDesigAgt means the same host counts as new if it is added back later, and is
      // resolved again.
      currDesigAgt = null; // important
      UPDManager.resetDesigAgtInetAddr();
    } else {
      // new designated agent was found
      if (currDesigAgt == null
            || (currDesigAgt != null && !currDesigAgt.equals(newDesigAgt))) {
       // reset the destination ip address to a new value
        String DACheckStr = chkDesigAgtValidity(newDesigAgt);
        // A host that fails the check leaves the previous designated agent in force.
        if (DACheckStr == null) {
          UPDManager.setDesigAgtInetAddr(newDesigAgt);
          currDesigAgt = newDesigAgt;
        } else
          JTMLog.logger
                .warn("New Designated Agent in jtm connection properties file seems to be invalid : "
                      + DACheckStr + ". Please rectify.");
      }

    }
    // ****************** JTM PORT *****************************

    String newPortStr = connProps.getProperty("JTM_Port");
    // A missing port only produces a warning; the port already in use is kept.
    if (newPortStr == null) {
      JTMLog.logger.warn("Please provide the JTM Port value in the JTM connection properties file.");
    } else {
      if (currPortStr == null
            || (currPortStr != null && !currPortStr.equals(newPortStr))) {
        // checkPortAvailability returns null when the port is usable and a message otherwise;
        // currPortStr changes only on success, so a rejected port is checked again on the next
        // file change.
        String portCheckStr = JTMUtils.checkPortAvailability(newPortStr);
        if (portCheckStr == null) {
          UPDManager.setJTMPort(newPortStr);
          currPortStr = newPortStr;
        } else {
          JTMLog.logger
                .warn("New port in jtm connection properties file is invalid/unavailable : "
                      + portCheckStr + ". Please rectify.");
        }
      }
    }

  }

  /*
   * Method to check if the designated agent as specified in the connection
   * properties file is a valid host or not.
   */
  private String chkDesigAgtValidity(String DesigAgtToChk) {
    try {
      // Only checks that the name resolves; null means valid, and otherwise the returned text
      // describes the failure.
      InetAddress.getByName(DesigAgtToChk);

      return null;
    } catch (UnknownHostException uhe) {
      return "Designated Agent cannot be resolved.";
    } catch (Exception e) {
      e.printStackTrace();
      return "Cannot determine validity of designated agent." + e.toString();
    }
  }
    
}
