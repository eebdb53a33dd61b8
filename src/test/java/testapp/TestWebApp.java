/*
 * Starts the application the tests run against. First it publishes the three ports as system
 * properties, which CallsServlet reads. It then builds the Jetty connectors and the /shop context
 * with JSP support through Jasper, and starts the SMTP server before Jetty. The main thread then
 * blocks until the server stops.
 */
package testapp;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.EnumSet;

import javax.servlet.DispatcherType;

import org.apache.tomcat.InstanceManager;
import org.apache.tomcat.SimpleInstanceManager;
import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.jsp.JettyJspServlet;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.subethamail.smtp.helper.SimpleMessageListener;
import org.subethamail.smtp.helper.SimpleMessageListenerAdapter;
import org.subethamail.smtp.server.SMTPServer;

/**
 * The monitored application of the tests: a Jetty 9.4 server with the context /shop (servlets, a
 * filter, a JSP page, Struts 1 and 2) on HTTP_PORT, and on HTTPS_PORT when KEYSTORE exists, and an
 * SMTP server on SMTP_PORT. Arguments: HTTP_PORT HTTPS_PORT SMTP_PORT KEYSTORE WEBAPP_DIR.
 */
public class TestWebApp {

	public static void main(String[] args) throws Exception {
		int httpPort = Integer.parseInt(args[0]);
		// These properties must be set before the server starts, because CallsServlet reads them
		// on every request to find the ports.
		System.setProperty("testapp.httpPort", args[0]);
		System.setProperty("testapp.httpsPort", args[1]);
		System.setProperty("testapp.smtpPort", args[2]);

		Server server = new Server();
		ServerConnector http = new ServerConnector(server);
		http.setPort(httpPort);
		server.addConnector(http);
		// The HTTPS connector is added only when args[3] is an existing file, and otherwise the
		// HTTPS port stays closed.
		if (new File(args[3]).isFile()) {
			SslContextFactory.Server ssl = new SslContextFactory.Server();
			ssl.setKeyStorePath(args[3]);
			ssl.setKeyStorePassword("changeit");
			HttpConfiguration httpsConfig = new HttpConfiguration();
			httpsConfig.addCustomizer(new SecureRequestCustomizer(false));
			ServerConnector https = new ServerConnector(server, new SslConnectionFactory(ssl, "http/1.1"),
					new HttpConnectionFactory(httpsConfig));
			https.setPort(Integer.parseInt(args[1]));
			server.addConnector(https);
		}

		ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
		context.setContextPath("/shop");
		context.setResourceBase(args[4]);
		// Each HTTP port gets its own JSP work directory, so two instances on different ports do
		// not share compiled pages.
		File tempDir = new File(System.getProperty("java.io.tmpdir"), "testapp-jsp-" + httpPort);
		tempDir.mkdirs();
		context.setAttribute("javax.servlet.context.tempdir", tempDir);
		// An empty loader that delegates to this class's loader gives the context its own loader,
		// which the start bean below installs on the thread.
		context.setClassLoader(new URLClassLoader(new URL[0], TestWebApp.class.getClassLoader()));
		// Jasper looks up this attribute to create the objects it needs for JSP pages.
		context.setAttribute(InstanceManager.class.getName(), new SimpleInstanceManager());
		final ServletContextHandler jspContext = context;
		// The bean is managed and so starts with the context. It runs Jasper's initializer with
		// the context loader on the thread, and the finally block restores the previous loader
		// even when the initializer fails.
		context.addBean(new AbstractLifeCycle() {
			protected void doStart() throws Exception {
				ClassLoader previous = Thread.currentThread().getContextClassLoader();
				Thread.currentThread().setContextClassLoader(jspContext.getClassLoader());
				try {
					jspContext.getServletContext().setExtendedListenerTypes(true);
					// A null set means no classes are handed to the initializer.
					new JettyJasperInitializer().onStartup(null, jspContext.getServletContext());
				} finally {
					Thread.currentThread().setContextClassLoader(previous);
				}
			}
		}, true);

		context.addServlet(HelloServlet.class, "/hello/*");
		// The same servlet is mapped twice, so the only difference between /hello and /filtered is
		// TimingFilter.
		context.addServlet(HelloServlet.class, "/filtered/*");
		context.addFilter(TimingFilter.class, "/filtered/*", EnumSet.of(DispatcherType.REQUEST));
		context.addServlet(CallsServlet.class, "/calls/*");
		context.addServlet(SoapEndpointServlet.class, "/soap");
		context.addServlet(testapp.lazy.LazyServlet.class, "/lazy/*");
		ServletHolder jsp = new ServletHolder("jsp", JettyJspServlet.class);
		jsp.setInitParameter("compilerSourceVM", "1.8");
		jsp.setInitParameter("compilerTargetVM", "1.8");
		// Both servlets load at startup, the JSP servlet (order 0) before Struts 1 (order 1).
		jsp.setInitOrder(0);
		context.addServlet(jsp, "*.jsp");
		ServletHolder struts = new ServletHolder("struts", org.apache.struts.action.ActionServlet.class);
		struts.setInitParameter("config", "/WEB-INF/struts-config.xml");
		struts.setInitOrder(1);
		context.addServlet(struts, "*.do");
		FilterHolder struts2 = new FilterHolder(org.apache.struts2.dispatcher.ng.filter.StrutsPrepareAndExecuteFilter.class);
		context.addFilter(struts2, "/s2/*", EnumSet.of(DispatcherType.REQUEST));
		server.setHandler(context);

		// The listener accepts every recipient and only prints the recipient, without reading the
		// message data.
		SMTPServer smtp = new SMTPServer(new SimpleMessageListenerAdapter(new SimpleMessageListener() {
			public boolean accept(String from, String recipient) {
				return true;
			}

			public void deliver(String from, String recipient, java.io.InputStream data) {
				System.out.println("SMTP delivered to " + recipient);
			}
		}));
		smtp.setPort(Integer.parseInt(args[2]));
		// SMTP starts before Jetty, so mail works by the time "TestWebApp started" is printed.
		smtp.start();
		server.start();
		System.out.println("TestWebApp started");
		server.join();
	}
}
