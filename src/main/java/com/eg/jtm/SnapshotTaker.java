package com.eg.jtm;

import java.util.TimerTask;

/**
 * Run by SnapshotManager's timer: copies the working copy into the transmit copy, then counts one
 * more snapshot that no agent has read.
 */
public class SnapshotTaker extends TimerTask {

	public void run() {
		// An exception would cancel the timer, so it is logged and the next snapshot still runs
		try {
			UPDManager.updateTC();
			SnapshotManager.incrSnapshotCtr();
		} catch (Exception e) {
			JTMLog.logger.error("[SnapshotTaker] Exception while taking a snapshot", e);
		}
	}
}
