/*
 * Drives LogbackManager directly against a temporary home and reads the results back through the
 * static LogbackFileUtils getters. Because those values are shared static state, each group of
 * asserts depends on the calls before it. Loading applies a default for each bad or missing value,
 * and a later edit keeps the current value for each bad or blank entry.
 */
package com.eg.jtm;

import static org.junit.Assert.assertEquals;

import com.eg.ch.qos.logback.classic.Level;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

/**
 * The fallbacks of jtmLogging.props: defaults at start for missing or bad values, and the current
 * values kept when an edit is missing or bad.
 */
public class LogSettingsTest {

	@Test
	public void badOrMissingValuesAtStartGiveTheDefaults() throws Exception {
		File home = Files.createTempDirectory("jtm-log").toFile();
		try (FileWriter props = new FileWriter(new File(home, "jtmLogging.props"))) {
			// The level is not a level name, the size is negative and the count is blank, so INFO,
			// a limit of 10 and a count of 5 are the expected defaults.
			props.write("LOG_LEVEL=loud\nLOG_FILE_SIZE=-5\nLOG_FILE_COUNT=\n");
		}
		LogbackManager.initLogProperties(home.getPath());
		assertEquals(Level.INFO, LogbackFileUtils.getJtmLogLevel());
		assertEquals(10, LogbackFileUtils.getJtmLogFileLimit());
		assertEquals(5, LogbackFileUtils.getJtmLogFileMaxCount());
		assertEquals("JTMLog.log", LogbackFileUtils.getJtmLogFileName());

		Properties edit = new Properties();
		edit.setProperty("LOG_LEVEL", "Debug");
		// 10MB is not a plain number, so the limit stays at 10; the blank name keeps JTMLog.log,
		// while the mixed-case Debug still becomes DEBUG.
		edit.setProperty("LOG_FILE_SIZE", "10MB");
		edit.setProperty("LOG_FILE_COUNT", "7");
		edit.setProperty("LOG_FILE_NAME", "");
		LogbackManager.updateLogProps(edit);
		assertEquals(Level.DEBUG, LogbackFileUtils.getJtmLogLevel());
		assertEquals(10, LogbackFileUtils.getJtmLogFileLimit());
		assertEquals(7, LogbackFileUtils.getJtmLogFileMaxCount());
		assertEquals("JTMLog.log", LogbackFileUtils.getJtmLogFileName());

		// A home with no props file resets the level and count to their defaults, even though the
		// edit had set them to DEBUG and 7.
		LogbackManager.initLogProperties(new File(home, "missing").getPath());
		assertEquals(Level.INFO, LogbackFileUtils.getJtmLogLevel());
		assertEquals(5, LogbackFileUtils.getJtmLogFileMaxCount());
	}
}
