package com.eg.jtm;

import java.util.TimerTask;

/**
 * Run by SnapshotManager's timer: copies the working copy into the transmit copy, then counts one
 * more snapshot that no agent has read.
 */
public class SnapshotTaker extends TimerTask {

	public void run() {
		// An exception would cancel the timer, so it is logged and the next snapshot still runs.
		// The UPDManager lock is taken before the SnapshotManager one, in the order of
		// UPDManager.sendMeasures, so a switch-off that clears the tables cannot meet a send.
		try {
			synchronized (UPDManager.class) {
				UPDManager.updateTC();
				SnapshotManager.incrSnapshotCtr();
			}
		} catch (Exception e) {
			JTMLog.logger.error("[SnapshotTaker] Exception while taking a snapshot", e);
		}
	}
}
