package com.eg.jtm;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/******************************************************
 * PropsManager manages the various config / control props
 * that JTM uses. It reads and maintains various properties in
 * conjunction with the UPDManager on receiving update requests from
 * the agent.
 * 
 ******************************************************/

public class PropsManager implements Runnable
{
    //Loading various properties included in JTM
	
	public static final String requestIDSep = " @ ";    // separates the "requesterID"
												                              // from the call and query string

	public static int Max_Slow_URLs = 10;
	public static int Max_Error_URLs = 10;
	public static double Meth_Exec_CutOff = 0.0;

	public static String EG_JTM_HOME = "";    // agent provided home dir
	
	public static int JTM_Port = -1;   // socket port to talk to the remote JTM monitor
	                                                    // uninitialized at start

	public static int prev_JTM_Port = -1;  // prev port to talk to the remote JTM monitor
							    
	public static InetAddress DesigAgtInetAddr; // JTM will talk only to this designated agt
	
	public static boolean useDesigAgtOnly = false; // talk only to the desginated agent
									  
	public static boolean portChanged = false;        // flag to indicate change in port no
												                   // of the designated agent

	public static boolean measPeriodChanged = false;  // flag to indicate interactive setting 
									                                  // of measurement period

	public static boolean desigAgtChanged = false;    // flag to indicate change in the
									                  // designated agt 
	
	public static  boolean isAutoURLPatternDiscovery = true;
	public static double Slow_URL_Threshold;
	
	public static  long egMeasPeriod;
	
	public static long RASwitchOverCutoff;

	public static Vector excludeCharsList = new Vector();
	public static Hashtable patternTbl = new Hashtable();

	// Filtered patterns used to exclude urls from ALL urls / ALL poller / other pollers, e.g. JSP poller
	public static Vector FilteredPatternsList = new Vector();
	
  //Enumeration of the different poller types. 
  //IMPT: Note that the ordinal positions (0, 1, 2, in this case) are significant
  // ALL_URLS is index 0, SLOW_URLS is index 1, ERROR_URLS is 2 
  //... and so on.

	public static final String [] subCompNames ={"ALL_URLS", "SLOW_URLS", "ERROR_URLS", "FILTER", "JSP", 
		  "HTTPSERVLET", "GENERICSERVLET", "JDBC","SQL","EXCEPTION","STRUTS","NATIVE","RMI","JAXM","EMAIL", 
		  "EJB", "JNDI", "JXTA" , "POJO", "HTTP", "WEBSERVICE"};
	
  // specifies the order in which the properties are received from the agent
	public static final String [] propsOrder = { "URL_Pattern_Discovery_Mode", "URL_Patterns", "Max_URL_Segments",
	                                         "Filtered_URL_Patterns", "Slow_URL_Threshold", "Method_Exec_CutOff", 
	                                         "Max_Slow_URLs_Per_Test_Period", "Max_Error_URLs_Per_Test_Period", "egMeasPeriod"
	                                        };

	public static Properties JTMProps;
	
	public static boolean TalkingToAgent = true;
	
	private static boolean JTM_Enabled = false;
	
	public static boolean showUrlInStdOut = false;
	
	public static double queryLimit = 2; 
	
	public static boolean isCutOffSql = true;
	
	public static boolean jtmDebugEnabled = false;
	
	public static int URLLevel = 2; 

	public static String urlPatternMode = "Auto"; 
	
	public static int lazyTimeInseconds = 180; 
	
	public static String prevURLPatternMode = "Auto" ; 
	
	private static int maxTraceLines = 200;
	
	private static boolean pojoTrack = false;

	private static long pojoTracePeriod = 10000;
	
	/**
	 * pojoTracePeriod is declared above, so this starts at 10000 ms without any slow URL threshold
	 * added.
	 */
	private static long maxTracePeriod = pojoTracePeriod;
	
	private static long maxSQLTraceCount = 3000;
	
	// By default 10 lines of the exception stack trace are captured
	private static int maxExceptionLineCount = 10;
	
	public static final String MAX_POJO_CALL_TRACE_COUNT = "MAX_POJO_CALL_TRACE_COUNT";
	
	public static final String MAX_POJO_CALL_TRACE_TIME = "MAX_POJO_CALL_TRACE_TIME";
	
