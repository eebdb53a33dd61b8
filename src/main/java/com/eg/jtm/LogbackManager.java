package com.eg.jtm;

import com.eg.ch.qos.logback.classic.Level;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * This class sets the values for the JTM log properties, whose values are read
 * from the jtmLogging.props file
 */
public class LogbackManager {
	// Default log file name
	private static final String defaultJtmLogFileName = "JTMLog.log";
	// Default log level
	private static final Level defaultJtmLogLevel = Level.INFO;
	// default number of files used in rolling
	private static final int defaultJtmLogFileMaxCount = 5;
	// Default log file size limit
	private static final int defaultJtmLogFileLimit = 10;

	// loglevel property name in logging properties file
	private static final String LOG_LEVEL = "LOG_LEVEL";
	// Maximum log file Count
	private static final String LOG_FILE_COUNT = "LOG_FILE_COUNT";
	// Maximum log file size
	private static final String LOG_FILE_SIZE = "LOG_FILE_SIZE";
	// log file name
	private static final String LOG_FILE_NAME = "LOG_FILE_NAME";
	// flag to check if the logger has to be reinitialized
	private static boolean isModified = false;

	/**
	 * This function loads and reads the property values and updates the JTM Log
	 * Manager
	 * 
	 * @param jtmHome
	 *            The JTM installation directory
	 */
	public static void initLogProperties(String jtmHome) {
		// Any failure in this block, such as a missing or unreadable jtmLogging.props, replaces
		// whatever was already applied with all four defaults. The logger is reset and restarted
		// in both cases.
		try {
			String logPropsFileName = jtmHome + File.separatorChar
					+ "jtmLogging.props";
			File logPropsFile = new File(logPropsFileName);
			Properties logProps = new Properties();
			try (InputStream in = new BufferedInputStream(new FileInputStream(logPropsFile))) {
				logProps.load(in);
			}

			// Each setter below runs even when its key is absent, so a missing key gives that
			// key's default instead of keeping the current value.
			String logLevel = logProps.getProperty(LOG_LEVEL);
			String logFileCount = logProps.getProperty(LOG_FILE_COUNT);
			String logFileSize = logProps.getProperty(LOG_FILE_SIZE);
			String logFileName = logProps.getProperty(LOG_FILE_NAME);
			setLogLevel(logLevel);
			setLogFileCount(logFileCount);
			setLogFileSize(logFileSize);
			setLogFileName(logFileName);
		} catch (Exception e) {
			// exception while reading properties
			System.out
					.println("Exception Occured while Reading logging properties from jtmLogging.props");
			System.out.println("eG JTM proceeds with default logging properties ");
			setDefaultLogging();
		}
		// re-initialize the logging context and initialize the JTM logger
		LogbackFileUtils.reset();
		LogbackFileUtils.start(jtmHome);
	}

	/**
	 * Unlike setLogLevel, an unknown level name here leaves the current level untouched. A level
	 * change does not set isModified, so on its own it never re-initializes the logger.
	 */
	private static void updateLogLevel(String logLevel) {
		Level newLevel = getLevelFromProps(logLevel);
		if (newLevel != null) {
			Level nowLevel = LogbackFileUtils.getJtmLogLevel();
			if (!newLevel.equals(nowLevel)) {
				LogbackFileUtils.setLogbackLevel(newLevel);
			}
		}
	}

	/**
	 * Only a positive integer that differs from the current limit is applied. For example "0",
	 * "-1" or "10MB" leave the limit as it is.
	 */
	private static void updateLogFileSize(String logFileSize) {
		try {
			int newSize = Integer.parseInt(logFileSize);
			int nowSize = LogbackFileUtils.getJtmLogFileLimit();
			if (newSize > 0) {
				if (newSize != nowSize) {
					isModified = true;
					LogbackFileUtils.setJtmLogFileLimit(newSize);
				}
			}
		} catch (NumberFormatException e) {
			// the size of the file is not passed or is an incorrect value, no
			// changes needed
		}
	}

