/*
 * Builds logback rolling file appenders in code for two named loggers, JTMLog and JTMDebug, each
 * writing under <folder>/logs. Settings for the main log (file name, level, archive count, size
 * limit) are kept in static fields through the setters and are read only when an appender is
 * built. Because of that, the setters must run before start, and later changes take effect only
 * after start or reInitializeJTMLogger. start and startDebug stop any running appender, clear the
 * matching flag and build a fresh one; the flags stop the private init methods from building
 * twice.
 */
package com.eg.jtm;

import com.eg.ch.qos.logback.classic.Level;
import com.eg.ch.qos.logback.classic.Logger;
import com.eg.ch.qos.logback.classic.LoggerContext;
import com.eg.ch.qos.logback.classic.encoder.PatternLayoutEncoder;
import com.eg.ch.qos.logback.classic.spi.ILoggingEvent;
import com.eg.ch.qos.logback.core.rolling.FixedWindowRollingPolicy;
import com.eg.ch.qos.logback.core.rolling.RollingFileAppender;
import com.eg.ch.qos.logback.core.rolling.SizeBasedTriggeringPolicy;
import com.eg.org.slf4j.LoggerFactory;

public class LogbackFileUtils {

    // Name of the each appender for this logger
    public static final String JTMLogger = "JTMLog";

    public static final String JTMDebugLogger = "JTMDebug";

    /**
     * Without these flags, a second init call would attach another appender to the same logger and
     * each event would be written twice.
     */
    private static boolean JTMLoggerInitialized = false;

    private static boolean JTMDebugLoggerInitialized = false;

    // Appender for the jtm log file
    private static RollingFileAppender<ILoggingEvent> jtmRollingFileAppender;

    // Appender for the jtm debug log file
    private static RollingFileAppender<ILoggingEvent> jtmDebugRollingFileAppender;

    // LogFileName
    private static String jtmLogFileName;

    // PRIORITY LEVEL FOR JTM
    private static Level jtmLogLevel;

    // JTM Log Max Count
    private static int jtmLogFileMaxCount;

    // JTM Log file size limit in MB
    private static int jtmLogFileLimit;

    // JTM home folder
    private static String jtmHomeFolder;

    /**
     * The debug file name is fixed, whereas the main log file name comes from setJtmLogFileName.
     */
    private static final String jtmDebugLogFileName = "JTMDebug.log";

    private static void initJTMLogger(String toFolder) {
        if (!JTMLoggerInitialized) {
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

            jtmRollingFileAppender = new RollingFileAppender<ILoggingEvent>();

            jtmRollingFileAppender.setContext(lc);

            // Setting filename
            jtmRollingFileAppender.setFile(toFolder + "/logs/" + jtmLogFileName);

            FixedWindowRollingPolicy fwRollingPolicy = new FixedWindowRollingPolicy();
            fwRollingPolicy.setContext(lc);
            // Example: toFolder "/opt/jtm" and file name "JTM.log" give archives
            // "/opt/jtm/logs/JTM.log-1.log" up to "-N.log", where N is jtmLogFileMaxCount.
            fwRollingPolicy.setFileNamePattern(toFolder + "/logs/" + jtmLogFileName + "-%i.log");
            /** maximum number of archives to keep **/
            fwRollingPolicy.setMinIndex(1);
            // The archive count is read here, so it must be set through setJtmLogFileMaxCount
            // before start.
            fwRollingPolicy.setMaxIndex(jtmLogFileMaxCount);
            // The parent link tells the policy which appender's file to rename when a rollover
            // happens.
            fwRollingPolicy.setParent(jtmRollingFileAppender);
            fwRollingPolicy.start();

            // triggering policy
            SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
            /** once the single file reaches the configured limit rollover **/
            triggeringPolicy.setMaxFileSize(jtmLogFileLimit + "MB");
            // The limit is the int from setJtmLogFileLimit followed by "MB", so a value of 5 gives
            // "5MB".
            triggeringPolicy.start();

            // encoder configuration
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            // Each line holds the date, the level left-justified in five columns, the message and
            // a newline.
            encoder.setPattern("%date %-5level - %msg%n");
            encoder.start();

            jtmRollingFileAppender.setEncoder(encoder);
            jtmRollingFileAppender.setRollingPolicy(fwRollingPolicy);
            jtmRollingFileAppender.setTriggeringPolicy(triggeringPolicy);

            // The appender is started only after the encoder and both policies are attached, so it
            // opens the file with its full setup.
            jtmRollingFileAppender.start();

            Logger logBackLogger = lc.getLogger(JTMLogger);
            logBackLogger.addAppender(jtmRollingFileAppender);
            logBackLogger.setLevel(jtmLogLevel);
            // Additive means events also reach the appenders of ancestor loggers such as root, as
            // well as this file.
            logBackLogger.setAdditive(true); /* set to true if root should log too */

            JTMLoggerInitialized = true;
            // The folder is kept so reInitializeJTMLogger can rebuild the appender without being
            // given a path.
            jtmHomeFolder = toFolder;
        }
    }

    /**
     * Does nothing before the first init. Otherwise it clears the flag so init rebuilds, stops the
     * old appender, and builds a new one from the current static settings and stored folder.
     */
    public static void reInitializeJTMLogger() {
        if (JTMLoggerInitialized) {
            JTMLoggerInitialized = false;
            LogbackFileUtils.stop();
            LogbackFileUtils.initJTMLogger(jtmHomeFolder);
        }
    }

