package com.eg.jtm;

import com.eg.agent.trace.RootTracer;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This class acts as a controller for the processing of Method info data
 */
public class MethodEventProcessor {
	// Thread local storage for request identifier
	private static ThreadLocal<RequestIdentifier> reqIdTL = new ThreadLocal<RequestIdentifier>();

	/**
	 * Returns null when the calling thread is not inside a tracked request.
	 */
	public static RequestIdentifier getRequestIdentifier() {
		return reqIdTL.get();
	}

	/**
	 * This function acts as a controller for the processing of data received
	 * from the agent after a method execution is started.
	 * 
	 * @param reqProps
	 *            - Properties of the request
	 * @param compType
	 *            - Component type to which this method belongs FP, EP
	 * @param methKey
	 *            - Class name and Method Signature
	 * @param timeStamp
	 *            - Time-stamp when this method started
	 * @param urlPatternsMatched
	 *            - list of URL patterns that matched the method properties
	 */
	public static void eventStarted(Map reqProps, String compType,
			String methKey, long timeStamp, List urlPatternsMatched) {
		// A request is tracked only when none is active on this thread, the pattern list is
		// non-null and the component is front-end. Other methods outside a request are ignored. An
		// empty pattern list still starts tracking.
		try {
			RequestIdentifier ReqId = reqIdTL.get();
			if (ReqId == null) {
				if (urlPatternsMatched != null) {
					if (MethodInfo.isFrontEndComp(compType)) {
						// This is the start of the HTTP request
						ReqId = new RequestIdentifier(new MethodInfo(null,
								null, null));
						reqIdTL.set(ReqId);
						boolean isRootMethodInfo = true;
						// These thread-local flags persist across requests on the same thread, so
						// they are reset at the start of each tracked request.
						RootTracer.pojoBlockLocal.set(new Boolean(false));
						RootTracer.sqlBlockLocal.set(new Boolean(false));
						ReqId.onMethodStart(methKey, timeStamp, reqProps,
								compType, urlPatternsMatched, isRootMethodInfo);
					}// If it is a front end component
				} else {
					if (MethodInfo.isFrontEndComp(compType)) {
						JTMLog.logger
								.info("URL request "
										+ methKey
										+ " did not match any patterns. Not monitoring it");
					}

				}
			} else {
				// This is not the start of HTTP request
				boolean isRootMethodInfo = false;
				// Inside an active request every method is recorded as a child, whatever its
				// component type or pattern list.
				ReqId.onMethodStart(methKey, timeStamp, reqProps, compType,
						urlPatternsMatched, isRootMethodInfo);
			}

		} catch (Exception excpn) {
			JTMLog.logger.warn("[MethodEventProcessor - eventStarted ] "
					+ "Exception while recording an event start", excpn);
		}
	}

	/**
	 * This function acts as a controller for the processing of data received
	 * from the agent after a method execution has ended. When the request
	 * completes, its details go to the matching URL patterns if it is slower
	 * than the cut-off or had an error or external call; otherwise only the
	 * all-URL details are updated
	 * 
	 * @param addToUPD
	 *            - Flag to indicate if the URL Details of this should be added
	 *            to UPD or not
	 * @param hasMethodFailed
	 *            - Flag to indicate if the method invocation resulted in an
	 *            exception
	 * @param timeStamp
	 *            - Time-stamp when this request ended
	 */
	public static void eventEnded(boolean addToUPD, boolean hasMethodFailed,
			long timeStamp) {
		// Thread-local state is cleared only when onMethodEnd returns true, addToUPD is set and
		// the root is completed, even if handing the tree on fails. Otherwise the identifier stays
		// on the thread.
		try {
			RequestIdentifier ReqId = reqIdTL.get();
			if (ReqId != null) {
				if (ReqId.onMethodEnd(hasMethodFailed, timeStamp) && addToUPD) {
					// We have just ended a request
					MethodInfo Minfo = ReqId.getRootMinfo();
					if (Minfo.isCompleted()) {
						try {
							Minfo.calculateMinfo();

							// Check for error or external call in complete method
							// tree
							boolean isMoreThanCutOff = Minfo.getExecutionTime() > UPDManager
									.getMethExecCutOff();
							// A time equal to the cut-off is not slow. Slow, failed or externally
							// calling requests get full URL details, and the rest only update all-URL
							// counts.
							if (isMoreThanCutOff || Minfo.isErrorURL()
									|| Minfo.isExtCallURL()) {
								addToUPD(Minfo);
							} else {
								if (!isMoreThanCutOff) { // Update counts only if it
															// is not a slow url
									updateAllUrlDetails(Minfo);
								}
							}
						} finally {
							reqIdTL.remove();
							RootTracer.pojoBlockLocal.remove();
							RootTracer.sqlBlockLocal.remove();
						}
					}
				}
			}
		} catch (Exception excpn) {
			JTMLog.logger
					.warn("[MethodEventProcessor - eventEnded ] Exception ",
							excpn);
		}
	}