	/**
	 * Same rule as for the size: a positive integer that differs from the current count is
	 * applied, and anything else is ignored.
	 */
	private static void updateLogFileCount(String logFileCount) {
		try {
			int newCount = Integer.parseInt(logFileCount);
			int nowCount = LogbackFileUtils.getJtmLogFileMaxCount();
			if (newCount > 0) {
				if(newCount!=nowCount){
					isModified = true;
					LogbackFileUtils.setJtmLogFileMaxCount(newCount);	
				}
			}
		} catch (NumberFormatException e) {
			// the file count is not passed or is an incorrect value, no
			// changes needed
		}

	}

	/**
	 * The name is compared ignoring case, so a change in case alone is not applied. Called
	 * directly, this only raises isModified, and re-initialization waits for the next
	 * updateLogProps call. A null name throws inside the try and is ignored.
	 */
	public static void updateLogFileName(String newFileName) {
		try {
			String nowFileName = LogbackFileUtils.getJtmLogFileName();
			if (!newFileName.equalsIgnoreCase(nowFileName)) {
				LogbackFileUtils.setJtmLogFileName(newFileName);
				isModified = true;
			}
		} catch (Exception e) {
			// the filename is not passed corectly, no changes needed
		}

	}

	/**
	 * Updates the logging properties of the JTM log file and re-initializes
	 * the logger if the file name, size or count changed
	 * 
	 * @param logProps
	 *            the updated logging properties
	 */
	public static void updateLogProps(Properties logProps) {
		String logLevel = logProps.getProperty(LOG_LEVEL);
		String logFileCount = logProps.getProperty(LOG_FILE_COUNT);
		String logFileSize = logProps.getProperty(LOG_FILE_SIZE);
		String logFileName = logProps.getProperty(LOG_FILE_NAME);
		// Missing or empty keys keep the current values, unlike initLogProperties, which falls
		// back to defaults.
		if (logLevel != null && logLevel.length() > 0)
			updateLogLevel(logLevel);
		if (logFileCount != null && logFileCount.length() > 0)
			updateLogFileCount(logFileCount);
		if (logFileSize != null && logFileSize.length() > 0)
			updateLogFileSize(logFileSize);
		if (logFileName != null && logFileName.length() > 0)
			updateLogFileName(logFileName);
		// isModified is static and collects changes from count, size and name. It is cleared only
		// here, after the logger has been re-initialized.
		if (isModified) {
			LogbackFileUtils.reInitializeJTMLogger();
			isModified = false;
		}
	}

	/**
	 * This function gets the enum Level from the Log level specified in the
	 * properties file
	 * 
	 * @param logLevel
	 *            The log level in string format
	 * @return The enum type Level
	 */
	private static Level getLevelFromProps(String logLevel) {
		Level resultLevel = null;
		// Matching ignores case, so "Debug" and "DEBUG" both give Level.DEBUG. Any other name
		// returns null.
		String lowerCaseLevel = logLevel.toLowerCase();
		if (lowerCaseLevel.equals("all")) {
			resultLevel = Level.ALL;
		} else if (lowerCaseLevel.equals("off")) {
			resultLevel = Level.OFF;
		} else if (lowerCaseLevel.equals("info")) {
			resultLevel = Level.INFO;
		} else if (lowerCaseLevel.equals("warn")) {
			resultLevel = Level.WARN;
		} else if (lowerCaseLevel.equals("debug")) {
			resultLevel = Level.DEBUG;
		} else if (lowerCaseLevel.equals("trace")) {
			resultLevel = Level.TRACE;
		} else if (lowerCaseLevel.equals("error")) {
			resultLevel = Level.ERROR;
		}
		return resultLevel;
	}

	/**
	 * This function sets the default log properties
	 */
	private static void setDefaultLogging() {
		LogbackFileUtils.setJtmLogFileName(defaultJtmLogFileName);
		LogbackFileUtils.setJtmLogFileLimit(defaultJtmLogFileLimit);
		LogbackFileUtils.setJtmLogLevel(defaultJtmLogLevel);
		LogbackFileUtils.setJtmLogFileMaxCount(defaultJtmLogFileMaxCount);
	}

	/**
	 * This function sets the name of the logfile
	 * 
	 * @param logFileName
	 *            the log file name, or null/empty for the default
	 */
	private static void setLogFileName(String logFileName) {
		if (logFileName != null && logFileName.length() > 0) {
			LogbackFileUtils.setJtmLogFileName(logFileName);
		} else {
			LogbackFileUtils.setJtmLogFileName(getDefaultJtmLogFileName());
		}
	}

