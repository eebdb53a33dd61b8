/*
 * Runs the back-end calls named in the request path, where "/calls/db+mail" gives the names [db,
 * mail]. Each name is checked in a fixed order, so the order in the path makes no difference, a
 * repeated name runs once, and an unknown name is ignored. An SQL failure ends the request with a
 * 500, and other checked failures are wrapped in ServletException. The https, soap and axis calls
 * reach this application's own /shop/soap endpoint, and mail reaches its SMTP server, through
 * ports that TestWebApp puts in system properties.
 */
package testapp;

import java.io.IOException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPMessage;

/**
 * Makes the back-end calls named by the path, joined by '+': db, mysql (url, user and password
 * parameters), badsql, sqlmany, https, mail, soap, axis, pojo, pojofast, excluded, pojoerror, pojotime,
 * and unsupported or error last.
 */
public class CallsServlet extends HttpServlet {

	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// Path info must be present, so the request needs at least "/calls/" followed by the
		// names.
		List<String> calls = Arrays.asList(request.getPathInfo().substring(1).split("\\+"));
		try {
			if (calls.contains("db")) {
				// db, badsql and sqlmany all use the same in-memory HSQLDB database "shop", which
				// lasts as long as the JVM.
				db("jdbc:hsqldb:mem:shop", "SA", "");
			}
			if (calls.contains("mysql")) {
				// Missing parameters are passed to DriverManager as null.
				db(request.getParameter("url"), request.getParameter("user"), request.getParameter("password"));
			}
			if (calls.contains("badsql")) {
				badSql();
			}
			if (calls.contains("sqlmany")) {
				sqlMany();
			}
			if (calls.contains("https")) {
				https();
			}
			if (calls.contains("mail")) {
				mail();
			}
			if (calls.contains("soap")) {
				soap();
			}
			if (calls.contains("axis")) {
				axis();
			}
			if (calls.contains("pojo")) {
				// Five separate 60 ms calls, about 300 ms in all, so that there are several POJO
				// invocations to count.
				for (int i = 0; i < 5; i++) {
					Work.sleep(60);
				}
			}
			if (calls.contains("pojofast")) {
				Work.sleep(1);
			}
			if (calls.contains("excluded")) {
				testapp.excluded.Excluded.sleep(60);
			}
			if (calls.contains("pojoerror")) {
				Work.fail("pojo failure");
			}
			if (calls.contains("pojotime")) {
				// The 2200 ms sleep runs outside Work, so most of the request's time is not spent
				// in a traced POJO.
				Thread.sleep(2200);
				Work.sleep(60);
				Work.sleep(60);
			}
		} catch (SQLException e) {
			// A failing badsql ends the request here, so any later call in the list is skipped and
			// unsupported or error is never thrown.
			response.sendError(500, e.toString());
			return;
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		}
		// These checks sit outside the try, so the runtime exceptions reach the container without
		// being wrapped in ServletException.
		if (calls.contains("unsupported")) {
			throw new UnsupportedOperationException("ignored failure");
		}
		if (calls.contains("error")) {
			throw new IllegalStateException("requested failure");
		}
		response.getWriter().print("done " + calls);
	}

	/**
	 * Auto-commit is off, so the insert is held in the transaction until commit. The table has no
	 * key, so each request adds one more "pen" row, and the count that is read grows with it.
	 */
	private void db(String url, String user, String password) throws SQLException {
		Connection connection = DriverManager.getConnection(url, user, password);
		connection.setAutoCommit(false);
		Statement statement = connection.createStatement();
		statement.execute("CREATE TABLE IF NOT EXISTS items (id INT, name VARCHAR(40))");
		PreparedStatement insert = connection.prepareStatement("INSERT INTO items (id, name) VALUES (?, ?)");
		insert.setInt(1, 1);
		insert.setString(2, "pen");
		insert.execute();
		insert.close();
		ResultSet rows = statement.executeQuery("SELECT COUNT(*) FROM items");
		rows.next();
		connection.commit();
		connection.rollback();
		statement.close();
		connection.close();
	}

	/**
	 * The query names a table that does not exist, so it always throws SQLException. The finally
	 * block closes the connection before that exception reaches doGet.
	 */
	private void badSql() throws SQLException {
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:shop", "SA", "");
		try {
			connection.createStatement().executeQuery("SELECT nothing FROM missing_table");
		} finally {
			connection.close();
		}
	}

	/**
	 * Prepares one statement and runs it six times with the values 0 to 5, closing each result
	 * set.
	 */
	private void sqlMany() throws SQLException {
		Connection connection = DriverManager.getConnection("jdbc:hsqldb:mem:shop", "SA", "");
		PreparedStatement query = connection.prepareStatement("VALUES (?)");
		for (int i = 0; i < 6; i++) {
			query.setInt(1, i);
			query.executeQuery().close();
		}
		connection.close();
	}

	/**
	 * The HTTPS connector exists only when TestWebApp found its keystore. Without it this connect
	 * fails and the request ends in a ServletException.
	 */
	private void https() throws Exception {
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new TrustManager[] { new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		HttpsURLConnection connection = (HttpsURLConnection) new URL("https://localhost:"
				+ System.getProperty("testapp.httpsPort") + "/shop/soap").openConnection();
		connection.setSSLSocketFactory(trustAll.getSocketFactory());
		connection.setHostnameVerifier(new HostnameVerifier() {
			public boolean verify(String host, SSLSession session) {
				return true;
			}
		});
		connection.connect();
		// The code reads the status but never checks it. SoapEndpointServlet handles only POST, so
		// this GET gets the servlet default status.
		connection.getResponseCode();
		connection.disconnect();
	}

	/**
	 * Transport.send failures are checked exceptions, so doGet wraps them in ServletException.
	 */
	private void mail() throws Exception {
		Properties mailProps = new Properties();
		mailProps.put("mail.smtp.host", "localhost");
		mailProps.put("mail.smtp.port", System.getProperty("testapp.smtpPort"));
		MimeMessage message = new MimeMessage(Session.getInstance(mailProps));
		message.setFrom(new InternetAddress("shop@localhost"));
		message.setRecipient(Message.RecipientType.TO, new InternetAddress("buyer@localhost"));
		message.setSubject("order");
		message.setText("thank you");
		Transport.send(message);
	}

	/**
	 * soap and axis share this HTTP address, built from the port that TestWebApp set.
	 */
	private String endpoint() {
		return "http://localhost:" + System.getProperty("testapp.httpPort") + "/shop/soap";
	}

	private void soap() throws Exception {
		SOAPMessage message = MessageFactory.newInstance().createMessage();
		message.getSOAPBody().addChildElement(new QName("urn:shop", "ping"));
		SOAPConnection connection = SOAPConnectionFactory.newInstance().createConnection();
		// The reply envelope is not read, so only a failed call has an effect.
		connection.call(message, endpoint());
		connection.close();
	}

	private void axis() throws Exception {
		org.apache.axis.client.Call call = (org.apache.axis.client.Call) new org.apache.axis.client.Service().createCall();
		call.setTargetEndpointAddress(new URL(endpoint()));
		call.setOperationName(new QName("urn:shop", "ping"));
		// Calls ping in urn:shop with a single string argument, and the return value is not used.
		call.invoke(new Object[] { "x" });
	}
}