	public static final String MAX_SQL_QUERY_COUNT = "MAX_SQL_QUERY_COUNT";

	public static String Chars_TO_Exclude = "Chars_TO_Exclude";
	
	// Property naming the exceptions to be ignored
	private static final String IGNORE_EXCEPTIONS = "IGNORE_EXCEPTIONS";
	
	/** 
	 * This Property defines the exception stack trace length to be captured.
	 */
	private static final String MAX_EXCEPTION_TRACE_LINE_COUNT = "MAX_EXCEPTION_TRACE_LINE_COUNT";

	/**
	 * List of exception classes (in string format) to be ignored
	 */
	private static ArrayList ignoreExceptionList = new ArrayList();
	
	public static File connPropsFile;
	
	public static File logPropsFile;
	
	public static File otherPropsFile;

	public static String connPropsFileName;
	
	public static String logPropsFileName;

	public static String otherPropsFileName;
	
	private final static Double invalidDouble; 
	
	private final static Long invalidLong; 
	
	private final static Integer invalidInteger; 
	
	static {
		// Class loading starts with JTM disabled and prints that state to standard output.
		resetJTMEnabled();
		// -1 is the value the is*PropUpdated checks below treat as invalid.
		invalidDouble = new Double(-1) ;
		invalidLong = new Long(-1);
		invalidInteger = new Integer(-1);
	}
	
	/**
	 *  set default property values and initialize JTMProps Object
	 */
	public static void initProps() {
		Properties defaultProps = new Properties();
		
		defaultProps.put("Slow_URL_Threshold", "3.0");
		defaultProps.put("egMeasPeriod", "300");
		defaultProps.put("URL_Pattern_Discovery_Mode", "Auto");
		defaultProps.put("URL_Patterns", "None");
		defaultProps.put("Max_URL_Segments", "2");
		defaultProps.put("Filtered_URL_Patterns", "None");
		defaultProps.put("Method_Exec_CutOff", "0.05");
		defaultProps.put("Max_Slow_URLs_Per_Test_Period", "10");
		defaultProps.put("Max_Error_URLs_Per_Test_Period", "10");
		defaultProps.put(PropsManager.MAX_POJO_CALL_TRACE_COUNT, "200");
		// This default is in seconds, so it matches the 10000 ms initial pojoTracePeriod.
		defaultProps.put(PropsManager.MAX_POJO_CALL_TRACE_TIME, "10");
		defaultProps.put(PropsManager.MAX_SQL_QUERY_COUNT, "3000");
		// The Java literal "\\" is a single backslash.
		defaultProps.put(PropsManager.Chars_TO_Exclude, "\\");
		defaultProps.put(PropsManager.MAX_EXCEPTION_TRACE_LINE_COUNT,"10");
		// The defaults are strings, because Properties.getProperty returns null for any other
		// value. They are a fallback table: values loaded from file or set later override them,
		// and Properties.store writes only those overriding entries, never the defaults.
		JTMProps = new Properties(defaultProps) ;
	}
	
	/**
	 * loads the properties from the jtmOther.props file
	 */
	public static void loadPropsFromFile() {
		try (InputStream in = new BufferedInputStream(new FileInputStream(
				otherPropsFileName))) {
			// Requires initProps and setPropFileNames to have run. Loaded entries are merged over
			// any existing ones. If the file is missing or unreadable, this logs a warning and the
			// existing values stay.
			JTMProps.load(in);
			JTMLog.logger.info("Using the following parameters from file "
					+ otherPropsFileName);
			JTMLog.logger.info(JTMProps.toString());
		} catch (FileNotFoundException fnfe) {
			JTMLog.logger.warn(" JTM props file not found.", fnfe);
		} catch (IOException ioe) {
			JTMLog.logger.warn(
					" IOException while trying to read from JTM props file ",
					ioe);
		}
	}

