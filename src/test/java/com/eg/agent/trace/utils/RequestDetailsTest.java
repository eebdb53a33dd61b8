/*
 * The tests drive TraceUtils.requestDetails with a plain Request object whose public getters the
 * reflection in TraceUtils finds. Results are checked through the static tables of PropsManager
 * and UPDManager. Those tables would carry over between tests, so noPatterns resets them and fixes
 * URLLevel at 2 before each test.
 */
package com.eg.agent.trace.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.eg.jtm.PropsManager;
import com.eg.jtm.UPDManager;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

/**
 * The URL pattern rules, as TraceUtils.requestDetails applies them to a request.
 */
public class RequestDetailsTest {

	/** Answers what TraceUtils reads from an HTTP request. */
	public static class Request {
		private final String uri;

		Request(String uri) {
			this.uri = uri;
		}

		/**
		 * Splits off the query the way a servlet container reports the URI without it;
		 * getQueryString gives the rest, or null when there is no '?'.
		 */
		public String getRequestURI() {
			return uri.split("\\?")[0];
		}

		public String getQueryString() {
			return uri.contains("?") ? uri.split("\\?")[1] : null;
		}

		public String getContextPath() {
			return "/shop";
		}

		public String getRemoteHost() {
			return "client";
		}
	}

	@Before
	public void noPatterns() {
		UPDManager.clearStoredData();
		PropsManager.FilteredPatternsList.clear();
		PropsManager.excludeCharsList.clear();
		PropsManager.URLLevel = 2;
	}

	@Test
	public void autoModeNamesThePatternByTheLeadingSegmentsAndAddsIt() {
		PropsManager.isAutoURLPatternDiscovery = true;
		HashMap details = TraceUtils.requestDetails(new Request("/shop/cart/add?item=1"));
		// The requestID is the URL with its query, the separator and the context path; this
		// expects requestIDSep to be " @ ".
		assertEquals("/shop/cart/add?item=1 @ /shop", details.get("requestID"));
		assertEquals("client", details.get("remoteHost"));
		// With URLLevel 2, "/shop/cart/add" is cut after two segments to "/shop/cart", and the new
		// pattern reaches both the working and the transmit table.
		assertEquals(Arrays.asList("/shop/cart"), details.get("MATCH"));
		assertTrue(UPDManager.getUPDTblWC().containsKey("/shop/cart") && UPDManager.getUPMTblTC().containsKey("/shop/cart"));
		// A URI with fewer segments than URLLevel names its pattern in full.
		assertEquals(Arrays.asList("/shop"), TraceUtils.requestDetails(new Request("/shop")).get("MATCH"));
	}

	@Test
	public void manualModeMatchesEveryPatternWithWildcards() {
		PropsManager.isAutoURLPatternDiscovery = false;
		PropsManager.patternTbl.put("cart", "/shop/cart/*");
		PropsManager.patternTbl.put("jsp", "*.jsp");
		PropsManager.patternTbl.put("exact", "/shop/cart");
		HashMap details = TraceUtils.requestDetails(new Request("/shop/cart/view.jsp"));
		assertEquals(2, ((java.util.List) details.get("MATCH")).size());
		assertTrue(((java.util.List) details.get("MATCH")).containsAll(Arrays.asList("cart", "jsp")));
		// When no pattern matches there is no MATCH key at all, not an empty list.
		assertFalse(TraceUtils.requestDetails(new Request("/shop/other")).containsKey("MATCH"));
	}

	@Test
	public void filteredPatternsAndExcludedStringsKeepUrlsOut() {
		PropsManager.isAutoURLPatternDiscovery = true;
		PropsManager.FilteredPatternsList.add("/shop/private*");
		PropsManager.excludeCharsList.add("~");
		// Filtered and excluded URIs return before auto mode adds a pattern, so patternTbl stays
		// empty.
		assertFalse(TraceUtils.requestDetails(new Request("/shop/private/x")).containsKey("MATCH"));
		assertFalse(TraceUtils.requestDetails(new Request("/shop/a~b")).containsKey("MATCH"));
		assertTrue(PropsManager.patternTbl.isEmpty());
		assertTrue(TraceUtils.requestDetails(new Request("/shop/public")).containsKey("MATCH"));
	}

	@Test
	public void onlyHttpRequestsHaveDetails() {
		// An Object has no getRequestURI, so reflection gives null and requestDetails returns
		// null.
		assertNull(TraceUtils.requestDetails(new Object()));
	}

	@Test
	public void exceptionTextEndsTheLabelAtTheMarkerAndKeepsMaxLines() {
		// The separators inside the message become spaces, and the label ends at the "?^?" marker.
		Throwable failure = new IllegalStateException("a#=#b%*%c");
		String text = TraceUtils.partialSTEs2Str(failure, 2);
		assertTrue(text.startsWith("java.lang.IllegalStateException: a b c?^?"));
		// Counting the "\tat " pieces gives the number of frames kept: two here, and all of them
		// for -1.
		assertEquals(2, text.split("\tat ").length - 1);
		assertEquals(failure.getStackTrace().length, TraceUtils.partialSTEs2Str(failure, -1).split("\tat ").length - 1);
		assertEquals("javax.servlet.http.HttpServletRequest,int,java.lang.String[]",
				TraceUtils.getParamNames("(Ljavax/servlet/http/HttpServletRequest;I[Ljava/lang/String;)V"));
	}
}
