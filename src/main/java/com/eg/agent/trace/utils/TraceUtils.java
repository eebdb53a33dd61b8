package com.eg.agent.trace.utils;

import com.eg.jtm.PropsManager;
import com.eg.jtm.UPDManager;
import com.eg.org.objectweb.asm.Type;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;

/**
 * Reads the details of requests and outbound calls for RootTracer. The objects come from the
 * monitored application's class loaders, so the servlet, SOAP and mail types are reached by
 * reflection only.
 */
public class TraceUtils {

	/**
	 * The parameter types of a method descriptor as comma separated Java names, e.g.
	 * "(Ljavax/servlet/http/HttpServletRequest;I[Ljava/lang/String;)V" gives
	 * "javax.servlet.http.HttpServletRequest,int,java.lang.String[]".
	 */
	public static String getParamNames(String desc) {
		Type[] argTypes = Type.getArgumentTypes(desc);
		StringBuffer namesSB = new StringBuffer();
		for (int i = 0; i < argTypes.length; i++) {
			if (i > 0) {
				namesSB.append(',');
			}
			namesSB.append(argTypes[i].getClassName());
		}
		return namesSB.toString();
	}

	/**
	 * Calls a public no-argument method of the object, or gives null when it has none or the call
	 * fails.
	 */
	private static Object invoke(Object target, String methodName) {
		try {
			Method method = target.getClass().getMethod(methodName);
			method.setAccessible(true);
			return method.invoke(target);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * requestID (URL with query string, requestIDSep, context path), remoteHost and, when the URL is
	 * monitored, MATCH (the names of the URL patterns it matches). Null when the object is not an
	 * HTTP request.
	 */
	public static HashMap requestDetails(Object request) {
		if (request == null) {
			return null;
		}
		String uri = (String) invoke(request, "getRequestURI");
		if (uri == null) {
			return null;
		}
		String queryString = (String) invoke(request, "getQueryString");
		String url = (queryString == null) ? uri : uri + "?" + queryString;
		HashMap reqPropsMap = new HashMap();
		reqPropsMap.put("requestID", url + PropsManager.requestIDSep + invoke(request, "getContextPath"));
		reqPropsMap.put("remoteHost", invoke(request, "getRemoteHost"));
		List matchedPatterns = getMatchingPatterns(uri);
		if (matchedPatterns.size() > 0) {
			reqPropsMap.put("MATCH", matchedPatterns);
		}
		return reqPropsMap;
	}

	/**
	 * Empty for a URI that holds a string of excludeCharsList or matches a filtered pattern. In auto
	 * mode the first URLLevel segments name the pattern, which is added when new. In manual mode
	 * every pattern of patternTbl is tried, '*' standing for any run of characters.
	 */
	static List getMatchingPatterns(String uri) {
		List matchedPatterns = new ArrayList();
		for (int i = 0; i < PropsManager.excludeCharsList.size(); i++) {
			String excludeChars = (String) PropsManager.excludeCharsList.get(i);
			if (excludeChars.length() > 0 && uri.indexOf(excludeChars) >= 0) {
				return matchedPatterns;
			}
		}
		for (int i = 0; i < PropsManager.FilteredPatternsList.size(); i++) {
			String filteredPattern = (String) PropsManager.FilteredPatternsList.get(i);
			if (filteredPattern.length() > 0 && wildcardMatches(filteredPattern, uri)) {
				return matchedPatterns;
			}
		}
		if (PropsManager.isAutoURLPatternDiscovery) {
			String pName = getLeadingSegments(uri, PropsManager.URLLevel);
			boolean added = false;
			synchronized (PropsManager.patternTbl) {
				if (!PropsManager.patternTbl.containsKey(pName)) {
					PropsManager.patternTbl.put(pName, pName + "*");
					added = true;
				}
			}
			// outside the patternTbl lock, which UPDManager.sendMeasures takes under its own
			if (added) {
				UPDManager.updateTbls();
			}
			matchedPatterns.add(pName);
		} else {
			Iterator pNames = new ArrayList(PropsManager.patternTbl.keySet()).iterator();
			while (pNames.hasNext()) {
				String pName = (String) pNames.next();
				String pStr = (String) PropsManager.patternTbl.get(pName);
				if (pStr != null && wildcardMatches(pStr, uri)) {
					matchedPatterns.add(pName);
				}
			}
		}
		return matchedPatterns;
	}

	/**
	 * "/shop/cart/add" with 2 segments gives "/shop/cart"; a shorter URI is kept whole.
	 */
	static String getLeadingSegments(String uri, int numSegments) {
		int end = 0;
		for (int i = 0; i < numSegments; i++) {
			end = uri.indexOf('/', end + 1);
			if (end < 0) {
				return uri;
			}
		}
		return uri.substring(0, end);
	}

	static boolean wildcardMatches(String pattern, String text) {
		String[] parts = pattern.split("\\*", -1);
		StringBuffer regexSB = new StringBuffer();
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				regexSB.append(".*");
			}
			regexSB.append(Pattern.quote(parts[i]));
		}
		return text.matches(regexSB.toString());
	}

	/**
	 * EXTURL and METHOD of an HttpURLConnection.
	 */
	public static Map getHttpCallInfo(Object connection) {
		Map callProps = new HashMap();
		if (connection instanceof HttpURLConnection) {
			HttpURLConnection httpConnection = (HttpURLConnection) connection;
			callProps.put("EXTURL", String.valueOf(httpConnection.getURL()));
			callProps.put("METHOD", httpConnection.getRequestMethod());
		}
		return callProps;
	}

	/**
	 * TargetUrl is the endpoint as text, and OperationName is the local name of the first element
	 * in the SOAP body.
	 */
	public static Map getSOAPCallInfo(Object message, Object endpoint) {
		Map callProps = new HashMap();
		callProps.put("TargetUrl", String.valueOf(endpoint));
		String operationName = "-";
		Object soapBody = invoke(message, "getSOAPBody");
		Iterator bodyChildren = (soapBody == null) ? null : (Iterator) invoke(soapBody, "getChildElements");
		while (bodyChildren != null && bodyChildren.hasNext()) {
			Object child = bodyChildren.next();
			if (child instanceof Element) {
				operationName = ((Element) child).getLocalName();
				break;
			}
		}
		callProps.put("OperationName", operationName);
		return callProps;
	}

	/**
	 * TargetUrl and OperationName of an Axis 1 Call.
	 */
	public static Map getAxisCallInfo(Object call) {
		Map callProps = new HashMap();
		callProps.put("TargetUrl", String.valueOf(invoke(call, "getTargetEndpointAddress")));
		Object operationName = invoke(call, "getOperationName");
		callProps.put("OperationName", (operationName instanceof QName) ? ((QName) operationName).getLocalPart() : "-");
		return callProps;
	}

	/**
	 * The exception's toString(), the "?^?" marker that ends the node label, then at most maxLines
	 * stack frames (all of them for -1). The tree separators are kept out.
	 */
	public static String partialSTEs2Str(Throwable throwable, int maxLines) {
		StringBuffer traceSB = new StringBuffer(throwable.toString());
		traceSB.append("?^?");
		StackTraceElement[] frames = throwable.getStackTrace();
		for (int i = 0; i < frames.length && (maxLines == -1 || i < maxLines); i++) {
			traceSB.append("\n\tat ").append(frames[i]);
		}
		return traceSB.toString().replace("#=#", " ").replace("%*%", " ");
	}
}
