/*
 * Starts a small program under the agent in its own JVM for each case, then reads out.log and the
 * JTM log to see how startup went. With a full home the agent listens on the set port and logs its
 * banner. Without jtmOther.props it starts on default values. Without jtmConn.props, or with its
 * port already bound, it aborts while the program keeps running.
 */
package com.eg.jtm;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;

/**
 * Attaching to a program and starting, through Agent.premain as -javaagent runs it.
 */
public class StartupTest {

	@Test
	public void startsServesThePortAndLogsTheBanner() throws Exception {
		try (AgentJvm jvm = new AgentJvm().start("testapp.Tiny", "20000")) {
			jvm.awaitText("out.log", "*** JTM is ENABLED ***", 20000);
			jvm.awaitText("logs/JTMLog.log", "JTM server listening on port " + jvm.jtmPort, 20000);
			assertTrue(AgentJvm.listening(jvm.jtmPort));
			assertTrue(jvm.read("logs/JTMLog.log").contains("Monitor Begins"));
			// The home path printed to out.log must be the temporary copy, which shows the agent
			// took its settings from there.
			assertTrue(jvm.read("out.log").contains("HomeFolder is   :" + jvm.home.getPath()));
		}
	}

	@Test
	public void startsOnTheDefaultsWithoutJtmOtherProps() throws Exception {
		AgentJvm jvm = new AgentJvm();
		// The result of delete is asserted so that a failed delete cannot let the test pass on the
		// file it meant to remove.
		assertTrue(new File(jvm.home, "jtmOther.props").delete());
		try (AgentJvm started = jvm.start("testapp.Tiny", "20000")) {
			String log = started.awaitText("logs/JTMLog.log", "JTM server listening on port " + jvm.jtmPort, 20000);
			assertTrue(log.contains("Using default values instead"));
			// 3.0 seconds is the default threshold that is logged when the file is missing.
			assertTrue(log.contains("Slow_URL_Threshold parsed and set to 3.0 seconds."));
			assertTrue(started.read("out.log").contains("*** JTM is ENABLED ***"));
		}
	}

	@Test
	public void abortsWithoutJtmConnPropsAndTheProgramRunsOn() throws Exception {
		AgentJvm jvm = new AgentJvm();
		assertTrue(new File(jvm.home, "jtmConn.props").delete());
		try (AgentJvm started = jvm.start("testapp.Tiny", "500")) {
			started.awaitText("logs/JTMLog.log", "JTM_Error: Aborting JTM Startup", 20000);
			// tiny finished in out.log shows the program ran to its end after the agent aborted.
			started.awaitText("out.log", "tiny finished", 20000);
			assertFalse(started.read("out.log").contains("*** JTM is ENABLED ***"));
		}
	}

	@Test
	public void abortsWhenThePortIsTaken() throws Exception {
		AgentJvm jvm = new AgentJvm();
		// The ServerSocket binds jtmPort before the JVM starts and stays open through the try, so
		// the agent finds the port taken; resources close in reverse order, the JVM before the
		// socket.
		try (ServerSocket taken = new ServerSocket(jvm.jtmPort); AgentJvm started = jvm.start("testapp.Tiny", "500")) {
			String log = started.awaitText("logs/JTMLog.log", "JTM_Error: Aborting JTM Startup", 20000);
			assertTrue(log.contains("JTM_Port " + jvm.jtmPort + " is not available"));
			started.awaitText("out.log", "tiny finished", 20000);
		}
	}
}
