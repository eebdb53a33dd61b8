/*
 * Starts the test web application under the agent with the settings it ships with, then pushes
 * settings in a poll whose list holds the key followed by nine values. The first value is the
 * discovery mode, the second the URL patterns, the fourth a filtered pattern and the fifth
 * Slow_URL_Threshold. The test checks that the pushed values reach jtmOther.props and that
 * requests are sorted into the named Manual patterns. A second push with an invalid threshold must
 * be rejected and logged.
 */
package com.eg.jtm;

import static com.eg.jtm.AgentJvm.count;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import org.junit.Test;

/**
 * Pushed settings and Manual URL patterns: the stand-in pushes the nine settings, which apply at
 * once and are saved to jtmOther.props.
 */
public class PushedSettingsTest {

	@Test
	public void manualPatternsArePushedSavedAndApplied() throws Exception {
		try (AgentJvm jvm = new AgentJvm()) {
			int httpPort = AgentJvm.freePort();
			jvm.start("testapp.TestWebApp", String.valueOf(httpPort), String.valueOf(AgentJvm.freePort()),
					String.valueOf(AgentJvm.freePort()), "none", new File(System.getProperty("test.classes"), "webapp").getPath());
			jvm.awaitText("out.log", "TestWebApp started", 60000);
			// an entry without a ':' is left out
			jvm.poll("Manual", "hello:/shop/hello/*,stray,jsp:*.jsp", "2", "/shop/hello/private*", "1.5", "0.05", "5", "5", "300");
			// Waiting for this log line before reading the file keeps the test from reading it
			// before the push is saved.
			jvm.awaitText("logs/JTMLog.log", "JTM parameter changes saved to", 10000);
			Properties saved = new Properties();
			try (FileInputStream in = new FileInputStream(new File(jvm.home, "jtmOther.props"))) {
				saved.load(in);
			}
			assertEquals("Manual", saved.getProperty("URL_Pattern_Discovery_Mode"));
			assertEquals("hello:/shop/hello/*,jsp:*.jsp", saved.getProperty("URL_Patterns"));
			assertEquals("1.5", saved.getProperty("Slow_URL_Threshold"));

			String shop = "http://localhost:" + httpPort + "/shop/";
			// hello/private matches the pushed filtered pattern and filtered/x matches no Manual
			// pattern, which gives the no-match log line. Only hello/a and page.jsp are counted,
			// giving one ALL_URLS in hello and one JSP in jsp.
			for (String path : new String[] { "hello/a", "hello/private", "page.jsp", "filtered/x" }) {
				AgentJvm.get(shop + path);
			}
			Map<String, Map<String, List<Object>>> data = jvm.pollUntilData(120000);
			assertEquals("[hello, jsp]", new TreeSet<String>(data.keySet()).toString());
			assertEquals(1, count(data, "hello", "ALL_URLS"), 0);
			assertEquals(1, count(data, "jsp", "JSP"), 0);
			assertTrue(jvm.read("logs/JTMLog.log").contains("did not match any patterns. Not monitoring it"));

			// an invalid number keeps the previous value, and an unchanged one is no update
			jvm.poll("Manual", "hello:/shop/hello/*,jsp:*.jsp", "2", "/shop/hello/private*", "abc", "0.05", "5", "5", "300");
			// The returned content is the log as it stood when the invalid value was reported, so
			// the check below covers the whole second push up to that point.
			String log = jvm.awaitText("logs/JTMLog.log", "Value from manager for prop Slow_URL_Threshold(abc) was invalid", 10000);
			assertFalse(log.contains("Updated prop egMeasPeriod"));
		}
	}
}
