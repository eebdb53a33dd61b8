/*
 * Serves as the endpoint that the soap and axis calls post to, answering each POST with the same
 * fixed pingResponse envelope whatever the body.
 */
package testapp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * A local SOAP endpoint: answers every POST with a pingResponse envelope.
 */
public class SoapEndpointServlet extends HttpServlet {

	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// The text/xml type matches the SOAP 1.1 envelope that the clients parse.
		response.setContentType("text/xml; charset=utf-8");
		response.getWriter().print("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soapenv:Body><pingResponse xmlns=\"urn:shop\"><return>pong</return></pingResponse></soapenv:Body></soapenv:Envelope>");
	}
}
