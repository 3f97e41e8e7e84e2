import java.security.Security;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLDataException;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

import oracle.security.pki.OraclePKIProvider;

class Model {
  /******************************** DATA MEMBERS
   * ***************************************
   */
  private Connection m_DBConn = null;
  /**
   * Set by getTargetData and read by getNextData; shared by all instances.
   */
  private static ResultSet Resultset = null;
  
  // Properties
  private static String serverIP;
  private static int port;
  private static String sname;
  private static String username;
  private static String pwd;
  
  private static boolean isSSLEnabled;
  
  private static String trustStore;
  private static String trustStoreType;
  private static String trustStorePwd;
  private static String keyStore;
  private static String keyStoreType;
  private static String keyStorePwd;
  private static boolean isDNchkEnabled;
  private static String distinguished_name;
  private static String ssl_version;
  private static String ssl_cipher_algos;
  /**
   * MINROWS default; dt.num_rows >= 0 keeps every table whose num_rows is not null.
   */
  static String num_rows="0";
  static String DB_Ver="";
  static String statdate="";
  // SQL query
  private static final String Col_Qry =
      "SELECT            dtc.owner         Schema_Name,         " + 
          "dtc.column_name   Column_Name,         dtc.table_name "
          + "   Table_Name,          dcc.comments      Col_Comments," + 
          "        dtc.DATA_TYPE     Data_Type,           dt.num_rows " 
          + "      Num_Rows             FROM " + 
          "                                   DBA_TAB_COLUMNS "
          + "dtc,                   DBA_COL_COMMENTS " + 
          "dcc,                  DBA_USERS du ,     "
          + "                    DBA_TABLES dt                        " 
          + "  WHERE dtc.owner     = du.username      "
          + "AND du.oracle_maintained='N'           AND dtc.OWNER     " 
          + "  =   dcc.OWNER      AND dtc.table_name  =   dcc.table_name "
          + "AND dtc.COLUMN_NAME =   dcc.COLUMN_NAME %s ";
  
  private static final String Col_Qry_11G =
      "SELECT            dtc.owner         Schema_Name,         " + 
          "dtc.column_name   Column_Name,         dtc.table_name "
          + "   Table_Name,          dcc.comments      Col_Comments," + 
          "        dtc.DATA_TYPE     Data_Type,           dt.num_rows "
          + "        Num_Rows           FROM " + 
          "                                   DBA_TAB_COLUMNS "
          + "dtc,                   DBA_COL_COMMENTS dcc,              "
          + "    DBA_USERS du ,                         DBA_TABLES dt " 
          + "                         WHERE dtc.owner NOT IN "
          + "('ANONYMOUS', 'CTXSYS', 'DBSNMP', 'EXFSYS',    "
          + "'LBACSYS', 'MDSYS', 'MGMT_VIEW', 'OLAPSYS', "
          + "'OWBSYS', 'ORDPLUGINS','ORDSYS', 'OUTLN', " 
          + "'SI_INFORMTN_SCHEMA', 'SYS', 'SYSMAN', 'SYSTEM', "
          + "'TSMSYS', 'WK_TEST', 'WKSYS', 'WKPROXY', " 
          + "'WMSYS','XDB','APEX_PUBLIC_USER', 'DIP', "
          + "'FLOWS_30000', 'FLOWS_FILES', 'MDDATA', 'ORACLE_OCM', " 
          + "'SPATIAL_CSW_ADMIN_USR','SPATIAL_WFS_ADMIN_USR', 'XS$NULL') "
          + "AND dtc.owner       =   du.username    AND dtc.OWNER      "
          + " =   dcc.OWNER      AND dtc.table_name  =   dcc.table_name " 
          + "AND dtc.COLUMN_NAME =   dcc.COLUMN_NAME %s ";
          
