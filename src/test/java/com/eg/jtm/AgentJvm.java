package com.eg.jtm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import stubs.AgentPoller;

/**
 * A JVM started the way the README starts an application with the agent, on its own copy of the
 * agent home target/jtm/.
 */
class AgentJvm implements AutoCloseable {

	final File home;
	int jtmPort;
	final List<String> jvmOptions = new ArrayList<String>();
	private Process process;

	AgentJvm() throws IOException {
		home = Files.createTempDirectory("jtm-home").toFile();
		for (File file : new File(System.getProperty("jtm.home")).listFiles()) {
			if (file.isFile()) {
				Files.copy(file.toPath(), new File(home, file.getName()).toPath());
			}
		}
		jtmPort = freePort();
		set("jtmConn.props", "JTM_Port", String.valueOf(jtmPort));
	}

	/** Reads one key of a settings file of this home. */
	String get(String fileName, String key) throws IOException {
		return load(fileName).getProperty(key);
	}

	private Properties load(String fileName) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(new File(home, fileName))) {
			props.load(in);
		}
		return props;
	}

	/** Sets one key of a settings file of this home. */
	AgentJvm set(String fileName, String key, String value) throws IOException {
		Properties props = load(fileName);
		props.setProperty(key, value);
		try (FileOutputStream out = new FileOutputStream(new File(home, fileName))) {
			props.store(out, null);
		}
		return this;
	}

	AgentJvm start(String mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"-XX:+UnlockDiagnosticVMOptions", "-XX:-BytecodeVerificationRemote",
				"-javaagent:" + new File(home, "eg_jtm.jar").getPath()));
		command.addAll(jvmOptions);
		command.addAll(Arrays.asList("-cp", System.getProperty("test.classes") + File.pathSeparator
				+ new String(Files.readAllBytes(Paths.get(System.getProperty("webapp.classpath"))), StandardCharsets.UTF_8).trim(),
				mainClass));
		command.addAll(Arrays.asList(args));
		process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File(home, "out.log")).start();
		return this;
	}

	/** Waits until the file of this home (e.g. "logs/JTMLog.log") holds the text. */
	String awaitText(String fileName, String text, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			String content = read(fileName);
			if (content.contains(text)) {
				return content;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("No '" + text + "' in " + fileName + " after " + timeoutMs + " ms:\n" + content + "\n" + read("out.log"));
			}
			Thread.sleep(200);
		}
	}

	String read(String fileName) throws IOException {
		File file = new File(home, fileName);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	boolean exited(long timeoutMs) throws InterruptedException {
		return process.waitFor(timeoutMs, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	static boolean listening(int port) {
		try (Socket socket = new Socket("127.0.0.1", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** Polls JTM through the stand-in with the Agent_Key of this home and the given settings. */
	Object poll(String... settings) throws Exception {
		return pollAs(null, get("jtmConn.props", "Agent_Key"), settings);
	}

	Object pollAs(InetAddress localAddress, Object key, Object... settings) throws Exception {
		List<Object> request = new ArrayList<Object>();
		request.add(key);
		request.addAll(Arrays.asList(settings));
		return AgentPoller.poll("127.0.0.1", jtmPort, localAddress, request);
	}

	/** Polls every 2 s until a pattern shows a non-zero ALL_URLS count; gives that answer. */
	@SuppressWarnings("unchecked")
	Map<String, Map<String, List<Object>>> pollUntilData(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			Map<String, Map<String, List<Object>>> answer = (Map<String, Map<String, List<Object>>>) poll();
			for (Map<String, List<Object>> measures : answer.values()) {
				if (((Double) measures.get("ALL_URLS").get(1)).doubleValue() > 0) {
					return answer;
				}
			}
			Thread.sleep(2000);
		}
		throw new AssertionError("No measures within " + timeoutMs + " ms:\n" + read("logs/JTMLog.log"));
	}

	/** The details of the URL starting with urlStart among a pattern's SLOW_ or ERROR_URL_DETAILS. */
	@SuppressWarnings("unchecked")
	static List<Object> urlDetails(Map<String, Map<String, List<Object>>> data, String pattern, String detailsKey, String urlStart) {
		for (Object details : data.get(pattern).get(detailsKey)) {
			if (((List<Object>) details).get(1).toString().startsWith(urlStart)) {
				return (List<Object>) details;
			}
		}
		throw new AssertionError("No " + urlStart + " in " + detailsKey + " of " + pattern + ": " + data.get(pattern));
	}

	/** The nodes of a URL's tree, each split into its columns: index, percent, time, exclusive
	 * time, label, detail, method, type, start, end. */
	static List<String[]> treeNodes(List<Object> urlDetails) {
		List<String[]> nodes = new ArrayList<String[]>();
		for (String node : urlDetails.get(5).toString().split("%\\*%")) {
			nodes.add(node.split("#=#"));
		}
		return nodes;
	}

	/** The nodes of the given type. */
	static List<String[]> nodesOfType(List<Object> urlDetails, String type) {
		List<String[]> nodes = new ArrayList<String[]>();
		for (String[] node : treeNodes(urlDetails)) {
			if (node[7].equals(type)) {
				nodes.add(node);
			}
		}
		return nodes;
	}

	static double count(Map<String, Map<String, List<Object>>> data, String pattern, String subComp) {
		return ((Double) data.get(pattern).get(subComp).get(1)).doubleValue();
	}

	static int get(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			return connection.getResponseCode();
		} finally {
			connection.disconnect();
		}
	}

	public void close() {
		if (process != null) {
			process.destroyForcibly();
		}
	}
}
