package com.eg.jtm;

import java.util.Timer;

/**
 * Follows the JTM properties files: a TrackerTask runs at once and then every 30 seconds.
 */
public class PropFilesTracker {

	private static final long trackingPeriod = 30000; // 30 seconds

	public static void scheduleTracking() {
		Timer trackerTimer = new Timer("JTM_PropFilesTracker", true);
		trackerTimer.schedule(new TrackerTask(), 0, trackingPeriod);
		JTMLog.logger.info("Scheduled properties file tracking every " + trackingPeriod + " milliseconds.");
	}
}