	/**
	 * This function sets the log file size limit, falling back to the default
	 * for missing or invalid values
	 * 
	 * @param logFileSize
	 *            the maximum size of the log file
	 */
	private static void setLogFileSize(String logFileSize) {
		// Missing, unparsable or non-positive values fall back to the default of 10. For example
		// "-5" gives 10, while "20" gives 20.
		if (logFileSize != null && logFileSize.length() > 0) {
			int fileSize = 0;
			try {
				fileSize = Integer.parseInt(logFileSize);
				if (fileSize <= 0) {
					fileSize = getDefaultJtmLogFileLimit();
				}
			} catch (Exception e) {
				// An invalid value for file size given in file
				fileSize = getDefaultJtmLogFileLimit();
			}
			LogbackFileUtils.setJtmLogFileLimit(fileSize);
		} else {
			LogbackFileUtils.setJtmLogFileLimit(getDefaultJtmLogFileLimit());
		}
	}

	/**
	 * This function sets the log file count limit, falling back to the
	 * default for missing or invalid values
	 * 
	 * @param logFileCount
	 *            the maximum number of files used in log rolling
	 */
	private static void setLogFileCount(String logFileCount) {
		// Only null is checked here. An empty string fails parsing and still ends with the default
		// of 5.
		if (logFileCount != null) {
			int fileCount = 0;
			try {
				fileCount = Integer.parseInt(logFileCount);
				if (fileCount <= 0) {
					fileCount = getDefaultJtmLogFileMaxCount();
				}
			} catch (Exception e) {
				// An invalid value for file count given in file
				fileCount = getDefaultJtmLogFileMaxCount();
			}
			LogbackFileUtils.setJtmLogFileMaxCount(fileCount);
		} else {
			LogbackFileUtils.setJtmLogFileMaxCount(getDefaultJtmLogFileMaxCount());
		}
	}

	/**
	 * This function sets the log level, falling back to the default for
	 * missing or unknown values
	 * 
	 * @param logLevel
	 *            the log level in string format
	 */
	private static void setLogLevel(String logLevel) {
		if (logLevel != null && logLevel.length() > 0) {
			String lowerCaseLevel = logLevel.toLowerCase();
			if (lowerCaseLevel.equals("all")) {
				LogbackFileUtils.setJtmLogLevel(Level.ALL);
			} else if (lowerCaseLevel.equals("off")) {
				LogbackFileUtils.setJtmLogLevel(Level.OFF);
			} else if (lowerCaseLevel.equals("info")) {
				LogbackFileUtils.setJtmLogLevel(Level.INFO);
			} else if (lowerCaseLevel.equals("warn")) {
				LogbackFileUtils.setJtmLogLevel(Level.WARN);
			} else if (lowerCaseLevel.equals("debug")) {
				LogbackFileUtils.setJtmLogLevel(Level.DEBUG);
			} else if (lowerCaseLevel.equals("trace")) {
				LogbackFileUtils.setJtmLogLevel(Level.TRACE);
			} else if (lowerCaseLevel.equals("error")) {
				LogbackFileUtils.setJtmLogLevel(Level.ERROR);
			} else
				LogbackFileUtils.setJtmLogLevel(getDefaultJtmLogLevel());
		} else {
			LogbackFileUtils.setJtmLogLevel(getDefaultJtmLogLevel());
		}
	}

	/**
	 * 
	 * @return the default filename for logging
	 */
	public static String getDefaultJtmLogFileName() {
		return defaultJtmLogFileName;
	}

	/**
	 * 
	 * @return the default log level
	 */
	public static Level getDefaultJtmLogLevel() {
		return defaultJtmLogLevel;
	}

	/**
	 * 
	 * @return the maximum number of files used in rolling
	 */
	public static int getDefaultJtmLogFileMaxCount() {
		return defaultJtmLogFileMaxCount;
	}

	/**
	 * 
	 * @return the default file size used for rolling
	 */
	public static int getDefaultJtmLogFileLimit() {
		return defaultJtmLogFileLimit;
	}
}
