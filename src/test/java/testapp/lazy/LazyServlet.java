/*
 * Answers every GET under /shop/lazy/ with the text "lazy" and does no other work.
 */
package testapp.lazy;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Named in lazy.retransform.packages by the runtime control test.
 */
public class LazyServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.getWriter().print("lazy");
	}
}