  /**
   * arg must hold at least 17 entries in the order read below. All settings go into static fields,
   * so the last constructed Model wins.
   */
  public Model(final String[] arg) throws SQLException {
    // Variable Declaration
    serverIP = arg[0];
    // A non-numeric port throws NumberFormatException here, before any connection is tried.
    port = Integer.parseInt(arg[1]);
    sname = arg[2];
    username = arg[3];
    pwd = arg[4];
    num_rows=arg[5];
    // A null flag means false; any text other than "true" in any case also gives false.
    isSSLEnabled = (arg[6] != null ? Boolean.parseBoolean(arg[6]) : false);
    trustStore = arg[7];
    trustStoreType = arg[8];
    trustStorePwd = arg[9];
    keyStore = arg[10];
    keyStoreType = arg[11];
    keyStorePwd = arg[12];
    isDNchkEnabled = (arg[13]!=null ? Boolean.parseBoolean(arg[13]):false);
    distinguished_name = arg[14];
    ssl_version = arg[15];
    ssl_cipher_algos = arg[16];
    
    // Log credentials
    DBSAT_Logger.dbsat_log(1, "Server Credentials" + serverIP + ":" + port + "/" + sname + " as " + username + "/" + "xxxx" + " [Use of SSL is " + isSSLEnabled + "]");
    getTargetData();
  }
  private String numRows_clause=" AND dtc.table_name  =   dt.table_name AND dtc.owner = dt.owner AND dt.num_rows >=  ?";