	/**
	 * handle the properties updates from the agent.
	 * 
	 * @param CliList -
	 *            list of property changes.
	 */
	public static void handlePropChangesFromTest(ArrayList CliList) {

		boolean propsUpdated = false;

		JTMLog.logger.info("Received props from agent: " + CliList);

		String currPropVal = null; // temp variable for new prop val

		// URL pattern discovery mode... auto or static..
		currPropVal = (String) CliList.get(0);

		// Values are read by position, so CliList must hold at least nine entries in propsOrder
		// order, or get throws IndexOutOfBoundsException. The discovery mode is handled first
		// because the pattern step below reads isAutoURLPatternDiscovery.
		if (isStringPropUpdated(propsOrder[0], currPropVal)) {
			UPDManager.setURLPatternDiscoveryMode(currPropVal);
			propsUpdated = true;
		}
		
		// URL patterns
		currPropVal = (String) CliList.get(1);

		// In auto discovery mode the agent's patterns are replaced by "None", so URL_Patterns is
		// stored as "None" and the valid-pattern flag below is set to false.
		if (isAutoURLPatternDiscovery) {
		  currPropVal = "None"; 
		} 
			if (isStringPropUpdated(propsOrder[1],  
					cleanupPatternStr(currPropVal, true))) {
				UPDManager.updatePatternData(currPropVal);
				propsUpdated = true;
			}
			
			// lets the UI reset the patterns with an empty ("none") value
			if (currPropVal != null &&  currPropVal.trim().length() > 0) {
			    if (currPropVal.equalsIgnoreCase("none")) {
			    	UPDManager.setValidPattern(false);
			    } else {
			    	UPDManager.setValidPattern(true);
			    }
			    propsUpdated = true;
			}
		
		// url level
			currPropVal = (String) CliList.get(2);
			if (isIntegerPropUpdated(propsOrder[2], currPropVal)) {
				UPDManager.setNoOfURLSegments(currPropVal);
				propsUpdated = true;
			}	

			
			// Filtered_URL_Patterns-> Do not show these patterns on the ALL_URLS poller
			currPropVal = (String) CliList.get(3);

			if (isStringPropUpdated(propsOrder[3], 
					cleanupFilteredPatternStr(currPropVal))) {
				UPDManager.updateFilteredPatternsTbl(currPropVal);
				propsUpdated = true;
			}
		// slow url threshold
		currPropVal = (String) CliList.get(4);
		if (isDoublePropUpdated(propsOrder[4], currPropVal)) {
            UPDManager.setSlowURLThreshold(currPropVal);
            propsUpdated = true;
		}

    //method exec cutoff 
		currPropVal = (String) CliList.get(5);
		if (isDoublePropUpdated(propsOrder[5], currPropVal)) {
            UPDManager. setMethExecCutOff(currPropVal);
            propsUpdated = true;
		}
		//MaxSlowURLLimit 
		currPropVal = (String) CliList.get(6);
		if (isIntegerPropUpdated(propsOrder[6], currPropVal)) {
            UPDManager.setMaxSlowURLs(currPropVal);
            propsUpdated = true;
		}
    //Max_Error_URL_Limit
		currPropVal = (String) CliList.get(7);
		if (isIntegerPropUpdated(propsOrder[7], currPropVal)) {
            UPDManager.setMaxErrorURLs(currPropVal);
            propsUpdated = true;
		}
		
		//egMeasPeriod 
		currPropVal = (String) CliList.get(8);
		if (isLongPropUpdated(propsOrder[8], currPropVal)) {
			UPDManager.setEgMeasPeriod(currPropVal);
			propsUpdated = true;
		}
		
		// ensure that stale references /values are discarded.
		CliList.clear();  							      

		// (asynchronously) store the changed props
		if (propsUpdated) {
			  (new Thread(new PropsManager(), "storeJTMProps")).start();
    }
  }

	/**
	 * Apply the values of the JTMProps Object to the JTM local variables
	 * 
	 */
	public static void applyJTMProps() {
		UPDManager.setSlowURLThreshold(JTMProps.getProperty("Slow_URL_Threshold"));
		UPDManager.setEgMeasPeriod(JTMProps.getProperty("egMeasPeriod"));
		prevURLPatternMode = JTMProps.getProperty("URL_Pattern_Discovery_Mode");
		UPDManager.setURLPatternDiscoveryMode(prevURLPatternMode);
		// The discovery mode is applied just above, before this branch reads
		// isAutoURLPatternDiscovery. Only one of URL_Patterns or Max_URL_Segments is applied,
		// depending on the mode.
		if (!isAutoURLPatternDiscovery) {
			UPDManager.updatePatternData(JTMProps.getProperty("URL_Patterns"));
		} else {
			UPDManager.setNoOfURLSegments(JTMProps.getProperty("Max_URL_Segments"));
		}
		UPDManager.setMethExecCutOff(JTMProps.getProperty("Method_Exec_CutOff"));
		UPDManager.updateFilteredPatternsTbl(JTMProps.getProperty("Filtered_URL_Patterns"));
		UPDManager.setMaxSlowURLs(JTMProps.getProperty("Max_Slow_URLs_Per_Test_Period"));
		UPDManager.setMaxErrorURLs(JTMProps.getProperty("Max_Error_URLs_Per_Test_Period"));
		updateOtherJTMProps();
	}
	
