/*
 * Holds shared string constants in four groups: uppercase short names for categories, JVM class
 * names written in internal slash form, package prefixes of several JDBC drivers, and the status
 * words OK and NOT. The class only declares constants and has no behaviour of its own.
 */
package com.eg.jtm;

public class JTMConstants {
    public static final String Exception = "EXCEPTION"; // Cat Short Names
    public static final String Filter = "FILTER"; // Cat Short Names
    public static final String Jsp = "JSP"; // Cat Short Names
    public static final String GenericServlet = "GENERICSERVLET"; // Cat Short
                                                                  // Names
    public static final String HttpServlet = "HTTPSERVLET"; // Cat Short Names
    public static final String Email = "EMAIL"; // Cat Short Names
    public static final String Jdbc = "JDBC"; // Cat Short Names
    public static final String Sql = "SQL"; // Cat Short Names
    public static final String Struts = "STRUTS"; // Cat Short Names
    public static final String Pojo = "POJO"; // Cat Short Names
    public static final String Jndi = "JNDI"; // Cat Short Names
    public static final String Jaxm = "JAXM"; // Cat Short Names
    public static final String Jxta = "JXTA"; // Cat Short Names
    public static final String Rmi = "RMI"; // Cat Short Names
    public static final String Native = "NATIVE"; // Cat Short Names
    public static final String Ejb = "EJB"; // Cat Short Names
    /**
     * Unlike every other category short name, this one is mixed case, so a case-sensitive
     * comparison with "OTHERS" would not match it.
     */
    public static final String Others = "Others"; // Cat Short Names
    public static final String Struts2 = "STRUTS2"; // Cat Short Names
    public static final String HTTP = "HTTP"; // Cat Short Names
    public static final String WebService = "WEBSERVICE"; // Cat Short Names

    /**
     * Class names from here on use the JVM internal form with '/' separators, as in class files,
     * and not the dotted form of Class.getName().
     */
    public static final String callableStatmentClassName =
        "java/sql/CallableStatement";
    public static final String preparedStatementClassName =
        "java/sql/PreparedStatement";
    public static final String statementClassName = "java/sql/Statement";
    public static final String driverClassName = "java/sql/Driver";
    public static final String connectionClassName = "java/sql/Connection";
    public static final String dataSourceClassName = "javax/sql/DataSource";
    public static final String connectionPooldataSourceClassName =
        "javax/sql/ConnectionPoolDataSource";
    public static final String xaDataSourceClassName = "javax/sql/XADataSource";
    /**
     * Driver entries from here to postgreSqlClassName end with '/', so each one names a package
     * prefix rather than a single class.
     */
    public static final String jtdsClassName = "net/sourceforge/jtds/jdbc/";
    public static final String microsoftClassName =
        "com/microsoft/sqlserver/jdbc/";
    public static final String mySqlClassName = "com/mysql/jdbc/";
    public static final String classes12ClassName = "oracle/jdbc/driver/";
    public static final String ibmDB2ClassName = "com/ibm/db2/jcc/";
    public static final String hsqldbClassName = "org/hsqldb/jdbc/";
    public static final String postgreSqlClassName = "org/postgresql/";
    /**
     * OK and NOT are plain status words, separate from the class name constants around them.
     */
    public static final String OK = "OK";
    public static final String NOT = "NOT";

    public static final String JAVA_LANG_OBJECT = "java/lang/Object";
    public static final String JAVAX_GENERIC_SERVLET =
        "javax/servlet/GenericServlet";
    public static final String JAVAX_HTTPSERVLET =
        "javax/servlet/http/HttpServlet";
    public static final String JAVAX_MAIL_TRANSPORT = "javax/mail/Transport";
    public static final String ORG_STRUTS_ACTION_SERVLET =
        "org/apache/struts/action/ActionServlet";
    public static final String JAVA_NET_URLCONNECTION =
        "java/net/URLConnection";
    public static final String JAVA_NET_HTTP_URLCONNECTION =
        "java/net/HttpURLConnection";
    /**
     * Despite the JAVA_NET prefix, this is an internal JDK class under com/sun rather than a
     * java.net class.
     */
    public static final String JAVA_NET_HTTPS_URLCONNECTION =
        "com/sun/net/ssl/internal/www/protocol/https/HttpsURLConnectionOldImpl";
    public static final String JAVA_NET_SUN_HTTP_URLCONNECTION =
        "sun/net/www/protocol/http/HttpURLConnection";

}