  private  String schemaCaseSensClause=" dtc.OWNER in %s ";
  private  String schemaCaseInSensClause=" UPPER(dtc.OWNER) in %s ";

  
  public void getTargetData() throws SQLException {
    // Establish Connection
    
    try {
      // A missing driver class ends the process with status 1 instead of throwing.
      Class.forName("oracle.jdbc.driver.OracleDriver");
    } catch (final ClassNotFoundException exception) {
      DBSAT_Logger.dbsat_log(10, "Oracle Driver Class Not found Exception: " + exception.toString());
      System.exit(1);
    }
    // Applies to every attempt in both branches, so an unreachable host fails each attempt in
    // about five seconds.
    DriverManager.setLoginTimeout(5);
    
    if (!isSSLEnabled) {
      try {
        // Connection will be with Service Name
        m_DBConn = DriverManager.getConnection("jdbc:oracle:thin:@" + serverIP + ":" + port + "/"
            + sname, username, pwd);
      }
      catch (final SQLException e) {
        DBSAT_Logger.dbsat_log(5, "SQLException : " + e.getLocalizedMessage());
        // The first attempt treats sname as a service name (host:port/name). On failure it is
        // retried as a SID (host:port:name) before exiting.
        DBSAT_Logger.dbsat_log(10, "Connection Failed - Retrying regarding \"" + sname + "\" as SID.");
        try {
          // Connection for SID
          m_DBConn = DriverManager.getConnection("jdbc:oracle:thin:@" + serverIP 
              + ":" + port + ":" + sname, 
              username, pwd);
        }
        catch (final SQLException e1) {
          DBSAT_Logger.dbsat_log(10, "SQLException : " + e1.getLocalizedMessage());
          DBSAT_Logger.dbsat_log(10, e1.getErrorCode() + "Connection Failed - Check Log - Exiting");
          DBSAT_Logger.dbsat_printstack(e1);
          System.exit(1);
        }
      }
      finally {
        // The password is dropped once either attempt ends, succeeded or not, so this branch
        // relies on the constructor having set it just before.
        pwd = null;
      }
    } // End of TCP Connection
    else { // start of TCPs connection
      final int pkiProviderLoc = 3;
      final Properties systemProps = System.getProperties();
      systemProps.put("user", username);
      systemProps.put("password", pwd);
      systemProps.put("javax.net.ssl.trustStore", trustStore);
      systemProps.put("javax.net.ssl.trustStoreType", trustStoreType);
      // No password property is set for SSO stores or when none was given. trustStoreType must be
      // non-null here, since equals is called on it.
      if (!trustStoreType.equals("SSO") && null != trustStorePwd)
      { systemProps.put("javax.net.ssl.trustStorePassword", trustStorePwd); }
      
      systemProps.put("javax.net.ssl.keyStore", keyStore);
      systemProps.put("javax.net.ssl.keyStoreType", keyStoreType);
      if (!keyStoreType.equals("SSO") && null != keyStorePwd) {
        systemProps.put("javax.net.ssl.keyStorePassword", keyStorePwd);
      }
      // The position is 1-based. If a provider with this name is already installed, the call
      // returns -1 and leaves the order unchanged.
      Security.insertProviderAt(new OraclePKIProvider(), pkiProviderLoc);
      
      if (isDNchkEnabled) { // if enabled
        systemProps.put("oracle.net.ssl_server_dn_match", "true");
      }
      if (ssl_version != null && !ssl_version.isEmpty()) { // if provided
        systemProps.put("oracle.net.ssl_version", ssl_version);
      }
      if (ssl_cipher_algos != null && !ssl_cipher_algos.isEmpty()) { // if provided
        systemProps.put("oracle.net.ssl_cipher_suites", ssl_cipher_algos);
      }
      // These settings, user and password among them, become JVM-wide system properties and stay
      // set for the rest of the process.
      System.setProperties(systemProps);
      for (final Enumeration keys = systemProps.keys(); keys.hasMoreElements();) {
        final String key = (String) keys.nextElement();
        // Any key containing "password" in any case, such as javax.net.ssl.keyStorePassword, is
        // left out of this log; every other system property is written.
        if (!key.toLowerCase().contains("password")) {
          final String value = (String) systemProps.get(key);
          DBSAT_Logger.dbsat_log(1, key + ": " + value + "\n");
        }
      }
      // Same order as the plain TCP branch: service name first, then the same name as a SID. The
      // DN variant adds SSL_SERVER_CERT_DN with distinguished_name in quotes.
      try { // Try TCPS with service name.
      
        if (!isDNchkEnabled) {
          final String url = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=tcps)" +
           "(HOST="+serverIP+")(PORT="+port+")))(CONNECT_DATA=(SERVICE_NAME="+sname+")))";
          DBSAT_Logger.dbsat_log(1, "Using conneciton URL : " + url);
          m_DBConn = DriverManager.getConnection(url, systemProps);
        } else {
          final String url = "jdbc:oracle:thin:@(DESCRIPTION=" + "(ADDRESS_LIST=(ADDRESS=(PROTOCOL=tcps)"
              + "(HOST=" + serverIP + ")(PORT=" + port + ")))"
              + "(CONNECT_DATA=(SERVICE_NAME=" + sname + "))"
              + "(SECURITY=(SSL_SERVER_CERT_DN=\"" + distinguished_name + "\")))";
              
          DBSAT_Logger.dbsat_log(1, "Using conneciton URL : " + url);
          m_DBConn = DriverManager.getConnection(url, systemProps);
        }
          
      } catch (final Exception sse) {
        DBSAT_Logger.dbsat_log(1, sse.getLocalizedMessage());
        DBSAT_Logger.dbsat_log(1, "Connection Failed - Retrying regarding \"" + 
            sname + "\" as SID");
        try {
          // Try SID with TCPs
          if (!isDNchkEnabled) {
            final String url = "jdbc:oracle:thin:@(DESCRIPTION=(ADDRESS_LIST=(ADDRESS=(PROTOCOL=tcps)" +
             "(HOST="+serverIP+")(PORT="+port+")))(CONNECT_DATA=(SID="+sname+")))";
            DBSAT_Logger.dbsat_log(1, "Using conneciton URL : " + url);
            
            m_DBConn = DriverManager.getConnection(url, systemProps);
          } else {
            final String url = "jdbc:oracle:thin:@(DESCRIPTION=" + "(ADDRESS_LIST=(ADDRESS=(PROTOCOL=tcps)"
                + "(HOST=" + serverIP + ")(PORT=" + port + ")))"
                + "(CONNECT_DATA=(SID=" + sname + "))"
                + "(SECURITY=(SSL_SERVER_CERT_DN=\"" + distinguished_name + "\")))";
                
            DBSAT_Logger.dbsat_log(1, "Using conneciton URL : " + url);
            m_DBConn = DriverManager.getConnection(url, systemProps);
          }
        } catch (final SQLException sse1) {
          DBSAT_Logger.dbsat_log(1, sse1.getLocalizedMessage());
          DBSAT_Logger.dbsat_log(10, sse1.getErrorCode() + 
              ": Connection Failed - Check Log - Exiting");
          DBSAT_Logger.dbsat_printstack(sse1);
          System.exit(1);
        }
      }
      finally {
        // Here the fields are reset to an empty string; the copies already put into systemProps
        // stay as they are.
        pwd = "";
        trustStorePwd = "";
        keyStorePwd = "";
      }
    } // end of TCPs connection
    
