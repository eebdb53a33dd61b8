/*
 * Starts one test web application under the agent with POJO profiling on, a 1 s slow threshold,
 * call-trace limits of three calls and one second, a 12-line exception trace, one ignored
 * exception type and one excluded package. It sends each scenario request once and keeps the first
 * non-empty poll as data shared by every test. Most tests find one URL's tree in ERROR_URL_DETAILS
 * and filter its nodes by the type column. The JMX test waits for its own log line instead.
 */
package com.eg.jtm;

import static com.eg.jtm.AgentJvm.nodesOfType;
import static com.eg.jtm.AgentJvm.treeNodes;
import static com.eg.jtm.AgentJvm.urlDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * POJO profiling with its exclusions and trace limits, the exception rules, and CutOffSQL; with
 * POJO profiling on, the JMX logger control.
 */
public class PojoAndExceptionTest {

	private static AgentJvm jvm;
	private static Map<String, Map<String, List<Object>>> data;

	@BeforeClass
	public static void requestsThenFirstPoll() throws Exception {
		jvm = new AgentJvm().set("jtmOther.props", "ENABLE_POJO_PROFILING", "true").set("jtmOther.props", "Slow_URL_Threshold", "1.0")
				.set("jtmOther.props", "CutOffSQL", "true")
				.set("jtmOther.props", "MAX_POJO_CALL_TRACE_COUNT", "3").set("jtmOther.props", "MAX_POJO_CALL_TRACE_TIME", "1")
				.set("jtmOther.props", "MAX_EXCEPTION_TRACE_LINE_COUNT", "12")
				.set("jtmOther.props", "IGNORE_EXCEPTIONS", "java.lang.UnsupportedOperationException")
				.set("exclude.props", "exclude.pojo", "testapp/excluded/*");
		// Jetty 9.4 calls static interface methods, which ASM 3 cannot rewrite
		jvm.set("exclude.props", "exclude.package.STARTSWITH", jvm.get("exclude.props", "exclude.package.STARTSWITH") + "|org/eclipse/jetty/*");
		int httpPort = AgentJvm.freePort();
		jvm.start("testapp.TestWebApp", String.valueOf(httpPort), String.valueOf(AgentJvm.freePort()), String.valueOf(AgentJvm.freePort()),
				"none", new File(System.getProperty("test.classes"), "webapp").getPath());
		// No request is sent until the application reports that it is up.
		jvm.awaitText("out.log", "TestWebApp started", 60000);
		// Each path ends in +error so that its tree lands in ERROR_URL_DETAILS, where the tests
		// look. The unsupported request is the one expected to be missing there, because of
		// IGNORE_EXCEPTIONS.
		for (String calls : new String[] { "pojo", "pojofast", "excluded", "pojoerror", "pojotime", "db", "unsupported" }) {
			AgentJvm.get("http://localhost:" + httpPort + "/shop/calls/" + calls + "+error");
		}
		// behind the filter, HttpServlet's calls and those of first class loads come before
		// Work.sleep and Work.failFast
		jvm.set("jtmOther.props", "MAX_POJO_CALL_TRACE_COUNT", "50");
		// The filtered request is sent only after the log confirms the new limit of 50, so that
		// its Work.sleep and Work.failFast nodes are not lost to the earlier limit of 3.
		jvm.awaitText("logs/JTMLog.log", "Max POJO Trace count is changed to 50", 40000);
		AgentJvm.get("http://localhost:" + httpPort + "/shop/filtered/x?ms=100&fail=fast");
		// The wait lasts up to 120 s for a poll in which some pattern has a non-zero ALL_URLS
		// count.
		data = jvm.pollUntilData(120000);
	}

	@AfterClass
	public static void stop() {
		jvm.close();
	}

	/**
	 * Keeps only the POJO nodes whose method column starts with testapp.Work.sleep, so servlet and
	 * class-load calls do not change the counts. The trailing + in the URL prefix stops pojo from
	 * also matching pojofast.
	 */
	private static List<String[]> workNodes(String calls) {
		List<String[]> work = nodesOfType(urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/" + calls + "+"), "POJO");
		// The loop runs backwards so that each removal leaves the indexes still to be visited
		// unchanged.
		for (int i = work.size() - 1; i >= 0; i--) {
			if (!work.get(i)[6].startsWith("testapp.Work.sleep")) {
				work.remove(i);
			}
		}
		return work;
	}

	@Test
	public void slowPlainMethodsArePojoNodesUntilTheCountLimit() {
		// five slow calls, MAX_POJO_CALL_TRACE_COUNT=3
		assertEquals(3, workNodes("pojo").size());
		assertEquals(0, workNodes("pojofast").size());
	}

	@Test
	public void excludedPackagesAreNotProfiled() {
		List<Object> excluded = urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/excluded+");
		for (String[] node : treeNodes(excluded)) {
			// The method column is the failure message, so a failure names the excluded method
			// that was profiled.
			assertFalse(node[6], node[6].startsWith("testapp.excluded."));
		}
		assertEquals(1, workNodes("excluded").size());
	}

	@Test
	public void pojoTracingEndsAfterTheTraceTime() {
		// the trace period is MAX_POJO_CALL_TRACE_TIME plus Slow_URL_Threshold, 2 s; the request
		// sleeps 2.2 s, and the first call after that is the last one traced
		assertEquals(1, workNodes("pojotime").size());
	}

	@Test
	public void exceptionOfAPojoIsCarriedIntoTheEntryPointNode() {
		List<String[]> exceptions = nodesOfType(urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/pojoerror+"), "EXCEPTION");
		assertEquals(1, exceptions.size());
		assertEquals("java.lang.IllegalStateException: pojo failure", exceptions.get(0)[4]);
		assertTrue(exceptions.get(0)[6].startsWith("testapp.Work.fail(String)"));
		// Splitting on tab-at gives one more piece than there are frames, so minus one counts the
		// frames; the 12 is MAX_EXCEPTION_TRACE_LINE_COUNT.
		assertEquals(12, exceptions.get(0)[5].split("\tat ").length - 1);
		// through the servlet and then the filter, one node still
		exceptions = nodesOfType(urlDetails(data, "/shop/filtered", "ERROR_URL_DETAILS", "/shop/filtered/x"), "EXCEPTION");
		assertEquals(1, exceptions.size());
		assertEquals("java.lang.IllegalStateException: fast failure", exceptions.get(0)[4]);
		assertTrue(exceptions.get(0)[6].startsWith("testapp.Work.failFast(String)"));
	}

	@Test
	public void ignoredExceptionsAreNotRecorded() {
		for (Object url : data.get("/shop/calls").get("ERROR_URL_DETAILS")) {
			assertFalse(((List<?>) url).get(1).toString().startsWith("/shop/calls/unsupported"));
		}
	}

	@Test
	public void jmxLoggerControlRegistersWithPojoProfilingOn() throws Exception {
		// the shipped exclude entries keep the JDK's management classes unprofiled
		jvm.awaitText("logs/JTMLog.log", "Loggers related to JTM are registered in MBeanServer successfully!!!", 30000);
	}

	@Test
	public void fastSqlIsCutOff() {
		// With CutOffSQL on, the db request is expected to leave JDBC nodes but no SQL node.
		List<Object> db = urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/db+");
		assertEquals(0, nodesOfType(db, "SQL").size());
		assertFalse(nodesOfType(db, "JDBC").isEmpty());
	}
}