	public static void updateOtherJTMProps() {
		String sqlCutOffString = JTMProps.getProperty("CutOffSQL");
		// Only "false", in any case, turns SQL cutoff off. A missing, blank or other value leaves
		// it on.
		if (sqlCutOffString != null && sqlCutOffString.length() > 0 && sqlCutOffString.equalsIgnoreCase("false")) {
			isCutOffSql = false;
		} else {
			isCutOffSql = true;
		}

		String lazyTimePeriod = JTMProps.getProperty("LazyTimePeriod");
			// A missing or blank value keeps the current lazy time. An unparsable value resets it
			// to 180 seconds. Negative values are accepted as given.
			if (lazyTimePeriod != null && lazyTimePeriod.length() > 0) 
			{
				try 
				{
					lazyTimeInseconds = Integer.parseInt(lazyTimePeriod);
				} catch (Exception e) 
				{
					lazyTimeInseconds = 180;
				}
			} 
		
		String pojoTraceCount = JTMProps.getProperty(PropsManager.MAX_POJO_CALL_TRACE_COUNT);
		if (pojoTraceCount != null && pojoTraceCount.length() > 0) {
			try {
				int pojoCallCount = Integer.parseInt(pojoTraceCount);
				// A negative count is taken as its absolute value, e.g. "-50" gives 50.
				pojoCallCount = Math.abs(pojoCallCount);
				int currentValue = getMaxTraceLines();
				if (currentValue != pojoCallCount) {
					setMaxTraceLines(pojoCallCount);
				}
			} catch (Exception e) {
				// On a parse failure the current value is set again, which leaves it unchanged and
				// only logs it.
				setMaxTraceLines(maxTraceLines);
			}

		}

		String pojoTraceMaxTime = JTMProps.getProperty(PropsManager.MAX_POJO_CALL_TRACE_TIME);
		if (pojoTraceMaxTime != null && pojoTraceMaxTime.length() > 0) {
			try {
				int pojoCallTime = Integer.parseInt(pojoTraceMaxTime);
				pojoCallTime = Math.abs(pojoCallTime);
				// The property is in seconds and the stored period in milliseconds, e.g. 10
				// becomes 10000. The long literal keeps the product from overflowing int.
				long modifiedValue = pojoCallTime * 1000l;
				long currentValue = getPOJOTracePeriod();
				if (currentValue != modifiedValue) {
					setPOJOTracePeriod(pojoCallTime);
				}

			} catch (Exception e) {
				// On a parse failure the period goes back to 10 seconds.
				setPOJOTracePeriod(10);
			}

		}

		String sqlTraceCount = JTMProps.getProperty(PropsManager.MAX_SQL_QUERY_COUNT);
		if (sqlTraceCount != null && sqlTraceCount.length() > 0) {
			try {
				long sqlCallCount = Long.parseLong(sqlTraceCount);
				sqlCallCount = Math.abs(sqlCallCount);
				long currentValue = getMaxSQLTraceCount();
				if (currentValue != sqlCallCount) {
					setMaxSQLTraceCount(sqlCallCount);
				}
			} catch (Exception e) {
				// On a parse failure the count goes back to 3000.
				setMaxSQLTraceCount(3000);
			}

		}

		// Set the chars to exclude and which is used to exclude the urls that
		// contains
		// these chars.
		String charToExclude = JTMProps
				.getProperty(PropsManager.Chars_TO_Exclude);
		HashSet tempCharExcludeList = new HashSet();
		if (charToExclude != null && charToExclude.length() > 0) {

			String[] patterns = charToExclude.split(",");

			// A value made only of commas, e.g. ",,", splits to a zero-length array and adds
			// nothing. Entries are not trimmed, so "a, b" yields "a" and " b", and "a,,b" yields
			// an empty entry.
			if (patterns.length != 0) {

				for (int i = 0; i < patterns.length; i++) {

					String pattern = patterns[i];

					tempCharExcludeList.add(pattern);
				}

				JTMLog.logger
						.info("Exclude the URLs that contanis the chars from the list "
								+ tempCharExcludeList);

			}

		}

		// copying the temp char exclude list to final exclude list
		excludeCharsList.clear();
		// The list is always replaced, so a missing or blank property clears it. The HashSet drops
		// duplicates and does not keep the configured order.
		excludeCharsList.addAll(tempCharExcludeList);

		tempCharExcludeList = null;

		
		String ignoreExceptions = JTMProps
				.getProperty(PropsManager.IGNORE_EXCEPTIONS);
		if (ignoreExceptions != null && ignoreExceptions.length() > 0) {

			// Entries are trimmed and duplicates dropped, keeping first-seen order. Matching in
			// isExceptionMatchedIgnoreExceptionList is exact and case-sensitive.
			String[] exceptions = ignoreExceptions.split(",");
			ArrayList temporaryIgnoreExceptionList = new ArrayList();

			for (String exception : exceptions) {

				if (!(temporaryIgnoreExceptionList.contains(exception.trim())))
					temporaryIgnoreExceptionList.add(exception.trim());
			}

			// Removing previous list values and setting the new values
			ignoreExceptionList.clear();
			ignoreExceptionList.addAll(temporaryIgnoreExceptionList);
			temporaryIgnoreExceptionList = null;
		} else {
			ignoreExceptionList.clear();
		}

		/**
		 * set the max lines to trace through exception stack trace
		 */
		String maxExceptionLines = JTMProps.getProperty(PropsManager.MAX_EXCEPTION_TRACE_LINE_COUNT);
		if(maxExceptionLines != null && maxExceptionLines.length() > 0){
			try
			{
				int maxStackLineCount = Integer.parseInt(maxExceptionLines);

				int currentValue = getMaxExceptionLineCount();
				
				if(currentValue != maxStackLineCount){
					// Counts below 10 are raised to 10, except -1, which is kept as given: 5
					// becomes 10, -1 stays -1 and -3 becomes 10. Nothing is set when the value
					// equals the current one.
					if(maxStackLineCount != -1 && maxStackLineCount < 10)
						setMaxExceptionLineCount(10);
					else
						setMaxExceptionLineCount(maxStackLineCount);
		
				}

			}catch(Exception e){
				// On a parse failure the count goes back to 10.
				setMaxExceptionLineCount(10);
				JTMLog.logger.warn("[PropsManager - updateOtherProps ] parsing Exception : " + e);
			}
		}
	}

