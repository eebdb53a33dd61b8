/*
 * Holds the two shared loggers used across the package and the entry points that set up their
 * files. Each init method reads the EG_JTM_HOME system property and, when it is set and non-empty,
 * passes it to LogbackManager or LogbackFileUtils.startDebug; otherwise it prints a message to
 * standard output.
 */
package com.eg.jtm;

import com.eg.org.slf4j.Logger;
import com.eg.org.slf4j.LoggerFactory;

public class JTMLog {

    /**
     * The name "JTMLog" matches LogbackFileUtils.JTMLogger, so the rolling file appender attached
     * there receives this logger's events.
     */
    public static Logger logger = LoggerFactory.getLogger("JTMLog");

    public static Logger debugLogger = LoggerFactory.getLogger("JTMDebug");

    public static void initJTMLogger() {
        String jtmHome = System.getProperty("EG_JTM_HOME");
        if (jtmHome != null && jtmHome.length() > 0) {
            LogbackManager.initLogProperties(jtmHome);
        }
        else {
            System.out.println("[JTMLog - initJTMLogger] EG_JTM_HOME is not set properly...");
        }
    }

    public static void initJTMDebugLogger() {
        String jtmHome = System.getProperty("EG_JTM_HOME");
        if (jtmHome != null && jtmHome.length() > 0) {
            LogbackFileUtils.startDebug(jtmHome);
        }
        else {
            System.out.println("[JTMLog - initJTMDebugLogger] EG_JTM_HOME is not set properly...");
        }
    }

}