	/**
	 * This function acts as a controller for the processing of data received
	 * from the agent after a POJO method execution has ended. It only records
	 * the method end on the request identifier and does none of the
	 * processing done in the eventEnded method
	 * 
	 * @param addToUPD
	 *            - Flag to indicate if the URL Details of this should be added
	 *            to UPD or not
	 * @param hasMethodFailed
	 *            - Flag to indicate if the method invocation resulted in an
	 *            exception
	 * @param timeStamp
	 *            - Time-stamp when this request ended
	 */
	public static void pojoEventEnded(boolean addToUPD, boolean hasMethodFailed,
			long timeStamp) {
		// Never clears the thread-local state or passes data to URL patterns, even if this call
		// ends the root method.
		try {
			RequestIdentifier ReqId = reqIdTL.get();
			if (ReqId != null) {
				ReqId.onMethodEnd(hasMethodFailed, timeStamp);
			}
		} catch (Exception excpn) {
			JTMLog.logger
					.warn("[MethodEventProcessor - pojoEventEnded ] Exception ",
							excpn);
		}
	}

	/**
	 * This function updates the all-URL counts of every matching pattern with
	 * the request, and clears the URL tree if no pattern matched
	 * 
	 * @param Minfo
	 *            - Reference to the method info of the completed request
	 */
	private static void updateAllUrlDetails(MethodInfo Minfo) {
		JTMLog.logger.info("URL "+ Minfo.getProperties().get("requestID")
							+ " matched patterns "+
							Minfo.getUrlPatternsMatched());					

		// Pattern names with no entry in the wildcard table are skipped. If none has one, or the
		// list is empty, the URL tree is cleared.
		Iterator itr = Minfo.getUrlPatternsMatched().iterator();
		boolean doNull = true;
			while (itr.hasNext()) {
				String pName = (String)itr.next();
				URLPatternData matchingUPD = (URLPatternData) UPDManager
				.getUPDTblWC().get(pName);
				if (matchingUPD != null) {
					matchingUPD.updateAllUrlCount(Minfo);
					doNull = false;
				}
			} 
		
		if (doNull) {

			Minfo.clearURLTree();
		}
	}

	/**
	 * This function adds the URL Details of the request to every matching
	 * pattern, and clears the URL tree if no pattern matched
	 * 
	 * @param Minfo
	 *            - Reference to the method info for which structure has to be
	 *            added to UPD
	 */
	private static void addToUPD(MethodInfo Minfo) {
		JTMLog.logger.info("URL "+ Minfo.getProperties().get("requestID")
							+ " matched patterns "+
							Minfo.getUrlPatternsMatched());

		// As above, unknown names are skipped and the tree is cleared when no pattern receives the
		// details.
		Iterator itr = Minfo.getUrlPatternsMatched().iterator();
		boolean doNull = true;
			while (itr.hasNext()) {
				String pName = (String)itr.next();
				URLPatternData matchingUPD = (URLPatternData) UPDManager
				.getUPDTblWC().get(pName);
				if (matchingUPD != null) {
					matchingUPD.addURLInfo(Minfo);
					doNull = false;
				}
			} 
		
		if (doNull) {
			Minfo.clearURLTree();
		}
	}
}
