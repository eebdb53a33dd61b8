package com.eg.jtm;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * Transmit copy of one URL pattern. SnapshotTaker adds the working copy (URLPatternData) into it,
 * and UPDManager.sendMeasures sends getMeasureTbl() to the remote agent and then resets it.
 */
public class URLPatternMeasure {

	// keys of the URL details in the measure table
	public static final String SLOW_URL_DETAILS = "SLOW_URL_DETAILS";
	public static final String ERROR_URL_DETAILS = "ERROR_URL_DETAILS";

	String pName;
	String pStr;
	boolean modified;

	Hashtable sumOf = new Hashtable();
	Hashtable numOf = new Hashtable();

	/**
	 * Copies of MethodInfo.getURLMeasureList(true), slowest first. Index 3 holds the execution
	 * time.
	 */
	List SlowURLsList = new ArrayList();
	List ErrorURLsList = new ArrayList();

	URLPatternMeasure(String pName) {
		this.pName = pName;
		reset();
	}

	URLPatternMeasure(String pName, String pStr) {
		this.pName = pName;
		this.pStr = pStr;
		reset();
	}

	public synchronized void setPStr(String patternString) {
		this.pStr = patternString;
	}

	synchronized void reset() {
		for (String subCompName : PropsManager.subCompNames) {
			sumOf.put(subCompName, new Double(0));
			numOf.put(subCompName, new Double(0));
		}
		SlowURLsList.clear();
		ErrorURLsList.clear();
		modified = false;
	}

	/**
	 * Adds the counts and sums of the working copy. Sub components that the working copy has not
	 * seen (count 0, or the -5 of the unused ones) add nothing.
	 */
	synchronized void update(URLPatternData UPD) {
		synchronized (UPD) {
			for (String subCompName : PropsManager.subCompNames) {
				double count = ((Double) UPD.numOf.get(subCompName)).doubleValue();
				if (count > 0) {
					numOf.put(subCompName, new Double(((Double) numOf.get(subCompName)).doubleValue() + count));
					sumOf.put(subCompName, new Double(((Double) sumOf.get(subCompName)).doubleValue()
							+ ((Double) UPD.sumOf.get(subCompName)).doubleValue()));
				}
			}
			mergeURLs(SlowURLsList, UPD.SlowURLsList, UPDManager.getMaxSlowURLs());
			mergeURLs(ErrorURLsList, UPD.ErrorURLsList, UPDManager.getMaxErrorURLs());
			modified = true;
		}
	}

	// The working copy's reset() clears its MethodInfo lists in place, so copies are kept
	private void mergeURLs(List URLsList, List MinfoList, int MaxURLs) {
		for (int i = 0; i < MinfoList.size(); i++) {
			List URLMeasureList = ((MethodInfo) MinfoList.get(i)).getURLMeasureList(true);
			if (URLMeasureList == null || URLMeasureList.size() < 4) {
				continue;
			}
			double execTime = ((Double) URLMeasureList.get(3)).doubleValue();
			int j;
			for (j = 0; j < URLsList.size(); j++) {
				if (((Double) ((List) URLsList.get(j)).get(3)).doubleValue() < execTime) {
					break;
				}
			}
			URLsList.add(j, new ArrayList(URLMeasureList));
		}
		while (URLsList.size() > MaxURLs) {
			URLsList.remove(URLsList.size() - 1);
		}
	}

	/**
	 * What the remote agent receives, in java.util, String and Double only: each sub component
	 * name maps to [average time, count] since the last send, and SLOW_URL_DETAILS and
	 * ERROR_URL_DETAILS map to the lists of URL details (application, URL, remote host, execution
	 * time, sub component measures, tree).
	 */
	public synchronized Hashtable getMeasureTbl() {
		Hashtable measureTbl = new Hashtable();
		for (String subCompName : PropsManager.subCompNames) {
			double count = ((Double) numOf.get(subCompName)).doubleValue();
			double avg = (count > 0) ? JTMUtils.measurize(((Double) sumOf.get(subCompName)).doubleValue() / count) : 0;
			ArrayList avgAndCount = new ArrayList();
			avgAndCount.add(new Double(avg));
			avgAndCount.add(new Double(count));
			measureTbl.put(subCompName, avgAndCount);
		}
		measureTbl.put(SLOW_URL_DETAILS, new ArrayList(SlowURLsList));
		measureTbl.put(ERROR_URL_DETAILS, new ArrayList(ErrorURLsList));
		return measureTbl;
	}

	@Override
	public synchronized String toString() {
		return "Pattern " + pName + " (" + pStr + ") modified=" + modified + " counts=" + numOf
				+ " slowURLs=" + SlowURLsList.size() + " errorURLs=" + ErrorURLsList.size();
	}
}