	/**
	 * thread to store the JTM props in the background
	 *  
	 */
	public void run()
	{
	  	storeProps();
	}

  
	/**
	 * synchronized method to store the JTM  props to disk.
	 * 
	 */
  public synchronized static void storeProps() 
  {
	  // The whole file is rewritten from JTMProps. Failures are logged, not thrown, and errors on
	  // close are ignored.
	  BufferedOutputStream bos = null;
	  try
	  {

		bos = new BufferedOutputStream(
			  new FileOutputStream(otherPropsFileName));
		JTMProps.store(bos, "Contains the configuration for Examplesoft Java Transaction Monitor");
		JTMLog.logger.info("JTM parameter changes saved to " + otherPropsFileName);
  		
	  }
	  catch (Exception e)
	  {
		  JTMLog.logger.error("[PropsManager] Exception in the method 'storeProps' ", e);
	  }
	  finally 
	  {
		  if (bos != null) {
			  try {bos.close();} catch (IOException ioe) {}
		  }
	  }
  }
	
  /**
	 * configure the values for the properties file 
 	 */
	public static void setPropFileNames() {
		connPropsFileName = EG_JTM_HOME + File.separatorChar + "jtmConn.props";
		connPropsFile = new File(connPropsFileName);
		logPropsFileName = EG_JTM_HOME + File.separatorChar + "jtmLogging.props";
		logPropsFile = new File(logPropsFileName);
		otherPropsFileName = EG_JTM_HOME + File.separatorChar + "jtmOther.props";
		otherPropsFile = new File(otherPropsFileName);
	}
	
