/*
 * Stand-in for the Oracle JDBC thin driver. It hands each connection on to an H2 server that holds
 * the stand-in dictionary (stubs/oracle_dictionary.sql):
 *   jdbc:oracle:thin:@host:port/name and @host:port:name  -> jdbc:h2:tcp://host:port/name
 *   jdbc:oracle:thin:@(DESCRIPTION=...(PROTOCOL=tcps)...) -> jdbc:h2:ssl://host:port/name
 * Only user and password are passed on. NON_KEYWORDS=VALUE lets H2 read V$OPTION's VALUE column.
 * Over TCPS, H2's TLS uses the javax.net.ssl.* system properties; with oracle.net.ssl_server_dn_match
 * on, a handshake of its own first checks the server certificate's subject against SSL_SERVER_CERT_DN.
 */
package oracle.jdbc.driver;

import java.io.IOException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.security.auth.x500.X500Principal;

public class OracleDriver implements Driver {
  private static final String PREFIX = "jdbc:oracle:thin:@";
  private static final Pattern HOST_PORT_NAME = Pattern.compile("([^:/(]+):(\\d+)[/:](.+)");

  static {
    try {
      DriverManager.registerDriver(new OracleDriver());
    } catch (SQLException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  @Override
  public Connection connect(String url, Properties info) throws SQLException {
    if (!acceptsURL(url)) {
      return null;
    }
    String address = url.substring(PREFIX.length());
    Matcher plain = HOST_PORT_NAME.matcher(address);
    if (plain.matches()) {
      return h2("tcp://" + plain.group(1) + ":" + plain.group(2) + "/" + plain.group(3), info);
    }
    String host = part(address, "HOST");
    String port = part(address, "PORT");
    String name = part(address, "SERVICE_NAME");
    if ("true".equalsIgnoreCase(setting(info, "oracle.net.ssl_server_dn_match"))) {
      checkServerDN(host, Integer.parseInt(port), part(address, "SSL_SERVER_CERT_DN"), info);
    }
    return h2("ssl://" + host + ":" + port + "/" + (name != null ? name : part(address, "SID")), info);
  }

  private static Connection h2(String address, Properties info) throws SQLException {
    Properties credentials = new Properties();
    for (String key : new String[] {"user", "password"}) {
      if (info != null && info.getProperty(key) != null) {
        credentials.setProperty(key, info.getProperty(key));
      }
    }
    return new org.h2.Driver().connect("jdbc:h2:" + address + ";NON_KEYWORDS=VALUE", credentials);
  }

  /** The value of (KEY=value) in a DESCRIPTION, quotes around it dropped; null when absent. */
  private static String part(String description, String key) {
    Matcher m = Pattern.compile("\\(" + key + "=\"?([^\")]*)\"?\\)", Pattern.CASE_INSENSITIVE).matcher(description);
    return m.find() ? m.group(1).trim() : null;
  }

  private static String setting(Properties info, String key) {
    return info != null && info.getProperty(key) != null ? info.getProperty(key) : System.getProperty(key);
  }

  private static void checkServerDN(String host, int port, String dn, Properties info) throws SQLException {
    try (SSLSocket socket = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port)) {
      String version = setting(info, "oracle.net.ssl_version");
      if (version != null && !version.isEmpty()) {
        socket.setEnabledProtocols(new String[] {"TLSv" + version.trim()});
      }
      String suites = setting(info, "oracle.net.ssl_cipher_suites");
      if (suites != null && !suites.isEmpty()) {
        socket.setEnabledCipherSuites(suites.replaceAll("[()\\s]", "").split(","));
      }
      socket.startHandshake();
      X509Certificate cert = (X509Certificate) socket.getSession().getPeerCertificates()[0];
      if (dn == null || !new X500Principal(dn).equals(cert.getSubjectX500Principal())) {
        throw new SQLException("Server certificate DN " + cert.getSubjectX500Principal() + " does not match " + dn);
      }
    } catch (IOException | IllegalArgumentException e) {
      throw new SQLException("TLS connection to " + host + ":" + port + " failed: " + e, e);
    }
  }

  @Override
  public boolean acceptsURL(String url) {
    // Only thin URLs are accepted here, while the Oracle driver also accepts other jdbc:oracle:
    // forms such as oci.
    return url != null && url.startsWith(PREFIX);
  }

  @Override
  public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
    return new DriverPropertyInfo[0];
  }

  @Override
  public int getMajorVersion() {
    return 1;
  }

  @Override
  public int getMinorVersion() {
    return 0;
  }

  @Override
  public boolean jdbcCompliant() {
    return false;
  }

  @Override
  public Logger getParentLogger() throws SQLFeatureNotSupportedException {
    throw new SQLFeatureNotSupportedException();
  }
}
