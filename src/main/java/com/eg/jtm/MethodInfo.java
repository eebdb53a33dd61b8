/*
 * Records one method call as a node in a call tree, with its parent, children, start and end
 * times, status, type and properties, and derives timing and error facts from that tree. Execution
 * time, exclusive time and the error count are computed on first request and then cached behind -1
 * sentinels, so calculateExclusiveTime must run on a node before its exclusive time is read
 * elsewhere. For a front-end node, calculateMinfo flags it as slow, error or external-call and
 * then fills its measure list with app name, raw URL, remote host, execution time,
 * per-sub-component totals and a flattened tree string. clearURLTree tears the whole subtree down
 * afterwards.
 */
package com.eg.jtm;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class MethodInfo {

	/**
	 * Formats with up to four decimals and never an exponent; it is used for sub-component times
	 * below 0.001, where Double.toString would switch to scientific notation, e.g. 0.0005 prints
	 * as 5.0E-4 but formats as 0.0005.
	 */
	private static final NumberFormat NoSciFormat = new DecimalFormat("0.####");
	private String type = "Unknown";
	private List children = null;
	private MethodInfo parent = null;
	private String exceptionStr = null;
	private long startTime = 0;
	private long endTime = 0;
	/**
	 * Both values are in seconds after JTMUtils.measurize and hold -1 until computed, so -1 means
	 * not yet cached.
	 */
	private double exclusiveTime = -1;
	private double executionTime = -1;
	private Map properties = null;
	private boolean dontRemove = false;
	private int status = 0; //0-starting, 1-completed successfully, 2-completed with error
	/**
	 * Set by setException and setEndTime and read by the error count, independently of status.
	 */
	boolean error = false;
	public String methodIDStr = null;
	private boolean inFrontEndComp = false; //whether this method info corresponds to a front end component - JSP, Servlet etc.
	private boolean slowURL = false;
	private boolean errorURL = false;
	/**
	 * Guards calculateMinfo so the flags and the measure list are derived at most once until
	 * reset.
	 */
	private boolean MinfoCalcd = false;
	private int numErrorSubComps = -1; //-1 indicates unintialized
	/**
	 * Column and row separators of the flattened strings built by getTree and
	 * calculateURLMeasureList; dummyVal fills the second detail column of nodes without
	 * type-specific details.
	 */
	private static final String DDCellColSep = "#=#";
	private static final String DDCellRowSep = "%*%";
	private static final String dummyVal = "-";

	/**
	 * Per-sub-component sums of exclusive time and node counts, filled by
	 * initAndPopulateTimesAndCounts and emptied again once the measure list is built.
	 */
	private Hashtable times;
	private Hashtable counts;

	/**
	 * Stays null for nodes built with the two-argument constructor; for front-end nodes it starts
	 * empty and, once computed, holds app name, raw URL, remote host, execution time,
	 * sub-component measures and the tree string in that order.
	 */
	private ArrayList URLMeasureList = null;
	
	//following attribute is used ONLY in case of a front end method
	private List urlPatternsMatched = null;
	//whether an external HTTP or web service call is in the tree
	private boolean extCallURL = false;	
	private int lineNo = -1;

	public MethodInfo(String midStr, MethodInfo parent){
		//This is only for a sub-component with no URLMeasureList
		this.methodIDStr = midStr;
		this.parent = parent;
		children = new ArrayList();
	}

	/**
	 * The patterns list is stored by reference, and clearSubTree later empties that same list.
	 */
	public MethodInfo(String midStr, MethodInfo parent, List urlPatternsMatched){
		//This is only for a front end method with URLMeasureList
		this.methodIDStr = midStr;
		this.parent = parent;
		this.urlPatternsMatched = urlPatternsMatched;
		this.children = new ArrayList();
		this.URLMeasureList = new ArrayList();
		inFrontEndComp = true;
	}

	public List getUrlPatternsMatched() {
		return urlPatternsMatched;
	}

	public void setDontRemove(boolean dontRemove){
		this.dontRemove = dontRemove;
	}

	public boolean getDontRemove(){
		return this.dontRemove;
	}

	/**
	 * Returns the text before the first '(', e.g. com.a.B.run from com.a.B.run(int); gives null
	 * when the id is null, has no '(' or starts with one.
	 */
	public String getMethodName(){
		String methodName = null;
		int cc = 0; //Opening parenthesis index
		if (methodIDStr != null){
			cc = methodIDStr.indexOf('(');
		}
		if (cc > 0){
			methodName = methodIDStr.substring(0,cc);
		}
		return methodName;
	}

	public String getRawURL(){
		//For front end sub-components, this method 
		//returns the request id property
		if (inFrontEndComp){
			// The properties map must already be set on a front-end node, since it is read without
			// a null check.
			return (String)properties.get("requestID");
		}else{
			return "";
		}		
	}

	public String getMethodIdStr(){
		return this.methodIDStr;
	}

	public List getChildMinfos(){
		return this.children;
	}

	void addChildMinfo(MethodInfo childMInfo){
		boolean addSuccess = children.add(childMInfo);
		if (!addSuccess){
			JTMLog.logger.warn("Could not add child Minfo to list. Child Minfo " + childMInfo.toSimpleString());
		}
	}

	/**
	 * ArrayList.remove matches by equals, which this class does not override, so only the same
	 * instance is removed.
	 */
	void removeChildMinfo(MethodInfo childMInfo){
		boolean removeSuccess = children.remove(childMInfo);
		if (!removeSuccess){
			JTMLog.logger.warn("Could not remove child Minfo from list. Child Minfo " + childMInfo.toSimpleString());
		}
	}

	public MethodInfo getParent(){
		return this.parent;
	}

	public void setParent(MethodInfo parentMI){
		this.parent = parentMI;
	}

	public long getStartTime(){
		return this.startTime;
	}

	/**
	 * Puts the node back into the starting status; endTime keeps its old value.
	 */
	void setStartTime(long time){
		this.startTime = time;
		this.status = 0;
	}

	public long getEndTime(){
		return this.endTime;
	}

	/**
	 * Each call overwrites both the error flag and the status, so an error recorded by
	 * setException is lost if this is later called with false.
	 */
	void setEndTime(long time, boolean isException){
		this.endTime = time;
		if (isException){
			this.error = true;
			this.status = 2;
		}else{ //Default case - Even when called with false flag param
			this.error = false;
			this.status = 1;
		}
	}

	public void setLineNo(int lineNo){
		this.lineNo = lineNo;
	}

	public int getLineNo(){
		return this.lineNo;
	}

	public double getExclusiveTime(){
		return exclusiveTime;
	}

	public String getException(){
		return this.exceptionStr;
	}

	public void setException(String msg){
		this.exceptionStr = msg;
		error = true;
	}

	public String getType(){
		return type;
	}

	public void setType(String type){
		this.type = type;
	}

	/**
	 * True only for the five exact, case-sensitive names below.
	 */
	public static boolean isFrontEndComp(String compName){
		//Currently, JTM handles even Struts and Filter as Front end/URL components
		if (compName.equals("JSP")
				|| compName.equals("HTTPSERVLET")
				|| compName.equals("GENERICSERVLET")
				|| compName.equals("STRUTS")
				|| compName.equals("FILTER")){
			return true;
		}
		return false;
	}


	/**
	 * Elapsed milliseconds are divided by 1000, so a start of 1000 and an end of 3500 give 2.5
	 * seconds before JTMUtils.measurize. Only a completed node caches its value; a running node is
	 * measured against the current clock on every call.
	 */
	public double getExecutionTime(){
		if (this.executionTime == -1){
			if (isCompleted()){
				double diffInSecs = (double)(this.endTime - this.startTime)/1000;
				this.executionTime = JTMUtils.measurize(diffInSecs); //calculate and cache execution time
				return this.executionTime;
			}else{
				//Not completed yet..but useful during slow URL and error URL notification
				double diffInSecs = (double)(System.currentTimeMillis() - this.startTime)/1000;
				return JTMUtils.measurize(diffInSecs);
			}
		}else{
			return this.executionTime; //return from cache
		}
	}

	public int getStatus(){
		return this.status;
	}

	public Map getProperties(){
		return properties;
	}

	public void setProperties(Map properties){
		this.properties = properties;
	}

	public boolean isCompleted(){
		return (status == 0 ? false : true);
	}

	/**
	 * Parent, type, properties, the URL flags and the measure list are left untouched; only the
	 * children, timings, id, exception text and cached values are reset.
	 */
	public void reset(){
		children.clear();

		startTime = 0;
		endTime = 0;
		status = 0;
		error = false;
		methodIDStr = "";
		exceptionStr = "";
		// the cached results of the old run go too
		exclusiveTime = -1;
		executionTime = -1;
		numErrorSubComps = -1;
		MinfoCalcd = false;
	}

	/**
	 * Subtracts the sum of the children's execution times from this node's own, e.g. 2.5 with
	 * children of 1.0 and 0.7 gives 0.8; a negative difference is clamped to 0.
	 */
	public double calculateExclusiveTime(){
		//This calculation is expensive and needs just to be
		//done once - the result is cached
		if (exclusiveTime != -1){
			return exclusiveTime;
		}

		double childTimes = 0;
		List children = getChildMinfos();
		int len = children.size();
		for (int i = 0; i < len; i++){
			MethodInfo childMinfo = (MethodInfo)(children.get(i));
			childTimes = childTimes + childMinfo.getExecutionTime();
		}
		exclusiveTime = JTMUtils.measurize(this.getExecutionTime() - childTimes);
		if (exclusiveTime < 0){
			exclusiveTime = 0;
		}
		return exclusiveTime;
	}

	/**
	 * Counts this node and every descendant whose error flag is set; the first result is cached,
	 * so errors marked later are not reflected until reset.
	 */
	public int getNumErrorSubComps(){
		if (numErrorSubComps == -1){ //Uninitialized
			numErrorSubComps = calculateNumErrors(this);
		}

		return numErrorSubComps;
	}

	private int calculateNumErrors(MethodInfo Minfo) {

		int count;
		if(Minfo.error){
			count = 1;
		}else{
			count = 0;
		}
		for(int i = 0; i < Minfo.children.size(); i++) {
			count += calculateNumErrors((MethodInfo)Minfo.children.get(i));
		}
		return count;

	}

	/**
	 * Both branches return the id and execution time; for a front-end node directly below the
	 * id-less root it also logs a summary at info level on every call, including calls made by
	 * printTree.
	 */
	public String toSimpleString(){
		String statusStr;
		if (this.status == 0){
			statusStr = "Starting.";
		}else if (this.status == 1){
			statusStr = "Completed successfully.";
		}else if (this.status == 2) {
			statusStr = "Completed with Execption!.";
		}else {
			statusStr = "Completed with unknown status!!!!.";
		}

		if (inFrontEndComp){
			//Logging only top-of-tree URLs during runtime
			boolean topTreeFlag = atTreeTop();
			if (topTreeFlag){
				JTMLog.logger.info(getProperties().get("requestID")
						+ " - " + getExecutionTime() + ". [ SLOW =  " + this.isSlowURL() + " ]" 
						+ " [ ERROR = " + this.isErrorURL() + " ]" 
						+ " [ Patterns = " + (this.getUrlPatternsMatched() != null ? this.getUrlPatternsMatched().toString() : "none") + " ]"
						+ " [ AT TREE TOP = " + topTreeFlag + "]"
						+ ". " + statusStr);
			}

			return (methodIDStr + " - " + getExecutionTime());
		}else{
			return (methodIDStr + " - " + getExecutionTime());
		}
	}

	/**
	 * For a slow URL without errors this gives e.g. [ SLOW URL : /a, Execution Time : 2.5 ] Num of
	 * exceptions = 0. and it needs the properties map to be set.
	 */
	public String getSimpleDetailsForURL(){
		StringBuffer detailsSB = new StringBuffer();

		detailsSB.append('[');
		
		if (isSlowURL()){
			detailsSB.append(" SLOW");
		}

		if (isErrorURL()){
			detailsSB.append(" ERROR");
		}

		detailsSB.append(" URL : " ).append(getProperties().get("requestID")).append(", ");
		detailsSB.append("Execution Time : " ).append(getExecutionTime()).append(" ]");
		detailsSB.append(" Num of exceptions = ").append(getNumErrorSubComps()).append('.');


		return detailsSB.toString();		
	}

	/**
	 * Produces a depth-first listing, one line per node, indented by one tab per level.
	 */
	public String printTree(){
		StringBuffer MISB = new StringBuffer();
		MISB.append("\n");
		MISB.append("---------------------------------------------").append('\n');
		printRecursively(MISB, this, 0);
		MISB.append("*******************************************************************************************").append('\n');
		return MISB.toString();
	}

	private void printRecursively(StringBuffer MISB, MethodInfo Minfo, int level) {

		for(int numTabs = 0; numTabs < level; numTabs++) {
			MISB.append('\t');
		}

		MISB.append("Level ").append(level).append(" ( ").append(Minfo.type).append(" ) => " );
		MISB.append(Minfo.toSimpleString());
		MISB.append("  Line No : " + Minfo.getLineNo());
		MISB.append('\n');

		ArrayList childMinfoList = (ArrayList) Minfo.getChildMinfos();

		int childLevel = level + 1;
		for(int i = 0; i < childMinfoList.size(); i++) {
			printRecursively(MISB, (MethodInfo) childMinfoList.get(i), childLevel);
		}

	}

	/**
	 * Keeps the method name and cuts every argument type to its text after the last '.', so
	 * a.B.m(java.lang.String,int) becomes a.B.m(String,int); the closing parenthesis survives
	 * because it stays attached to the last argument. An id that does not split into exactly two
	 * parts around '(' is logged and returned whole.
	 */
	public StringBuffer getShortMethodIdStr(){

		String[] methComps = methodIDStr.split("\\(");
		if (methComps.length != 2){
			JTMLog.logger.info("methodIDStr could not be shortened due to non-standard format. methodIDStr " + methodIDStr);
			return new StringBuffer(methodIDStr);
		}

		StringBuffer shortSB = new StringBuffer();
		shortSB.append(methComps[0]);

		String[] args = methComps[1].split(",");
		shortSB.append('(').append(args[0].substring(args[0].lastIndexOf('.') + 1));
		for (int i = 1; i < args.length; i++){
			shortSB.append(',').append(args[i].substring(args[i].lastIndexOf('.') + 1));
		}

		return shortSB;
	}

	/**
	 * Flattens the tree depth-first into rows separated by %*%, each row being index, detail
	 * columns, type, start time and end time joined by #=#.
	 */
	private String getTree() {
		StringBuffer MISB = new StringBuffer();
		printNodes(MISB, this, "0");
		return MISB.toString();
	}

	/**
	 * Columns are percent of the root's execution time, execution time, exclusive time, two
	 * type-specific values and the short method id; a node taking 0.5 of a 2.0 root gives 25.0.
	 * Exclusive time comes from the cache, so it is -1 unless calculateExclusiveTime has run on
	 * that node.
	 */
	private StringBuffer getNodeLabelAndURLParam(MethodInfo nodeMinfo){

		String subCompType = nodeMinfo.getType();
		double nodeExecTime = nodeMinfo.getExecutionTime(); 
		double nodeExclTime = nodeMinfo.getExclusiveTime();
		double pctExecTime =  JTMUtils.measurize((nodeExecTime * 100 / this.getExecutionTime()),2);

		StringBuffer detailsSB = new StringBuffer();
		detailsSB.append(pctExecTime);
		detailsSB.append(DDCellColSep).append(nodeExecTime);
		detailsSB.append(DDCellColSep).append(nodeExclTime);
		detailsSB.append(DDCellColSep);
		// SQL nodes show a heading derived from the statement, then the full statement.
		if (subCompType.equals("SQL")){
			String sqlStmt = (String)nodeMinfo.getProperties().get("sqlStmt");
			String sqlHeading = JTMUtils.getQueryHeading(sqlStmt);
			detailsSB.append(sqlHeading);
			detailsSB.append(DDCellColSep).append(sqlStmt);
		}else if (subCompType.equals("EXCEPTION")){
			String excpnStr = (String)nodeMinfo.getProperties().get("EXCEPTION");
			if ((excpnStr != null) && (excpnStr.length() > 0)){
				// The heading is the text before the ?^? marker; the full string follows in the
				// next column.
				detailsSB.append(excpnStr.substring(0, excpnStr.indexOf("?^?")));
				detailsSB.append(DDCellColSep);
				detailsSB.append(excpnStr);
			}
		}else if(subCompType.equals("HTTP")){
			Map httpMap = nodeMinfo.getProperties();
			String extUrl = (String)httpMap.get("EXTURL");
			String requestMethod = (String)httpMap.get("METHOD");
			detailsSB.append(extUrl);
			detailsSB.append(DDCellColSep).append(requestMethod);
		}else if(subCompType.equals("WEBSERVICE")){
			Map webServiceMap = nodeMinfo.getProperties();
			//The target URL and the operation name are shown for web service calls
			final String operationName = (String)webServiceMap.get("OperationName");
			final String targetName = (String)webServiceMap.get("TargetUrl");
			detailsSB.append(targetName);
			detailsSB.append(DDCellColSep).append(operationName);
		}else{
			// Other types repeat the short method id and put the placeholder in the second column.
			detailsSB.append(nodeMinfo.getShortMethodIdStr());
			detailsSB.append(DDCellColSep).append(dummyVal);
		}

		detailsSB.append(DDCellColSep).append(nodeMinfo.getShortMethodIdStr());
		return detailsSB;
	}

	/**
	 * Each child index appends its position to the parent's, so the root is 0, its second child
	 * 0.1 and that child's first child 0.1.0.
	 */
	private void printNodes(StringBuffer MISB, MethodInfo Minfo, String idx) { //'idx' is the dotted position of the node in the tree
		MISB.append(idx);
		MISB.append(DDCellColSep).append(getNodeLabelAndURLParam(Minfo));
		MISB.append(DDCellColSep).append(Minfo.getType());
		MISB.append(DDCellColSep).append(Minfo.getStartTime());
		MISB.append(DDCellColSep).append(Minfo.getEndTime());
		ArrayList childMinfoList = (ArrayList) Minfo.getChildMinfos();

		for(int i = 0; i < childMinfoList.size(); i++) {
			MISB.append(DDCellRowSep);
			printNodes(MISB, (MethodInfo) childMinfoList.get(i), (idx + '.' + Integer.toString(i)));
		}
	}

	/**
	 * Slow means an execution time strictly above the UPDManager threshold; error means an
	 * EXCEPTION node anywhere in the tree, this node included; external call means an HTTP or
	 * WEBSERVICE node in the same way. The measure list is built only if at least one flag holds.
	 */
	public void calculateMinfo() {
		if (!MinfoCalcd){
			if (this.getExecutionTime() > UPDManager.getSlowURLThreshold()){ 
				slowURL = true;
			}

			if (isCompTypeInTree(this, "EXCEPTION")){
				errorURL = true;
			}

			if (isCompTypeInTree(this, "HTTP") || isCompTypeInTree(this, "WEBSERVICE")){
				extCallURL = true;
			}

			//Should be computed for any of slow, error, or ext call URL
			if (isSlowURL() || isErrorURL() || isExtCallURL()){
				this.calculateURLMeasureList();
			}
			MinfoCalcd = true;
		}
	}

	public boolean isExtCallURL() {
		return extCallURL;
	}

	public boolean isSlowURL(){
		return slowURL;
	}

	public boolean isErrorURL(){
		return errorURL;
	}

	/**
	 * Returns null for nodes built without a measure list. An error URL below the tree top has its
	 * list dropped for good. Otherwise an empty list is computed here only when calculateIfEmpty
	 * is true; clearSubTree passes false, so teardown never triggers the computation.
	 */
	public List getURLMeasureList(boolean calculateIfEmpty){

		if (isErrorURL() && !atTreeTop()){
			//MIList for child error URLs should and can be cleaned up.
			if (URLMeasureList != null){
				URLMeasureList = null;
			}
		}else if ((URLMeasureList != null) && (URLMeasureList.size() == 0)){
			//Calculate only during actual use
			if (calculateIfEmpty){
				calculateURLMeasureList();
			}
		}

		return URLMeasureList;
	} 

	/**
	 * Needs a front-end node whose requestID holds the raw URL and the app name joined by
	 * PropsManager.requestIDSep. Any exception, such as a requestID without the separator, is
	 * logged with the raw URL and leaves the list holding only the entries added before it.
	 */
	private void calculateURLMeasureList(){
		try{
			initAndPopulateTimesAndCounts();

			String[] splitRawURL = this.getRawURL().split(PropsManager.requestIDSep); 
			URLMeasureList.add(splitRawURL[1]); //appName
			URLMeasureList.add(splitRawURL[0]); //rawURL

			URLMeasureList.add(this.properties.get("remoteHost"));
			URLMeasureList.add(Double.valueOf(this.getExecutionTime()));

			//Sub component Measures - Name1#=#Time1#=#Count1 %*% Name2#=#Time2#=#Count2 %*% ...
			StringBuffer subCompMeasuresSB = new StringBuffer();
			//Handling the first element without a row separator
			int count = 0;
			double timeVal = 0;
			String subCompName = PropsManager.subCompNames[0];
			if (!subCompName.equals("ALL_URLS") && !subCompName.equals("SLOW_URLS") && !subCompName.equals("ERROR_URLS")){
				count = ((Integer)counts.get(subCompName)).intValue();
				if (count > 0) { //Need to put only executed sub component data
					subCompMeasuresSB.append(subCompName).append(DDCellColSep);
					timeVal = ((Double)times.get(subCompName)).doubleValue();
					// Values below 0.001 go through NoSciFormat, so 0.0005 is written as 0.0005
					// and 0.00001 as 0.
					if (timeVal < 0.001){
						subCompMeasuresSB.append(NoSciFormat.format(timeVal));
					}else{
						subCompMeasuresSB.append(timeVal);
					}
					subCompMeasuresSB.append(DDCellColSep).append(count);
				}
			}


			// The same three URL category names are skipped because they have no entries in the
			// tables.
			for (int i = 1; i < PropsManager.subCompNames.length; i++){
				subCompName = PropsManager.subCompNames[i];
				//Non sub components like ALL_URLS and SLOW_URLS and ERROR_URLS are ignored 
				if (!subCompName.equals("ALL_URLS") && !subCompName.equals("SLOW_URLS") && !subCompName.equals("ERROR_URLS")){
					count = ((Integer)counts.get(subCompName)).intValue();
					if (count > 0) { //Need to put only executed sub component data
						// subCompNames[0] is ALL_URLS, so the first measure may come from this loop
						if (subCompMeasuresSB.length() > 0){
							subCompMeasuresSB.append(DDCellRowSep);
						}
						subCompMeasuresSB.append(subCompName).append(DDCellColSep);
						timeVal = ((Double)times.get(subCompName)).doubleValue();
						if (timeVal < 0.001){
							subCompMeasuresSB.append(NoSciFormat.format(timeVal));
						}else{
							subCompMeasuresSB.append(timeVal);
						}
						subCompMeasuresSB.append(DDCellColSep).append(count);
					}
				}
			}

			URLMeasureList.add(subCompMeasuresSB.toString());
			URLMeasureList.add(this.getTree());

			// Emptying the tables lets a later call rebuild them from the current tree.
			clearSupplementaryData();

		}catch(Exception e){
			JTMLog.logger.error("Raw URL is " + getRawURL(), e);
		}
	}

	private void clearSupplementaryData(){
		times.clear();
		counts.clear();
	}

	/**
	 * Seeds every sub-component name except the three URL categories with 0.0 and 0, then walks
	 * the tree; the seeding means the casts in calculateURLMeasureList find a value for each name
	 * they read.
	 */
	private void initAndPopulateTimesAndCounts(){

		//Populated only when both tables are missing or empty
		if (((times == null) || (times.size() == 0)) && ((counts == null) || (counts.size() == 0))){
			times = new Hashtable();
			counts = new Hashtable();
			for (String subCompName : PropsManager.subCompNames){

				//ALL_URLS, SLOW_URLS and ERROR_URLS are not sub component names
				if ((subCompName.equals("ALL_URLS")) || (subCompName.equals("SLOW_URLS")) || (subCompName.equals("ERROR_URLS"))){
					continue;
				}

				times.put(subCompName, new Double(0));
				counts.put(subCompName, new Integer(0));
			}

			parseMinfoAndCalc(times, counts, this);
		}
	}

	/**
	 * Adds each node's exclusive time to the bucket of its type and counts the node, visiting the
	 * root and every descendant; a JSP root over two SQL children with exclusive times 0.2 and 0.3
	 * yields SQL 0.5 and count 2. A node's type must be one of the seeded names for its bucket
	 * lookup to find a value.
	 */
	private void parseMinfoAndCalc(Hashtable times, Hashtable counts, MethodInfo Minfo) {

		double exclTime = Minfo.getExclusiveTime();
		String subCompName = Minfo.getType();
		if ((subCompName == null) || (times == null)){
			return;
		}

		double subCompTime = (Double) times.get(subCompName);
		subCompTime += exclTime;
		times.put(subCompName, new Double(JTMUtils.measurize(subCompTime)));
		int subCompCount = (Integer) counts.get(subCompName);
		subCompCount++;
		counts.put(subCompName, new Integer(subCompCount));
		ArrayList children = (ArrayList) Minfo.getChildMinfos();
		for(int i = 0; i < children.size(); i++) {
			parseMinfoAndCalc(times, counts, (MethodInfo) children.get(i));
		}

	}

	/**
	 * True only when the parent exists, has a null id and has no parent itself, that is when this
	 * node hangs directly under the root.
	 */
	private boolean atTreeTop(){
		//The front end component Minfo is child of URLComp Minfo. So, the test is for the URLComp Minfo
		if (parent == null){
			return false;
		}else if ((parent.methodIDStr == null) && (parent.parent == null)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Depth-first search that stops at the first node, this one included, whose type exactly
	 * equals the searched type.
	 */
	private boolean isCompTypeInTree(MethodInfo MI, String searchedCompType) {

		if (MI.type.equals(searchedCompType)){
			return true;
		}

		ArrayList children = (ArrayList) MI.getChildMinfos();
		if ((children != null) && children.isEmpty()){
			return false; 
		}

		for(int i = 0; i < children.size(); i++) {
			if (MI.isCompTypeInTree((MethodInfo) children.get(i), searchedCompType)){
				return true;
			}
		}

		return false;
	}

	/**
	 * Works bottom-up: the children are cleared before this node's own child list is emptied, and
	 * then its measure list, properties and parent link are dropped. The property map and pattern
	 * list are the objects handed in through setProperties and the constructor, so any other
	 * holder of them sees them emptied.
	 */
	void clearSubTree(MethodInfo MI) {

		ArrayList MIList;
		ArrayList MIURLsList;
		Map props;

		MIList = (ArrayList) MI.getChildMinfos();
		for(int i = 0; i < MIList.size(); i++) {
			clearSubTree((MethodInfo)MIList.get(i));
		}

		MIList.clear();
		MIList = null;
		MIURLsList = (ArrayList) MI.getURLMeasureList(false);
		if (MIURLsList != null) {
			MIURLsList.clear();
			MIURLsList = null;
		}
		props = MI.getProperties();
		if (props != null) {
			props.clear();
			props = null;
		}
		MI.parent = null;

		if (MI.urlPatternsMatched != null) {
			//clear() only removes the referenced elements from the list. 
			//The list itself will only be cleaned.
			MI.urlPatternsMatched.clear();
		}
	}

	/**
	 * Leaves this node with no children and no parent, and with emptied property and pattern
	 * collections.
	 */
	public void clearURLTree(){
		clearSubTree(this);
	}

}