	/**
	 * check whether the given file obj is an existing, non-empty file
	 * @param propsFile - File object
	 * @return boolen - true if the given file exists, is a file and is not empty, false otherwise.
	 */
	public static boolean isPropsFileValid(File propsFile)
	{
		boolean retBool = false;
		if(propsFile != null)
		{
			// A zero-length file counts as invalid, just like a missing file or a directory.
			retBool = propsFile.exists() && propsFile.isFile()
					&& propsFile.length() != 0;
		}
		return retBool;
	}

	/**
	 * 
	 * @param propName -
	 *            Property name
	 * @param currValStr -
	 *            current value (string) received from agent for this property
	 * @return boolean -
	 *         true, if the value of any property of the type String is updated
	 */
	private static boolean isStringPropUpdated(String propName,
			String currValStr) {
		if (currValStr == null) {
			return false; // nothing to do, wrong values (empty) from agent
		}

		// Only the empty string counts as blank. A whitespace-only value such as " " is stored.
		// The comparison with the stored value is exact and case-sensitive.
		if (currValStr.length() != 0) {
			String prevValStr = JTMProps.getProperty(propName);
			if (!currValStr.equals(prevValStr)) {
				// indicate change to JTM monitor UI / stats
				JTMProps.setProperty(propName, currValStr);
				JTMLog.logger.info("Updated param " + propName + " with "
						+ currValStr);
				return true;
			}
			// current value and previous value matched. No update.
			return false;
		}
		else {
			JTMLog.logger.warn("Cannot update property " + propName + " with blank value.");
			return false;
		}
	}

	/**
	 * 
	 * @param propName -
	 *            Property name
	 * @param currValStr -
	 *            current value (string) received from agent for this property
	 * @return boolean -
	 *         true, if the value of any property of the type Double is updated
	 */
	private static boolean isDoublePropUpdated(String propName,
			String currValStr) {

		if (currValStr == null) {
			return false; // nothing to do, wrong values from agent
		}
		Double currVal = JTMUtils.String2Double(currValStr);
		String prevValStr = JTMProps.getProperty(propName);
		Double prevVal = JTMUtils.String2Double(prevValStr);

		if (!currVal.equals(invalidDouble)) {
			if (!currVal.equals(prevVal)) {
				// indicate change to JTM monitor UI / stats
				JTMProps.setProperty(propName, currValStr);
				JTMLog.logger.info("Updated prop " + propName + " with "
						+ currValStr);
				return true;
			} else {
				// current value and previous value matched. No update.
				return false;
			}
		} else {
			JTMLog.logger.warn("Value from manager for prop " + propName + "("
					+ currValStr + ") was invalid. Using previous value ("
					+ prevValStr + ")");
			return false;
		}
	}

	/**
	 * 
	 * @param propName -
	 *            Property name
	 * @param currValStr -
	 *            current value (string) received from agent for this property
	 * @return boolean -
	 *         true, if the value of any property of the type Long is updated
	 */
	private static boolean isLongPropUpdated(String propName,
			String currValStr) {

		if (currValStr == null) {
			return false; // nothing to do, wrong values from agent
		}
		String prevValStr = JTMProps.getProperty(propName);
		Long prevVal = JTMUtils.String2Long(prevValStr);
		Long currVal = JTMUtils.String2Long(currValStr);

		if (!currVal.equals(invalidLong)) {
			if (!currVal.equals(prevVal)) {
				// indicate change to JTM monitor UI / stats
				JTMProps.setProperty(propName, currValStr);
				JTMLog.logger.info("Updated prop " + propName + " with "
						+ currValStr);
				return true;
			} else {
				// current value and previous value matched. No update.
				return false;
			}
		} else {
			JTMLog.logger.warn("Value from manager for prop " + propName + "("
					+ currValStr + ") was invalid. Using previous value ("
					+ prevValStr + ")");
			return false;
		}
	}
	/**
	 * 
	 * @param propName -
	 *            Property name
	 * @param currValStr -
	 *            current value (string) received from agent for this property
	 * @return boolean -
	 *         true, if the value of any property of the type Integer is updated
	 */
	private static boolean isIntegerPropUpdated(String propName,
			String currValStr) 
	{
		if (currValStr == null) 
		{
			return false; // nothing to do, wrong values from agent
		}

		String prevValStr = JTMProps.getProperty(propName);
		Integer prevVal = JTMUtils.String2Integer(prevValStr);
		Integer currVal = JTMUtils.String2Integer(currValStr);

		if (!currVal.equals(invalidInteger)) 
		{
			if (!currVal.equals(prevVal)) 
			{
				// indicate change to JTM monitor UI / stats
				JTMProps.setProperty(propName, currValStr);
				JTMLog.logger.info("Updated prop " + propName + " with " + currValStr);
				return true;
			} 
			else 
			{
				// current value and previous value matched. No update.
				return false;
			}
		}
		else 
		{
			JTMLog.logger.warn("Value from manager for prop " + propName + "(" +
					currValStr + ") was invalid. Using previous value ("
					+ prevValStr + ")");
			return false;
		}
	}
	
