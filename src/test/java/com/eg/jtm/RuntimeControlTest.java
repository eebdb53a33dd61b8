package com.eg.jtm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.Map;

import javax.management.MBeanServerConnection;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runtime control on one running application, in the order the timers allow: settings files
 * edited while running (the tracker runs every 30 s), class selection and lazy retransformation,
 * logger control over JMX (60 s after start), and the switch-off after five unread snapshots.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RuntimeControlTest {

	private static AgentJvm jvm;
	private static String shop;
	private static int jmxPort;
	private static int oldPort;

	@BeforeClass
	public static void startThenEditTheSettings() throws Exception {
		// HelloServlet and CallsServlet are both excluded, but CallsServlet is also included, so
		// only calls/ requests should show up as matched URLs.
		jvm = new AgentJvm().set("jtmOther.props", "egMeasPeriod", "1").set("jtmOther.props", "LazyTimePeriod", "20")
				.set("jtmConn.props", "Designated_Agent", "127.0.0.2")
				.set("exclude.props", "exclude.class", "testapp/HelloServlet|testapp/CallsServlet")
				.set("exclude.props", "include.class", "testapp/CallsServlet")
				.set("exclude.props", "lazy.retransform.packages", "testapp/lazy/*");
		int httpPort = AgentJvm.freePort();
		jmxPort = AgentJvm.freePort();
		// These standard JDK properties open the platform MBean server over RMI without
		// authentication or SSL, which test d connects to.
		jvm.jvmOptions.add("-Dcom.sun.management.jmxremote.port=" + jmxPort);
		jvm.jvmOptions.add("-Dcom.sun.management.jmxremote.authenticate=false");
		jvm.jvmOptions.add("-Dcom.sun.management.jmxremote.ssl=false");
		jvm.start("testapp.TestWebApp", String.valueOf(httpPort), String.valueOf(AgentJvm.freePort()), String.valueOf(AgentJvm.freePort()),
				"none", new File(System.getProperty("test.classes"), "webapp").getPath());
		jvm.awaitText("out.log", "TestWebApp started", 60000);
		shop = "http://localhost:" + httpPort + "/shop/";
		// These requests go out before the edits, while JTMLog.log is still the log file and
		// before the lazy classes are retransformed.
		for (String path : new String[] { "hello/a", "calls/x", "lazy/before" }) {
			AgentJvm.get(shop + path);
		}
		// The old port is kept so that test a can show the agent stopped listening on it. jtmPort
		// is changed before the file, so that later polls and listening checks use the new port.
		oldPort = jvm.jtmPort;
		jvm.jtmPort = AgentJvm.freePort();
		jvm.set("jtmConn.props", "JTM_Port", String.valueOf(jvm.jtmPort));
		jvm.set("jtmLogging.props", "LOG_LEVEL", "DEBUG").set("jtmLogging.props", "LOG_FILE_NAME", "Renamed.log");
		jvm.set("jtmOther.props", "Debug", "true").set("jtmOther.props", "Chars_TO_Exclude", "zz");
	}

	@AfterClass
	public static void stop() {
		jvm.close();
	}

	@Test
	public void a_editedSettingsFilesTakeEffect() throws Exception {
		// The new port is tried once a second for up to 60 s, which leaves room for the 30 s
		// settings tracker.
		for (int i = 0; i < 60 && !AgentJvm.listening(jvm.jtmPort); i++) {
			Thread.sleep(1000);
		}
		assertTrue(AgentJvm.listening(jvm.jtmPort));
		assertFalse(AgentJvm.listening(oldPort));
		// This line in Renamed.log shows that the new file name and the new excluded characters
		// both took effect.
		jvm.awaitText("logs/Renamed.log", "Exclude the URLs that contanis the chars from the list [zz]", 10000);
		AgentJvm.get(shop + "page.jsp");
		// a new auto pattern refreshes the others, which is logged at DEBUG
		jvm.awaitText("logs/Renamed.log", "DEBUG - Updated pattern string for pattern /shop/calls", 10000);
		// With Debug on, the class loaded for page.jsp after the edit is listed in JTMDebug.log.
		jvm.awaitText("logs/JTMDebug.log", "[CLASS NAME] :org/apache/jsp/page_jsp", 10000);
	}

	@Test
	public void b_excludedClassesStayAsTheyAreAndIncludedOnesWin() throws Exception {
		// JTMLog.log holds only what was logged before the rename, which covers the early hello/a
		// and calls/x requests.
		String log = jvm.read("logs/JTMLog.log");
		assertTrue(log.contains("URL /shop/calls/x @ /shop matched patterns"));
		assertFalse(log.contains("URL /shop/hello/a @"));
	}

	@Test
	public void c_lazyClassesAreTracedAfterTheLazyTime() throws Exception {
		// The lazy request is sent only after the log shows the retransformation; lazy/before came
		// earlier and must not appear in the old log.
		jvm.awaitText("logs/JTMDebug.log", "Total no.of classes retransformed successfully", 60000);
		AgentJvm.get(shop + "lazy/after");
		jvm.awaitText("logs/Renamed.log", "URL /shop/lazy/after @ /shop matched patterns [/shop/lazy]", 10000);
		assertFalse(jvm.read("logs/JTMLog.log").contains("URL /shop/lazy/before"));
	}

	@Test
	public void d_loggerLevelSetOverJmxTakesEffect() throws Exception {
		ObjectName name = new ObjectName("com.eg.ch.qos.logback.classic.jmx:type=JTMLogging");
		// Registration comes about 60 s after start, so the wait allows 90 s.
		jvm.awaitText("logs/Renamed.log", "Loggers related to JTM are registered in MBeanServer successfully", 90000);
		try (JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + jmxPort + "/jmxrmi"))) {
			MBeanServerConnection beans = connector.getMBeanServerConnection();
			assertTrue(beans.isRegistered(name));
			String[] signature = { String.class.getName(), String.class.getName() };
			// setLoggerLevel takes the logger name and the level as two Strings. At WARN, the
			// matched-URL line for calls/quiet must not appear, and the 1 s sleep gives the
			// request time to be logged if it were going to be.
			beans.invoke(name, "setLoggerLevel", new Object[] { "JTMLog", "WARN" }, signature);
			AgentJvm.get(shop + "calls/quiet");
			Thread.sleep(1000);
			assertFalse(jvm.read("logs/Renamed.log").contains("URL /shop/calls/quiet"));
			// INFO is restored because tests e and f wait for lines in this same log.
			beans.invoke(name, "setLoggerLevel", new Object[] { "JTMLog", "INFO" }, signature);
		}
	}

	@Test
	public void e_monitoringSwitchesOffWithoutPollsAndOnAtTheDesignatedAgentsPoll() throws Exception {
		// The first poll from the designated address registers it; the later check counts that
		// registration line.
		assertTrue(jvm.pollAs(InetAddress.getByName("127.0.0.2"), "JTM") instanceof Map);
		// egMeasPeriod=1: five unread snapshots after that poll, one every 30 s
		jvm.awaitText("logs/Renamed.log", "!!! AGENT NOT REACHABLE. SWITCHING OFF MONITORING !!!", 240000);
		// This request is sent while monitoring is off, so it must never reach the log.
		AgentJvm.get(shop + "calls/off");
		// another host does not take over from the designated agent
		assertNull(jvm.poll());
		assertTrue(jvm.pollAs(InetAddress.getByName("127.0.0.2"), "JTM") instanceof Map);
		jvm.awaitText("logs/Renamed.log", "*** Agent is Reachable ***", 10000);
		AgentJvm.get(shop + "calls/on");
		String log = jvm.awaitText("logs/Renamed.log", "URL /shop/calls/on @ /shop matched patterns", 10000);
		assertFalse(log.contains("URL /shop/calls/off"));
		// Splitting with -1 keeps trailing empty pieces, so the piece count minus one counts
		// occurrences; polling again after the switch-on must not register the agent a second
		// time.
		assertEquals(1, log.split("Registered the designated agent /127.0.0.2", -1).length - 1);
	}

	@Test
	public void f_aNewDesignatedAgentIsRegisteredAtItsPoll() throws Exception {
		// The tracker picks up the file edit, hence the 40 s wait; after it, the new address gets
		// a map and the old one gets null.
		jvm.set("jtmConn.props", "Designated_Agent", "127.0.0.3");
		jvm.awaitText("logs/Renamed.log", "Designated agent is now 127.0.0.3", 40000);
		assertTrue(jvm.pollAs(InetAddress.getByName("127.0.0.3"), "JTM") instanceof Map);
		assertNull(jvm.pollAs(InetAddress.getByName("127.0.0.2"), "JTM"));
	}
}
