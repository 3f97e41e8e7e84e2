/*
 * Exercises the whole program end to end. Each discover call writes a config, starts Controller in
 * a child JVM with the test classpath, pipes the prompt answers in, and collects the exit code,
 * combined output and both reports. startServers builds one H2 file database with the dictionary
 * and example schema, serves it over plain TCP and over TLS, and makes the key and trust stores
 * the TLS tests use. The baseline run plain is made there once and shared by several tests; the
 * other tests make runs of their own.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs discoveries as users do: a child JVM with the answers on standard input, the shipped config
 * with some lines appended, against H2 servers (plain and TLS) loaded with the stand-in dictionary
 * and the example schema.
 */
class DiscoveryTest {
  /**
   * Static, so one directory serves the whole class. It holds the database, the stores, and every
   * run's config, reports and log.
   */
  @TempDir
  static Path dir;
  static Server tcp;
  static Server ssl;
  static Run plain;
  /**
   * Numbers the runs so each one gets its own config and report names.
   */
  static int runs;

  /**
   * Exit code, combined stdout and stderr, and the text of each report, empty when that file was
   * not written.
   */
  record Run(int exit, String output, String csv, String html) {}

  @BeforeAll
  static void startServers() throws Exception {
    // The database is created with user sa and password secret, the credentials the runs answer
    // with.
    try (Connection db = DriverManager.getConnection("jdbc:h2:" + dir.resolve("discover"), "sa", "secret")) {
      RunScript.execute(db, Files.newBufferedReader(Paths.get("stubs/oracle_dictionary.sql")));
      RunScript.execute(db, Files.newBufferedReader(Paths.get("example/schema.sql")));
    }
    // -baseDir makes the server resolve the database name discover to the file created above.
    tcp = Server.createTcpServer("-tcpPort", freePort(), "-baseDir", dir.toString()).start();
    // The server key pair carries CN=localhost, O=Test. Its certificate is exported and imported
    // into trust.p12, the store the TLS runs trust.
    keytool("-genkeypair", "-alias", "db", "-keyalg", "RSA", "-dname", "CN=localhost, O=Test", "-keystore", "server.p12");
    keytool("-exportcert", "-alias", "db", "-keystore", "server.p12", "-file", "server.cer");
    keytool("-importcert", "-noprompt", "-alias", "db", "-file", "server.cer", "-keystore", "trust.p12");
    // An unrelated key pair, giving a store that lacks the server's certificate.
    keytool("-genkeypair", "-alias", "other", "-keyalg", "RSA", "-dname", "CN=other", "-keystore", "other.p12");
    // Set in this JVM before the TLS server starts, so that server presents the key from
    // server.p12.
    System.setProperty("javax.net.ssl.keyStore", dir.resolve("server.p12").toString());
    System.setProperty("javax.net.ssl.keyStorePassword", "changeit");
    System.setProperty("javax.net.ssl.keyStoreType", "PKCS12");
    ssl = Server.createTcpServer("-tcpSSL", "-tcpPort", freePort(), "-baseDir", dir.toString()).start();
    // Baseline run with the shipped config, answering only user and password.
    plain = discover("", "sa\nsecret\n");
  }

  @AfterAll
  static void stopServers() {
    tcp.stop();
    ssl.stop();
  }

  static String freePort() throws Exception {
    // Port 0 lets the system pick a free port; the socket is closed so the server can bind it.
    try (ServerSocket socket = new ServerSocket(0)) {
      return String.valueOf(socket.getLocalPort());
    }
  }

  static void keytool(String... args) throws Exception {
    // Runs the running JDK's keytool inside dir. Every store is PKCS12 with password changeit, and
    // a nonzero exit fails the setup.
    List<String> command = new ArrayList<>(List.of(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString()));
    command.addAll(List.of(args));
    command.addAll(List.of("-storetype", "PKCS12", "-storepass", "changeit"));
    assertEquals(0, new ProcessBuilder(command).directory(dir.toFile()).inheritIO().start().waitFor());
  }