    if (null==m_DBConn) {
      DBSAT_Logger.dbsat_log(10, "Connection Failed - Check Log - Exiting");
      System.exit(1);
    }
    // Get Meta Information about the Oracle Database
    Statement m_MetaStmt = m_DBConn.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, 
        ResultSet.CONCUR_READ_ONLY);
    // Schemas are checked before any metadata is read, so an invalid list exits before anything is
    // collected.
    // Check if the list of schemas in the configuration file are valid
    if (!isSchemasValid(m_MetaStmt)) {
      DBSAT_Logger.dbsat_log(10, "Invalid schemas present in the configuration file.");
      System.exit(1);
    }
    ResultSet m_MetaSet = m_MetaStmt
        .executeQuery("select database_role, PLATFORM_NAME, NAME "
            + ", CREATED, LOG_MODE from v$database");
    // Each v$database row adds five entries in select order, so getMetaInfo lists role, platform,
    // name, creation date and log mode first.
    while (m_MetaSet.next()) {
      for (int j = 1; j <= 5; j++) {
        DBSAT_Logger.dbsat_log(1, m_MetaSet.getString(j));
        // ROLE, OS, DB NAME, DATABASE CREATION, LOG MODE
        DBmetainformation.add(m_MetaSet.getString(j));
      }
    }
    m_MetaSet.close();
    // Check for CDB
    try {
      // Container rows follow as con_id/name pairs. If V$CONTAINERS can't be queried, the error is
      // only logged and the list keeps just the v$database values.
      ResultSet m_ContainerSet = m_MetaStmt
          .executeQuery("SELECT con_id, name FROM V$CONTAINERS");
          
      while (m_ContainerSet.next()) {
        for (int j = 1; j <= 2; j++) {
          DBSAT_Logger.dbsat_log(1, m_ContainerSet.getString(j));
          DBmetainformation.add(m_ContainerSet.getString(j));
        }
      }
      m_ContainerSet.close();
    } catch (final SQLException cone) {
      DBSAT_Logger.dbsat_log(1, "No Container information found");
    }
    // Store security options
    ResultSet m_SecOptSet = m_MetaStmt.executeQuery("select " + 
        "parameter from v$option " + "where (upper(parameter) like '%SECURITY%' "
        + "OR upper(parameter) like '%VAULT%') and VALUE = 'TRUE'");
    while (m_SecOptSet.next()) {
      DBSAT_Logger.dbsat_log(1, m_SecOptSet.getString(1));
      SecurityOption.add(m_SecOptSet.getString(1));
    }
    m_SecOptSet.close();
    ResultSet m_DBVerBanner = m_MetaStmt.executeQuery
        ("SELECT banner FROM v$version WHERE UPPER(banner) LIKE 'ORACLE%'");
    // Only the last matching banner row is kept.
    while (m_DBVerBanner.next()) {
      DB_Ver = m_DBVerBanner.getString(1);
      DBSAT_Logger.dbsat_log(1, "Banner tag : " + DB_Ver);
    }
    m_DBVerBanner.close();
    String DBVerNum = null;
    // DBVerNum stays null if v$instance returns no row, which selects the 11g query below.
    ResultSet m_DBVerSet = m_MetaStmt.executeQuery ("SELECT version FROM v$instance");
    while (m_DBVerSet.next()) {
      DBVerNum = m_DBVerSet.getString(1);
    }
    m_DBVerSet.close();
    DBSAT_Logger.dbsat_log(1, "Database version : " + DBVerNum);
    
    // min skips tables never analyzed; with none analyzed the single row holds NULL and statdate
    // becomes null.
    ResultSet statdateSet=m_MetaStmt.executeQuery("select min(last_analyzed) from DBA_TABLES");
    if(statdateSet.next())
         {
            statdate=statdateSet.getString(1);
        }
    statdateSet.close();
    m_MetaStmt.close();
    
    // Get the list of schema and assigning to schemaList
    String[] schemaList = Controller.getSchemaList();
    // Initializing the string to append it with the actual query based on
    // the input from the configuration file
    String schemaQry = "";
    if (schemaList != null) {
      schemaQry += " AND ( ";
      // Each clause is formatted with its own list before it is appended, so its one %s takes that
      // list and no list text is read as a format. The list text goes into the SQL as-is and must
      // already be an IN list such as ('HR','SCOTT').
      // With both lists present the result is " AND ( dtc.OWNER in (...) OR UPPER(dtc.OWNER) in
      // (...) )".
      if (schemaList[0] != null) {
        schemaQry += String.format(schemaCaseSensClause, schemaList[0]);
      }
      if (schemaList[1] != null) {
        if (schemaList[0] != null) {
          schemaQry += " OR ";
        }
        schemaQry += String.format(schemaCaseInSensClause, schemaList[1]);
      }
      schemaQry += " )";
    }
    String qry_new="";
    // The newer query filters owners by oracle_maintained = 'N'; the older one excludes a fixed
    // list of owner names instead.
    if (isHigherDBVersion(DBVerNum)) {
      qry_new = String.format(Col_Qry,
          numRows_clause);
    } else {
      qry_new = String.format(Col_Qry_11G,
          numRows_clause);
    }
    // The schema filter adds no placeholder, so the ? from numRows_clause stays the only
    // parameter.
    qry_new += schemaQry;
    
    DBSAT_Logger.dbsat_log(1, "Executing prepare statement for "+qry_new);
    // Issue the query to get all columns/ table/ schema info
    final PreparedStatement selectCols = m_DBConn.prepareStatement(qry_new, 
        ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
    DBSAT_Logger.dbsat_log(1, "Statement Prepared");
    // MINROWS is bound as a string and converted by the database. A value too large for the
    // numeric column fails at execution with the error handled below.
    selectCols.setString(1,num_rows);
    DBSAT_Logger.dbsat_log(1, selectCols.toString());
    
    try {
      Resultset = selectCols.executeQuery();
    } catch (SQLDataException e) {
      if (e.getErrorCode() == 1426) {// value specified does not fit in 
        // the numeric data type
        DBSAT_Logger.dbsat_log(10, "Invalid value for MINROWS in configuration file.");
      }
      DBSAT_Logger.dbsat_log(10, e.getLocalizedMessage());
      DBSAT_Logger.dbsat_printstack(e);
      System.exit(1);
    }
    DBSAT_Logger.dbsat_log(1, 
        "Oracle DB connect and query exec completed.");
  }

  /**
   * @param dbVersion
   * @return - true if DB version is higher than 12.1.0.2.0
   */
  private boolean isHigherDBVersion(String dbVersion) {
    // null gives false, so the caller falls back to the 11g query.
    DBSAT_Logger.dbsat_log(1,"DB version : "+dbVersion);
    if (dbVersion == null)
      return false;
    // A non-numeric first part throws NumberFormatException. Major versions 11 and below give
    // false, 13 and up give true.
    String majorText=dbVersion.split("\\.")[0];
    if (majorText != null) {
      int major=Integer.parseInt (majorText);
      if(major<=11){
        return false;
      }else if(major>12){
        return true;
      }
    }
    // Only a major version of 12 reaches this string comparison, which is lexicographic.
    // "12.1.0.2.0" itself gives 0 and so false, while "12.2.0.1.0" gives a positive value and
    // true.
    return dbVersion.compareTo ("12.1.0.2.0") >= 1;
  }
  
  /**
   * Method to check if the list of schemas in the configuration file are valid
   * @param metaStmt
   * @return isValid - true if the list of schemas are valid, else false
   * @throws SQLException
   */
  public boolean isSchemasValid(Statement metaStmt) throws SQLException {
    List<String> usSchemas = Controller.getSchemas();
    // Handling if the schemas list is null in the configuration file
    boolean isValid = true;
    // A null schema list from the configuration means no filter, so it counts as valid.
    if (usSchemas == null) {
      return isValid;
    }
    ResultSet dbSchemas = null;
    try {
        dbSchemas = metaStmt.executeQuery("SELECT distinct(username) FROM dba_users");
        // A database with no users at all is treated as invalid.
        if (!dbSchemas.next()) {
          isValid = false;
          DBSAT_Logger.dbsat_log(1, "List of Schemas in the database is null.");
          return isValid;
        }

        // Store all the schemas from the database in a Set to do matching
        Set<String> dbSchemasSet = new TreeSet<>();
        Set<String> dbSchemasSetCaseInSens = 
            new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        // The cursor already stands on the first row
        do {
          String schemaName = dbSchemas.getString(1);
          dbSchemasSet.add(schemaName);
          dbSchemasSetCaseInSens.add(schemaName);
        } while (dbSchemas.next());
        /*
         * Creating two Set, one for storing all case sensitive schemas from 
         * config file 
         * and one for storing all case insensitive schemas.
         * So that we can validate it later on.
         */
        Set<String> caseSensUSSchemas = new TreeSet<>();
        Set<String> caseInSensUSSchemas = 
            new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        for (String schema : usSchemas) {
          // Quoted names lose all leading and trailing quotes and must match exactly ("\"Hr\""
          // matches only Hr). Unquoted names match ignoring case (hr matches HR).
          if (schema.startsWith("\"")) {
            // Trimming the schema having quotes
            schema = schema.replaceAll("^\"+|\"+$", "");
            caseSensUSSchemas.add(schema);
          } else {
            caseInSensUSSchemas.add(schema);
          }
        }
        // Matching case sensitive schemas with the database schemas
        caseSensUSSchemas.removeAll(dbSchemasSet);
        if (!caseSensUSSchemas.isEmpty())
          isValid = false;
        caseInSensUSSchemas.removeAll(dbSchemasSetCaseInSens);
        if (!caseInSensUSSchemas.isEmpty())
          isValid = false;
        if (!isValid) {
          // Merging into the case-insensitive set means reported names that differ only in case
          // appear once.
          caseInSensUSSchemas.addAll(caseSensUSSchemas);
          DBSAT_Logger.dbsat_log(10, "Invalid schemas : " 
              + caseInSensUSSchemas.toString());
        }
        DBSAT_Logger.dbsat_log(1, "Is schemas list valid : " + isValid);
        return isValid;
    } finally {
      try {
        if (dbSchemas != null)
          dbSchemas.close();
      } catch (SQLException e) {
        DBSAT_Logger.dbsat_log(1, e.getLocalizedMessage());
      }
    }
  }
  
  private static ArrayList<String> row = new ArrayList<String>();
  private static ArrayList<String> DBmetainformation = new ArrayList<String>();
  private static ArrayList<String> SecurityOption = new ArrayList<String>();
  
  /**
   * Method for getting next query information
   *
   * @return row ArrayList
   * @throws SQLException
   */
  public static ArrayList<String> getNextData() throws SQLException {
    // Returns the same shared list on every call, cleared first; an empty list means the rows are
    // exhausted. getTargetData must have run first.
    row.clear();
    if (Resultset.next()) {
      // Print same information in the log file
      DBSAT_Logger.dbsat_log(1, "Retrieved row: " + Resultset.getString(1) + " "
          + Resultset.getString(2) + " " + Resultset.getString(3) + " " + 
          Resultset.getString(4) + " " + Resultset.getString(5));
      // Six columns are returned, Num_Rows included, while the log line above shows only the first
      // five.
      for (int i = 1; i <= 6; i++) {
        String column = Resultset.getString(i);
        row.add(column);
      }
    }
    return row;
  }

  /**
   * Method to get the DB meta information
   * ROLE,OS,DB NAME,DATABASE CREATION,LOG MODE
   *
   * @return DBmetainformation ArrayList
   */
  public static ArrayList<String> getMetaInfo() {
    return DBmetainformation;
  }
  
  /**
   * Method to get the security options
   *
   * @return SecurityOption
   */
  public static String[] getSecurityOptions() {
    return SecurityOption.toArray(new String[SecurityOption.size()]);
  }
  
  /**
   * Return the Database version
   * @return
   */
  public static String getDBVersion() {
    
    return DB_Ver;
  }
  
  /**
   * Return the statistics run date
   * @return
   */
  public static String getStatDate() {
    
    return statdate;
  }

  /**
   * Method to close the DB connection
   */
  public void closeDBConn() {
    try {
      if (m_DBConn != null)
        m_DBConn.close();
    } catch (SQLException e) {
      DBSAT_Logger.dbsat_printstack(e);
      DBSAT_Logger.dbsat_log(10, "Exception while closing the DB connection " 
          + e.getLocalizedMessage() + ". Cause : " + e.getCause());
      // A failed close ends the process with status 1.
      System.exit(1);
    }
  }
}
