/*
 * Forwards each request and response unchanged to the rest of the chain, adding no work of its
 * own, while setup and teardown do nothing.
 */
package testapp;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * A plain filter in front of HelloServlet.
 */
public class TimingFilter implements Filter {

	public void init(FilterConfig config) {
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		// Skipping this call would end the request here, before the servlet runs.
		chain.doFilter(request, response);
	}

	public void destroy() {
	}
}