	/**
	 * Removes blank and duplicate entries from the comma separated filtered pattern list.
	 */
	private static String cleanupFilteredPatternStr(
			String patternsString) {
		// "None" in any case is returned untrimmed. Entries are not trimmed, so duplicate checks
		// are exact: "a,,a, a" gives "a, a". An input of only blanks gives "", which
		// isStringPropUpdated rejects as blank.
		if (patternsString == null) {
			return "None";
		}

		if (patternsString.trim().equalsIgnoreCase("None")) {
			return patternsString;
		} else {
			String[] patterns = patternsString.split(",");
			StringBuffer cleanedPatternsSB = new StringBuffer();
			ArrayList tmpList = new ArrayList();

			for (int i=0; i < patterns.length; i++) {
				String tempPatternString = patterns[i];
				if (tempPatternString != null
						&& tempPatternString.trim().length() > 0
						&& !tmpList.contains(tempPatternString)) {
					tmpList.add(tempPatternString);
					if (cleanedPatternsSB.length() == 0) {
						cleanedPatternsSB.append(tempPatternString);
					} else {
						cleanedPatternsSB.append(",").append(tempPatternString);
					}
				}
			}
			tmpList.clear();
			return cleanedPatternsSB.toString();
		}

	}
	/**
	 * This method keeps only the patterns with a valid syntax (exactly one ':') and drops leading and trailing commas.
	 * @param patternsString -comma separated pattern list
	 * @return cleaned pattern string.
	 */
	private static String cleanupPatternStr(String patternsString, boolean acceptNone) {
		// Null is passed through, and isStringPropUpdated then reports no update. Entries failing
		// ValidateSyntax are dropped, e.g. "a:b,c,d:e:f" gives "a:b". With acceptNone false,
		// "None" has no ':' and is dropped too.
		if (patternsString == null) {
			return null;
		}
		
		if (acceptNone && patternsString.trim().equalsIgnoreCase("None")) {
			return patternsString;
		}
		else {
			String[] patterns = patternsString.split(",");
			StringBuffer cleanedPatternsSB = new StringBuffer();
			if (patterns.length != 0) {
				for (int i=0; i < patterns.length; i++) {
					if (ValidateSyntax(patterns[i])) {
					if (cleanedPatternsSB.length() == 0){
						cleanedPatternsSB.append(patterns[i]);
					} else {
						cleanedPatternsSB.append(",").append(patterns[i]);
					}
				}
			}
		  }
			return cleanedPatternsSB.toString();
		}
	}
	
	// a pattern is valid if it contains exactly one ':'
	private static boolean ValidateSyntax(String patternStr)
	{
		// "a:b" and ":" pass, while "ab" and "a:b:c" fail.
		char delim = ':' ;
		int idx = patternStr.indexOf(delim) ;
		if( idx != -1 )
		{
			if( patternStr.substring(idx+1).indexOf(delim) == -1 )
			{
				return true ;	 
			}			
			return false ;
		}
		else
		{
			return false;
		}	
	}
	
  /**
	 * Set JTM Enabled flag to the true state ! 
	 *  
	 */
	public static void setJTMEnabled() {
		System.out.println(new Date() + " *** JTM is ENABLED ***");
		JTM_Enabled = true;
	}
	
