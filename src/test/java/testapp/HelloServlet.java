package testapp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers "hello", after sleeping the number of milliseconds given in the parameter ms; fails
 * instead when the parameter fail is given.
 */
public class HelloServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String ms = request.getParameter("ms");
		if (ms != null) {
			Work.sleep(Long.parseLong(ms));
		}
		if (request.getParameter("fail") != null) {
			Work.failFast("fast failure");
		}
		response.getWriter().print("hello");
	}
}