  /** A discovery with the shipped config, pointed at the plain server, and the given lines after it. */
  static Run discover(String config, String answers) throws Exception {
    String name = dir.resolve("run" + ++runs).toString();
    // The appended [Database] DB_PORT overrides the shipped port, because readIni merges a
    // repeated section and keeps later values. The given lines come after it and can override
    // again.
    Path configFile = Files.writeString(Paths.get(name + ".config"), Files.readString(Paths.get("conf/discover.config"))
        + "\n[Database]\nDB_PORT = " + tcp.getPort() + "\n" + config);
    Process child = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
        System.getProperty("java.class.path"), "Controller", configFile.toString(), name).redirectErrorStream(true).start();
    // Closing the stream after the answers gives the child end of input for any further prompt.
    try (OutputStream in = child.getOutputStream()) {
      in.write(answers.getBytes());
    }
    // Reading all output blocks until the child closes it, which also keeps the child from
    // stalling on a full pipe. waitFor then limits the wait for the exit to 60 seconds.
    String output = new String(child.getInputStream().readAllBytes());
    assertTrue(child.waitFor(60, TimeUnit.SECONDS));
    Path csv = Paths.get(name + "_discover.csv");
    Path html = Paths.get(name + "_discover.html");
    return new Run(child.exitValue(), output, Files.exists(csv) ? Files.readString(csv) : "",
        Files.exists(html) ? Files.readString(html) : "");
  }

  @Test
  void discoveryWritesBothReports() {
    assertEquals(0, plain.exit(), plain.output());
    // The fields are schema, table, column, data type, category, sensitive type, full name, rows
    // and comment, the empty comment printed as a pair of quotes.
    assertTrue(plain.csv().contains(
        "\"HR\",\"EMPLOYEES\",\"EMAIL\",\"CHARACTER VARYING\",\"Contact Info\",\"EMAIL\",\"HR.EMPLOYEES.EMAIL\",3,\"\"\n"));
    // 4 tables with 8 sensitive columns; rows 3 (EMPLOYEES) + 0 + 2 + 1
    assertTrue(plain.html().contains("<td class=\"total\"> 4*</td><td class=\"total\"> 8 </td><td class=\"total\"> 6**</td>"));
    // All three detected risk levels are listed, highest first.
    assertTrue(plain.html().contains("<td class=\"sev3\" colspan=\"4\"></td></tr><tr><td></td><td class=\"finding_head\">"
        + "Risk Levels</td><td class=\"finding_cell\"> High Risk, Medium Risk, Low Risk </td>"));
  }

  @Test
  void firstMatchingTypeWins() {
    // PHONE_EMAIL matches EMAIL and PHONE; EMAIL comes first in the pattern file
    assertTrue(plain.csv().contains("\"PHONE_EMAIL\",\"CHARACTER VARYING\",\"Contact Info\",\"EMAIL\","));
    assertFalse(plain.csv().contains("\"PHONE_EMAIL\",\"CHARACTER VARYING\",\"Contact Info\",\"PHONE\","));
  }

  @Test
  void commentAloneMatches() {
    // NOTES is caught through its comment rather than its name and is filed under BIRTH DATE.
    assertTrue(plain.csv().contains("\"NOTES\",\"CHARACTER VARYING\",\"Personal Info\",\"BIRTH DATE\",\"HR.EMPLOYEES.NOTES\",3,"
        + "\"Date of birth of the employee\""));
  }

  @Test
  void wrongPasswordExitsAfterSidRetry() throws Exception {
    // A wrong password makes the run retry the service name as a SID and then give up with exit 1.
    Run run = discover("", "sa\nwrong\n");
    assertEquals(1, run.exit());
    assertTrue(run.output().contains("Retrying regarding \"discover\" as SID"), run.output());
    assertTrue(run.output().contains("Connection Failed - Check Log - Exiting"), run.output());
  }

  @Test
  void categoryWithoutRiskLevelExits() throws Exception {
    // Setting the category's level to Severe, a label expected to give no RiskLevel, stops the run
    // before any prompt, so no answers are needed.
    Run run = discover("[Sensitive Categories]\nContact Info = Severe\n", "");
    assertEquals(1, run.exit());
    assertTrue(run.output().contains("\"Contact Info\""), run.output());
  }

  @Test
  void scopeTakesQuotedNamesExactlyAndBareNamesIgnoringCase() throws Exception {
    try (Connection db = DriverManager.getConnection("jdbc:h2:tcp://localhost:" + tcp.getPort() + "/discover", "sa", "secret")) {
      // The schema is created in the shared database through the plain server, so the quoted
      // "Sales%" in the scope names a real schema.
      db.createStatement().execute("CREATE SCHEMA \"Sales%\"");
    }
    // Quoted names keep their case, and bare hr is upper-cased to HR. OPS is outside the scope, so
    // none of its columns may appear.
    Run run = discover("[Discovery Parameters]\nSCHEMAS_SCOPE = \"Sales\", \"Sales%\", hr\n", "sa\nsecret\n");
    assertEquals(0, run.exit(), run.output());
    assertTrue(run.csv().contains("\"Sales\",\"CUSTOMERS\",\"CARD_NUMBER\""));
    assertTrue(run.csv().contains("\"HR\",\"EMPLOYEES\",\"EMAIL\""));
    assertFalse(run.csv().contains("\"OPS\""));
  }

  @Test
  void unknownSchemaExits() throws Exception {
    // Quoted "sales" keeps its lower case, so it does not name the schema Sales, and the run
    // rejects it.
    Run run = discover("[Discovery Parameters]\nSCHEMAS_SCOPE = \"sales\"\n", "sa\nsecret\n");
    assertEquals(1, run.exit());
    assertTrue(run.output().contains("Invalid schemas present in the configuration file."), run.output());
  }

  @Test
  void minRowsLeavesSmallerTablesOut() throws Exception {
    // EMPTY_LOG is present in the baseline but has 0 rows, fewer than MINROWS.
    Run run = discover("[Discovery Parameters]\nMINROWS = 1\n", "sa\nsecret\n");
    assertEquals(0, run.exit(), run.output());
    assertTrue(plain.csv().contains("\"EMPTY_LOG\""));
    assertFalse(run.csv().contains("\"EMPTY_LOG\""));
    assertTrue(run.csv().contains("\"OPS\",\"CONTACTS\""));
  }

  @Test
  void exclusionsOfEachForm() throws Exception {
    // One entry of each form, in lower or mixed case, checks that entries are upper-cased; the #
    // line and the blank line must be skipped.
    Files.writeString(dir.resolve("exclude%.txt"), "# schema, table, column\nops\nhr.empty_log\n\nHR.EMPLOYEES.salary\n");
    Run run = discover("[Discovery Parameters]\nEXCLUSION_LIST_FILE = " + dir.resolve("exclude%.txt") + "\n", "sa\nsecret\n");
    assertEquals(0, run.exit(), run.output());
    assertFalse(run.csv().contains("\"OPS\""));
    assertFalse(run.csv().contains("\"EMPTY_LOG\""));
    assertFalse(run.csv().contains("\"SALARY\""));
    // EMPLOYEES: 6 columns, SALARY among them, 4 of them sensitive
    assertTrue(run.html().contains("<td align=\"left\">EMPLOYEES </td><td class=\"number_m\">6</td><td class=\"number_m\">4 </td>"));
  }

  /** A discovery over TLS, the server's certificate expected to carry the given DN when one is given. */
  static Run discoverOverTls(String trustStore, String dn) throws Exception {
    // The second [Database] section moves DB_PORT to the TLS server. With no DN, DN matching is
    // written as false and the DN key gets the text null. The answers give user, password,
    // truststore password changeit and an empty keystore password, which main turns into null.
    return discover("[Database]\nDB_PORT = " + ssl.getPort() + "\nDB_SSL = TRUE\nDB_SSL_TRUSTSTORE = " + dir.resolve(trustStore)
        + "\nDB_SSL_TRUSTSTORE_TYPE = PKCS12\nDB_SSL_SERVER_DN_MATCH = " + (dn != null) + "\nDB_SSL_SERVER_CERT_DN = " + dn
        + "\n", "sa\nsecret\nchangeit\n\n");
  }

  @Test
  void tcpsDiscoveryWithDnMatch() throws Exception {
    // Written without the space that keytool's -dname has; X500Principal compares names in
    // canonical form, so the two still match.
    Run run = discoverOverTls("trust.p12", "CN=localhost,O=Test");
    assertEquals(0, run.exit(), run.output());
    assertTrue(run.csv().contains("\"HR\",\"EMPLOYEES\",\"EMAIL\""));
    assertTrue(run.html().contains("<td class=\"total\"> 4*</td>"));
  }

  @Test
  void tcpsRefusesAnotherDn() throws Exception {
    // The server certificate's subject is CN=localhost, O=Test, not CN=other, so the DN check
    // refuses it.
    Run run = discoverOverTls("trust.p12", "CN=other");
    assertEquals(1, run.exit());
    assertTrue(run.output().contains("Connection Failed - Check Log - Exiting"), run.output());
  }

  @Test
  void tcpsRefusesUntrustedServer() throws Exception {
    // other.p12 does not hold the server's certificate, so the server cannot be trusted and the
    // connection fails even with DN matching off.
    Run run = discoverOverTls("other.p12", null);
    assertEquals(1, run.exit());
    assertTrue(run.output().contains("Connection Failed - Check Log - Exiting"), run.output());
  }
}