  /**
	 * Set JTM Enabled flag to the false state ! 
	 *  
	 */
	public static void resetJTMEnabled() {
		System.out.println(new Date() + " *** JTM is DISABLED ***");
		JTM_Enabled = false;
	}
	
	/**
	 * returns the JTM Enabled state. 
	 * @return  JTM_Enabled
	 */
	public static boolean getJTMEnabled() {
		return JTM_Enabled;	
	}
	
	/**
	 * To get the maximum number of POJO trace lines
	 * @return maximum POJO trace line count
	 */
	public static int getMaxTraceLines()
	{
		return maxTraceLines;
	}
	
	/**
	 * The maximum number of trace lines can be captured for POJOs
	 * @param traceLines
	 */
	public static void setMaxTraceLines(int traceLines)
	{
		maxTraceLines = traceLines;
		JTMLog.logger.info("Max POJO Trace count is changed to "+ getMaxTraceLines());
	}

	public static boolean isPojoTrack()
	{
		return pojoTrack;
	}
	public static void setPojoTrack(boolean flag)
	{
		pojoTrack = flag;
		if (pojoTrack)
		{
			JTMLog.logger.info("POJO calls profiling is enabled ");
		}
		else
		{
			JTMLog.logger.info("POJO calls profiling is disabled");
		}
			
	}
	/**
	 * Configures the POJO trace period and updates the max trace period
	 * @param timeInSec  - should be in seconds
	 */
	public static void setPOJOTracePeriod(int timeInSec)
	{
		// Seconds are converted to milliseconds with a long literal, so 3000000 s gives 3000000000
		// ms without int overflow. The max trace period is recomputed every time.
		pojoTracePeriod = timeInSec * 1000l;
		setMaxTracePeriod();
	}
	
	/**
	 * To get the POJO trace period
	 * @return in milliseconds
	 */
	public static long getPOJOTracePeriod()
	{
		return pojoTracePeriod;
	}

	/**
	 * Maximum allowd time to aggregate the POJO calls.
	 */
	public static void setMaxTracePeriod()
	{
		// The slow URL threshold is cut to whole seconds before adding, e.g. 10000 ms + (long)3.7
		// * 1000 = 13000 ms. In this file it is recomputed only from setPOJOTracePeriod, so a
		// later threshold change is not reflected until that runs again.
		maxTracePeriod = getPOJOTracePeriod() + (long)Slow_URL_Threshold * 1000l;
		JTMLog.logger.info("Max.Trace Period is changed to " + getMaxTracePeriod() + "  milliseconds");
	}
	
	/**
	 * To get the Maximum time  to collect pojo trace
	 * @return  in milliseconds
	 */
	public static long getMaxTracePeriod()
	{
		return maxTracePeriod;
	}
	
	/**
	 * To get the maximum number of SQLs captured for trace
	 * @return maximum SQL trace count
	 */
	public static long getMaxSQLTraceCount()
	{
		return maxSQLTraceCount;
	}
	/**
	 * Set the maximum number of SQLs can be captured for TRACE.
	 * @param sqlCount
	 */
	public static void setMaxSQLTraceCount(long sqlCount)
	{
		maxSQLTraceCount = sqlCount;
		JTMLog.logger.info("Max.SQL Trace count is changed to "+ getMaxSQLTraceCount());
	}
	/**
	 * This method will return the user configured exception stack-trace line count to be captured.
	 * @return exception stack-trace line count
	 */
	public static int getMaxExceptionLineCount() {
		return maxExceptionLineCount;
	}
	/**
	 * Sets the Max Exception line count.
	 * @param exceptionLineCount
	 */
	private static void setMaxExceptionLineCount(int exceptionLineCount){
		// Only updateOtherJTMProps sets this, after applying the floor of 10.
		maxExceptionLineCount = exceptionLineCount;
		JTMLog.logger.info("Max Exception trace Line count is changed to : "+exceptionLineCount);
	}
	/**
	 * Checks whether the given exception name is in the list of exceptions to be ignored.
	 * @param fullyQualifiedExceptionNames
	 * @return true if the exception is to be ignored
	 */
	public static boolean isExceptionMatchedIgnoreExceptionList(String fullyQualifiedExceptionNames){
		// The exception name must match a stored entry exactly, since entries were trimmed when
		// stored.
		return ignoreExceptionList.contains(fullyQualifiedExceptionNames);
	}
}
