package com.eg.jtm;

import java.util.Date;
import java.util.Timer;

/**
 * This class manages a counter incremented each time the SnapshotTaker is
 * executed, and sets PropsManager.TalkingToAgent to false when this counter
 * reaches a specified limit.
 * 
 */
public class SnapshotManager {

	// The snapshot taker timer and task
	static Timer SSTimer;
	static SnapshotTaker ST;

	// The initial estimated number of unread snapshots
	static int numUnreadSnapshots = 3;

	// The flag used to know whether agent is reachable or not
	private static boolean AGENT_REACHABLE = false;

	// The date and time when the agent was marked as not reachable
	private static Date lastContactDateTime = null;

	// Time period in milliseconds between consecutive snapshots
	private final static int snapshotPeriod = 30000; // 30 seconds

  private static boolean initial = false;


	// Maximum limit of unread snapshots before lost connection is inferred
	// 5 means there is 2.5 minutes of retries if there is a 30sec snapshot
	// period
	private static int MAX_UNREAD_LOSTCONN = 5;

	// Maximum limit of unread snapshots before agent is deemed as not reachable
	// 10 means there is 5 minutes of retries if there is a 30sec snapshot
	// period
	private static int MAX_UNREAD_AGTNA = 10;

	// Logs the not-reachable state, then starts out treating the agent as reachable
	static {
		resetIsAgentReachable();
		AGENT_REACHABLE = true;
		lastContactDateTime = null;
	}

	/**
	 * Increments the counter of unread snapshots and sets the
	 * TalkingToAgent flag to false if numUnreadSnapshots reaches
	 * MAX_UNREAD_AGTNA. If on the other hand numUnreadSnapshots reaches
	 * MAX_UNREAD_LOSTCONN, but is less than MAX_UNREAD_AGTNA, this method detects a lost
	 * connection scenario.
	 */

	public synchronized static void incrSnapshotCtr() {
		// See if agent is reachable
		if (isAgentReachable()) {
			// Yup.. it is.. so proceed
			numUnreadSnapshots++; // Increment number of unread snapshots

			if (numUnreadSnapshots >= MAX_UNREAD_AGTNA) {
				/*
				 * If the number of consecutive unread snapshots exceeds the
				 * maximum limit assume that the eG agent is not running
				 */
				resetIsAgentReachable();
				PropsManager.TalkingToAgent = false;
				JTMLog.logger.warn("!!! AGENT NOT REACHABLE. SWITCHING OFF MONITORING !!!");
				// Now clear the data stored in UPDManager
				UPDManager.clearStoredData();
			}
			else if (PropsManager.TalkingToAgent && numUnreadSnapshots >= MAX_UNREAD_LOSTCONN) {
        long totalSnapshotTime = numUnreadSnapshots * snapshotPeriod;
        long maxActiveTime = MAX_UNREAD_AGTNA * snapshotPeriod;
        long difference = maxActiveTime - totalSnapshotTime;
				
        JTMLog.logger
              .warn("*** Looks like the eG agent is running slow & if it continues , after "
                    + difference
                    + " millisecond JTM Monitoring is OFF !!!");
			}

		} else { // NOW... The Agent has already been unreachable
			// At this point, we log a message every time a snapshot is taken
			JTMLog.logger.warn("eG Agent is not reachable from "
					+ lastContactDateTime);
		}
	}

  private synchronized static void assignValues(long testperiod) {
    if (testperiod >= snapshotPeriod) {
      numUnreadSnapshots = (int) (testperiod / snapshotPeriod);
      MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 5;
      MAX_UNREAD_AGTNA = numUnreadSnapshots + 10;
    } else {
      numUnreadSnapshots = (int) (testperiod / snapshotPeriod);
      MAX_UNREAD_LOSTCONN = numUnreadSnapshots + 2;
      MAX_UNREAD_AGTNA = numUnreadSnapshots + 5;
    }

    if (initial)
      JTMLog.logger
            .info(" Since measure period has changed , following shapshot attributes are reassigned!!!");
    else {
      JTMLog.logger
            .info("Initialized the following shapshot attributes !!!");
      initial = true;
    }

    JTMLog.logger
          .info(" numUnreadSnapshots   :" + numUnreadSnapshots);
    JTMLog.logger
          .info(" MAX_UNREAD_LOSTCONN  :" + MAX_UNREAD_LOSTCONN);
    JTMLog.logger
          .info(" MAX_UNREAD_AGTNA     :" + MAX_UNREAD_AGTNA);
  }



	/**
	 * Makes numUnreadSnapshots 0 and sets the TalkingToAgent flag
	 * to true. It also sets the agent as reachable.
	 */
	public synchronized static void resetSnapshotCtr() {
		PropsManager.TalkingToAgent = true;
		numUnreadSnapshots = 0;
		setIsAgentReachable();
	}

	/**
	 * This method creates the timer (Re)starts a timer task that is run
	 * repeatedly every snapshotPeriod milliseconds.
	 */
	public synchronized static void scheduleSnapshotTaker() {
	  
	  try {
	    
  		// First, stop the timer and task if they are already running:
  		if (SSTimer != null) {
  			SSTimer.cancel();
  			SSTimer = null;
  		}
  
  		if (ST != null) {
  			ST.cancel();
  			ST = null;
  		}
      
  		SSTimer = new Timer("SnapshotTaker", true);
  		ST = new SnapshotTaker();
            // schedule taker for every 30 secs.
  		SSTimer.schedule(ST, 60000L, snapshotPeriod);
      JTMLog.logger.info("Scheduled snapshot timer with a period of "
            + snapshotPeriod + " milliseconds.");
      assignValues(PropsManager.egMeasPeriod);
	  } catch (Exception e) {
	    JTMLog.logger.error("Exception in scheduleSnapshotTaker", e);
	  }

	}

	public static void stopSnapshotTaker() {
		SSTimer.cancel();
		ST.cancel();
		JTMLog.logger.info("Snapshot taker stopped.");
	}

	private static void setIsAgentReachable() {
		JTMLog.logger.info("*** Agent is Reachable ***");
		AGENT_REACHABLE = true;
		lastContactDateTime = null;
	}

	private static void resetIsAgentReachable() {
		JTMLog.logger.info("*** Agent is NOT reachable***");
		AGENT_REACHABLE = false;
		lastContactDateTime = new Date();
	}

	public static boolean isAgentReachable() {
		return AGENT_REACHABLE;
	}
}