    /**
     * Changes the live logger's level right away and stores it, so a later rebuild of either
     * logger uses the same level.
     */
    public static void setLogbackLevel(Level level) {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

        Logger logBackLogger = lc.getLogger(JTMLogger);
        LogbackFileUtils.setJtmLogLevel(level);
        logBackLogger.setLevel(level);
    }

    private static void initJTMDebugLogger(String toFolder) {
        if (!JTMDebugLoggerInitialized) {
            LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();

            jtmDebugRollingFileAppender = new RollingFileAppender<ILoggingEvent>();

            jtmDebugRollingFileAppender.setContext(lc);

            // Setting filename
            jtmDebugRollingFileAppender.setFile(toFolder + "/logs/" + jtmDebugLogFileName);

            FixedWindowRollingPolicy fwRollingPolicy = new FixedWindowRollingPolicy();
            fwRollingPolicy.setContext(lc);
            fwRollingPolicy.setFileNamePattern(toFolder + "/logs/" + jtmDebugLogFileName + "-%i.log");
            /** maximum number of archives to keep **/
            fwRollingPolicy.setMinIndex(1);
            // The debug log keeps a fixed three archives of up to 10MB each, independent of the
            // main log's settings.
            fwRollingPolicy.setMaxIndex(3);
            fwRollingPolicy.setParent(jtmDebugRollingFileAppender);
            fwRollingPolicy.start();

            // triggering policy
            SizeBasedTriggeringPolicy<ILoggingEvent> triggeringPolicy = new SizeBasedTriggeringPolicy<ILoggingEvent>();
            /** once the single file reaches 10 megs rollover **/
            triggeringPolicy.setMaxFileSize("10MB");
            triggeringPolicy.start();

            // encoder configuration
            PatternLayoutEncoder encoder = new PatternLayoutEncoder();
            encoder.setContext(lc);
            encoder.setPattern("%date %-5level - %msg%n");
            encoder.start();

            jtmDebugRollingFileAppender.setEncoder(encoder);
            jtmDebugRollingFileAppender.setRollingPolicy(fwRollingPolicy);
            jtmDebugRollingFileAppender.setTriggeringPolicy(triggeringPolicy);

            jtmDebugRollingFileAppender.start();

            Logger logBackLogger = lc.getLogger(JTMDebugLogger);
            logBackLogger.addAppender(jtmDebugRollingFileAppender);
            // The debug logger takes the main log level, so it must be set before startDebug.
            logBackLogger.setLevel(jtmLogLevel);
            logBackLogger.setAdditive(true); /* set to true if root should log too */

            JTMDebugLoggerInitialized = true;
        }
    }

    public static void reset() {
        LoggerContext lc = (LoggerContext) LoggerFactory.getILoggerFactory();
        // This resets the whole logger context; the flags and appender fields in this class are
        // not changed.
        lc.reset();
    }

    /**
     * The flag is cleared after stopping so that initJTMLogger always builds a new appender, even
     * if one already exists.
     */
    public static void start(String toFolder) {
        stop();
        JTMLoggerInitialized = false;
        initJTMLogger(toFolder);
    }

    /**
     * Follows the same stop, clear flag and init order as start, but for the debug appender.
     */
    public static void startDebug(String toFolder) {
        stopDebug();
        JTMDebugLoggerInitialized = false;
        initJTMDebugLogger(toFolder);
    }

    private static void stop() {
        // The null check covers a call made before any init, and isStarted skips an appender that
        // is already stopped.
        if (jtmRollingFileAppender != null && jtmRollingFileAppender.isStarted()) {
            jtmRollingFileAppender.stop();
        }
    }

    private static void stopDebug() {
        if (jtmDebugRollingFileAppender != null && jtmDebugRollingFileAppender.isStarted()) {
            jtmDebugRollingFileAppender.stop();
        }
    }

    /**
     * @return the jtmLogFileName
     */
    public static String getJtmLogFileName() {
        return jtmLogFileName;
    }

    /**
     * @param jtmLogFileName
     *            the jtmLogFileName to set
     */
    public static void setJtmLogFileName(String jtmLogFileName) {
        // The new name is used only when the appender is next built through start or
        // reInitializeJTMLogger.
        LogbackFileUtils.jtmLogFileName = jtmLogFileName;
    }

    /**
     * @return the jtmLogLevel
     */
    public static Level getJtmLogLevel() {
        return jtmLogLevel;
    }

    /**
     * @param jtmLogLevel
     *            the jtmLogLevel to set
     */
    public static void setJtmLogLevel(Level jtmLogLevel) {
        // Only the stored value changes here; setLogbackLevel also updates the live logger.
        LogbackFileUtils.jtmLogLevel = jtmLogLevel;
    }

    /**
     * @return the jtmLogFileMaxCount
     */
    public static int getJtmLogFileMaxCount() {
        return jtmLogFileMaxCount;
    }

    /**
     * @param jtmLogFileMaxCount
     *            the jtmLogFileMaxCount to set
     */
    public static void setJtmLogFileMaxCount(int jtmLogFileMaxCount) {
        // Read only by initJTMLogger as the rolling policy's maximum index.
        LogbackFileUtils.jtmLogFileMaxCount = jtmLogFileMaxCount;
    }

    /**
     * @return the jtmLogFileLimit
     */
    public static int getJtmLogFileLimit() {
        return jtmLogFileLimit;
    }

    /**
     * @param jtmLogFileLimit
     *            the jtmLogFileLimit to set
     */
    public static void setJtmLogFileLimit(int jtmLogFileLimit) {
        // Read only by initJTMLogger, where it becomes the size trigger, for example 10 becomes
        // "10MB".
        LogbackFileUtils.jtmLogFileLimit = jtmLogFileLimit;
    }
}
