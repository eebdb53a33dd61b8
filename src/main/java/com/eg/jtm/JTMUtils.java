package com.eg.jtm;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Helpers shared by the tracer and the JTM server: time stamps, rounding, number parsing, port
 * checks and the SQL text shown in the URL trees.
 */
public class JTMUtils {

	/**
	 * Current time in milliseconds. MethodInfo divides differences by 1000 to get seconds.
	 */
	public static long getTimeStamp() {
		return System.currentTimeMillis();
	}

	/**
	 * Rounds to 4 decimals, e.g. 0.123456 gives 0.1235.
	 */
	public static double measurize(double value) {
		return measurize(value, 4);
	}

	public static double measurize(double value, int decimals) {
		double scale = Math.pow(10, decimals);
		return Math.round(value * scale) / scale;
	}

	/**
	 * The parsed value, or -1 for null or text that does not parse. The same holds for the Long and
	 * Integer forms below.
	 */
	public static Double String2Double(String value) {
		try {
			return new Double(Double.parseDouble(value.trim()));
		} catch (Exception e) {
			return new Double(-1);
		}
	}

	public static Long String2Long(String value) {
		try {
			return new Long(Long.parseLong(value.trim()));
		} catch (Exception e) {
			return new Long(-1);
		}
	}

	public static Integer String2Integer(String value) {
		try {
			return new Integer(Integer.parseInt(value.trim()));
		} catch (Exception e) {
			return new Integer(-1);
		}
	}

	/**
	 * Returns null when the port can be bound right now (the test socket is closed again at once),
	 * otherwise a message saying why not.
	 */
	public static String checkPortAvailability(String portStr) {
		int port;
		try {
			port = Integer.parseInt(portStr.trim());
		} catch (Exception e) {
			return "JTM_Port value '" + portStr + "' is not a number";
		}
		if (port <= 0 || port > 65535) {
			return "JTM_Port value " + port + " is out of range";
		}
		ServerSocket testSocket = null;
		try {
			testSocket = new ServerSocket(port);
			return null;
		} catch (IOException ioe) {
			return "JTM_Port " + port + " is not available : " + ioe.getMessage();
		} finally {
			if (testSocket != null) {
				try {
					testSocket.close();
				} catch (IOException ioe) {
				}
			}
		}
	}

	/**
	 * The SQL on one line, whitespace runs collapsed and the tree separators "#=#" and "%*%" taken
	 * out, cut to PropsManager.queryLimit KB.
	 */
	public static String prepQryForUI(String query) {
		if (query == null) {
			return "-";
		}
		String oneLine = query.replace("#=#", " ").replace("%*%", " ").replaceAll("\\s+", " ").trim();
		int maxChars = (int) (PropsManager.queryLimit * 1024);
		if (oneLine.length() > maxChars) {
			oneLine = oneLine.substring(0, maxChars);
		}
		return oneLine;
	}

	/**
	 * The leading keyword of the statement in upper case, e.g. "SELECT" for "select * from t", or
	 * "-" for "-" and empty text.
	 */
	public static String getQueryHeading(String query) {
		if (query == null) {
			return "-";
		}
		String trimmed = query.trim();
		if (trimmed.length() == 0 || trimmed.equals("-")) {
			return "-";
		}
		return trimmed.split("[\\s(]+")[0].toUpperCase();
	}
}
