/*
 * Starts the test web application under the agent with HTTP and HTTPS ports and a generated
 * keystore. It sends one fixed set of requests that reach servlets, a filter, a JSP, Struts
 * actions, JDBC, outbound HTTPS, SOAP, mail and MySQL, and shares the first poll that holds data
 * with every test. The settings give a 1 s slow threshold, full SQL text, a limit of three
 * queries, ~ as an excluded character, a filtered pattern and its own Agent_Key. Each test finds
 * one URL's tree and checks its nodes by type, and the last one checks how polls are refused and
 * that an answer resets after it is sent.
 */
package com.eg.jtm;

import static com.eg.jtm.AgentJvm.count;
import static com.eg.jtm.AgentJvm.nodesOfType;
import static com.eg.jtm.AgentJvm.urlDetails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Requests to the test web application, in Auto pattern mode, read back through the stand-in
 * after the first snapshot.
 */
public class WebTracingTest {

	private static AgentJvm jvm;
	private static Map<String, Map<String, List<Object>>> data;
	private static int httpsPort;

	@BeforeClass
	public static void requestsThenFirstPoll() throws Exception {
		// poll() reads this shop-key back from the home, so in the last test the key JTM counts as
		// a wrong key.
		jvm = new AgentJvm().set("jtmOther.props", "Slow_URL_Threshold", "1.0").set("jtmOther.props", "CutOffSQL", "false")
				.set("jtmOther.props", "MAX_SQL_QUERY_COUNT", "3").set("jtmOther.props", "Chars_TO_Exclude", "~")
				.set("jtmOther.props", "Filtered_URL_Patterns", "/shop/hello/private*").set("jtmConn.props", "Agent_Key", "shop-key");
		int httpPort = AgentJvm.freePort();
		httpsPort = AgentJvm.freePort();
		File keystore = new File(jvm.home, "shop.p12");
		// keytool creates an RSA key pair in PKCS12 for the application's HTTPS port. Exit code 0
		// is asserted so that a failed key generation stops setup before the application starts.
		assertEquals(0, new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair",
				"-alias", "shop", "-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keystore.getPath(),
				"-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
		jvm.start("testapp.TestWebApp", String.valueOf(httpPort), String.valueOf(httpsPort), String.valueOf(AgentJvm.freePort()),
				keystore.getPath(), new File(System.getProperty("test.classes"), "webapp").getPath());
		jvm.awaitText("out.log", "TestWebApp started", 60000);
		String shop = "http://localhost:" + httpPort + "/shop/";
		// slow?ms=1200 and filtered/x?ms=1100 go past the 1 s threshold, private matches the
		// filtered pattern and a~b holds the excluded character.
		String[] paths = { "hello/a", "hello/slow?ms=1200", "hello/private", "hello/a~b", "filtered/x?ms=1100", "page.jsp",
				"hello.do", "s2/index.action", "calls/db+https+mail+error", "calls/soap+axis+error", "calls/badsql",
				"calls/sqlmany+error", "calls/mysql+error?url=" + System.getProperty("mysql.url") + "&user=shop&password=shop" };
		for (String path : paths) {
			AgentJvm.get(shop + path);
		}
		data = jvm.pollUntilData(120000);
	}

	@AfterClass
	public static void stop() {
		jvm.close();
	}

	@Test
	public void servletRequestsLandInTheirAutoPatternAndTheSlowOneWithItsTree() {
		// hello/private is a filtered pattern and hello/a~b holds an excluded string
		assertEquals(2, count(data, "/shop/hello", "ALL_URLS"), 0);
		assertEquals(2, count(data, "/shop/hello", "HTTPSERVLET"), 0);
		// In a URL's details, index 0 is the context path and index 3 the time in seconds, so a
		// 1200 ms request gives at least 1.2.
		List<Object> slow = urlDetails(data, "/shop/hello", "SLOW_URL_DETAILS", "/shop/hello/slow?ms=1200");
		assertEquals("/shop", slow.get(0));
		assertTrue((Double) slow.get(3) >= 1.2);
		assertTrue(nodesOfType(slow, "HTTPSERVLET").get(0)[4].startsWith("testapp.HelloServlet.doGet(HttpServletRequest"));
	}

	@Test
	public void filterIsTheEntryPointWithTheServletNested() {
		List<Object> slow = urlDetails(data, "/shop/filtered", "SLOW_URL_DETAILS", "/shop/filtered/x");
		String[] filter = nodesOfType(slow, "FILTER").get(0);
		String[] servlet = nodesOfType(slow, "HTTPSERVLET").get(0);
		// The index column 0 makes the filter the root, and 0.0 makes the servlet its first child.
		assertEquals("0", filter[0]);
		assertTrue(filter[4].startsWith("testapp.TimingFilter.doFilter"));
		assertEquals("0.0", servlet[0]);
	}

	@Test
	public void jspAndStrutsEntryPoints() {
		assertEquals(1, count(data, "/shop/page.jsp", "JSP"), 0);
		assertEquals(1, count(data, "/shop/hello.do", "STRUTS"), 0);
		assertEquals(1, count(data, "/shop/s2", "STRUTS"), 0);
	}

	@Test
	public void jdbcSqlHttpMailAndTheExceptionInOneErrorUrl() {
		List<Object> all = urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/db+https+mail+error");
		List<String[]> sql = nodesOfType(all, "SQL");
		// The INSERT is expected as the second SQL node and the count query as the third. Column 4
		// holds the heading and column 5 the query text.
		assertEquals("INSERT", sql.get(1)[4]);
		assertEquals("INSERT INTO items (id, name) VALUES (?, ?)", sql.get(1)[5]);
		assertEquals("SELECT COUNT(*) FROM items", sql.get(2)[5]);
		// The JDBC labels are joined into one string that serves as the failure message, so a
		// failure shows every label.
		String jdbc = "";
		for (String[] node : nodesOfType(all, "JDBC")) {
			jdbc += node[4] + "\n";
		}
		assertTrue(jdbc, jdbc.contains("JDBCDriver.connect") && jdbc.contains("JDBCConnection.commit()")
				&& jdbc.contains("JDBCConnection.rollback()") && jdbc.contains("JDBCConnection.close()"));
		String[] http = nodesOfType(all, "HTTP").get(0);
		assertEquals("https://localhost:" + httpsPort + "/shop/soap", http[4]);
		assertEquals("GET", http[5]);
		assertTrue(nodesOfType(all, "EMAIL").get(0)[4].startsWith("javax.mail.Transport.send(Message)"));
		String[] exception = nodesOfType(all, "EXCEPTION").get(0);
		assertEquals("java.lang.IllegalStateException: requested failure", exception[4]);
		// Counting tab-at pieces minus one gives the number of frames, which must not exceed 10.
		assertTrue(exception[5].split("\tat ").length - 1 <= 10);
	}

	@Test
	public void webServiceCallsCarryTargetAndOperation() {
		List<Object> ws = urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/soap+axis+error");
		List<String[]> calls = nodesOfType(ws, "WEBSERVICE");
		assertEquals(2, calls.size());
		for (String[] call : calls) {
			assertTrue(call[4].endsWith("/shop/soap"));
			assertEquals("ping", call[5]);
		}
	}

	@Test
	public void badQueryIsRecordedOnceAndSqlTracingStopsAtTheLimit() {
		// urlDetails matches by URL prefix, so badsql and, below, sqlmany find their +error forms
		// too.
		List<Object> bad = urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/badsql");
		List<String[]> exceptions = nodesOfType(bad, "EXCEPTION");
		assertEquals(1, exceptions.size());
		assertTrue(exceptions.get(0)[4].startsWith("java.sql.SQLSyntaxErrorException"));
		// MAX_SQL_QUERY_COUNT=3: the query that reaches the limit is the last one traced
		assertEquals(4, nodesOfType(urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/sqlmany"), "SQL").size());
	}

	@Test
	public void mysqlConnectorQueryIsAnSqlNode() {
		List<Object> mysql = urlDetails(data, "/shop/calls", "ERROR_URL_DETAILS", "/shop/calls/mysql");
		String sql = "";
		for (String[] node : nodesOfType(mysql, "SQL")) {
			// Column 6 is the method, so each line pairs a query with the driver method that ran
			// it.
			sql += node[5] + " " + node[6] + "\n";
		}
		assertTrue(sql, sql.contains("INSERT INTO items (id, name) VALUES (?, ?) com.mysql.jdbc."));
	}

	@Test
	public void servingRefusesWrongKeysAndOtherAgentsAndResetsAfterSend() throws Exception {
		// A wrong key and the default key JTM both get the refusal string, since this home's key
		// is shop-key.
		assertEquals("Invalid Agent !!!!", jvm.pollAs(null, "NOT-JTM"));
		assertEquals("Invalid Agent !!!!", jvm.pollAs(null, "JTM"));
		// only the ArrayList of Strings is read; any other class is refused before it is loaded
		assertNull(jvm.pollAs(null, "shop-key", new java.util.Date()));
		jvm.awaitText("logs/JTMLog.log", "java.io.InvalidClassException: java.util.Date", 10000);
		assertNull(jvm.pollAs(InetAddress.getByName("127.0.0.2"), "shop-key"));
		@SuppressWarnings("unchecked")
		Map<String, Map<String, List<Object>>> next = (Map<String, Map<String, List<Object>>>) jvm.poll();
		assertEquals(0, count(next, "/shop/hello", "ALL_URLS"), 0);
	}
}
