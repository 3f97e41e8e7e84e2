/*
 * Runs a sensitive-data discovery from start to end. main reads the INI-style config and pattern
 * files, checks that every pattern's category has a risk level, and reads the scope and exclusion
 * list. It then asks for credentials and feeds every dictionary row from Model through classify
 * before View writes the reports. classify fills three static maps: colcnt, tableDetails and
 * sensitiveData, the last two sharing one Column_Data per sensitive column. The static getters
 * only read those maps, so they give full results only after the row loop has ended. Every fatal
 * problem is logged at level 10 and ends the process with exit code 1.
 */
import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * The start: java -jar discoverer.jar <config file> <report name>. Reads the configuration, the
 * pattern files and the exclusion list, asks for the credentials, has Model query the dictionary,
 * classifies each column and has View write <report name>_discover.html and _discover.csv.
 */
class Controller {
  /** "SCHEMA.TABLE" -> number of that table's columns that the query returned. */
  static HashMap<String, Integer> colcnt = new HashMap<>();
  /** "SCHEMA.TABLE" -> its sensitive columns. */
  private static final TreeMap<String, ArrayList<Column_Data>> tableDetails = new TreeMap<>();
  /** Sensitive category -> ("SCHEMA.TABLE" -> its columns of that category). */
  private static final TreeMap<String, TreeMap<String, ArrayList<Column_Data>>> sensitiveData = new TreeMap<>();
  /** The pattern files' sensitive types, files in listed order and types in file order. */
  private static final ArrayList<SensitiveType> sensitiveTypes = new ArrayList<>();
  /** Sensitive category -> risk level label, from the config's [Sensitive Categories]. */
  private static Map<String, String> categories;
  /** Upper-cased SCHEMA, SCHEMA.TABLE and SCHEMA.TABLE.COLUMN entries of the exclusion list. */
  private static final Set<String> exclusions = new HashSet<>();
  /** Pattern files, schema scope, MINROWS, exclusion list file. */
  private static String[] confDetails;
  private static List<String> schemas;
  /**
   * Left null by readScope when the scope is empty; otherwise it always holds two entries, and
   * either may be null.
   */
  private static String[] schemaList;
  /**
   * Used by ask when no console is attached, as when input is piped. It is one shared reader so
   * that answers already buffered are not lost between prompts.
   */
  private static final BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in));

  public static void main(String[] args) throws IOException {
    if (args.length != 2) {
      System.err.println("Usage: java -jar discoverer.jar <config file> <report name>");
      System.exit(1);
    }
    String report = args[1];
    // Opened before anything else so that every later failure, a bad config included, reaches the
    // log.
    DBSAT_Logger.open(report + "_discover.log");

    Map<String, Map<String, String>> config = readIni(args[0]);
    Map<String, String> db = config.getOrDefault("Database", Collections.emptyMap());
    Map<String, String> params = config.getOrDefault("Discovery Parameters", Collections.emptyMap());
    categories = config.getOrDefault("Sensitive Categories", Collections.emptyMap());
    // Positional settings handed to Model. Slots 9 and 12 stay null unless DB_SSL is true, and
    // slots 13 to 16 are null when their key is absent.
    String[] arg = new String[17];
    arg[0] = required(db, "DB_HOSTNAME", args[0]);
    arg[1] = required(db, "DB_PORT", args[0]);
    arg[2] = required(db, "DB_SERVICE_NAME", args[0]);
    // Optional keys default to empty strings and MINROWS to "0", so later code never meets null in
    // confDetails.
    confDetails = new String[] {required(params, "SENSITIVE_PATTERN_FILES", args[0]),
        params.getOrDefault("SCHEMAS_SCOPE", ""), params.getOrDefault("MINROWS", "0"),
        params.getOrDefault("EXCLUSION_LIST_FILE", "")};
    arg[5] = confDetails[2];
    // Any value other than a case-insensitive true, the default FALSE included, leaves out the
    // store password prompts below.
    arg[6] = db.getOrDefault("DB_SSL", "FALSE");
    arg[7] = db.getOrDefault("DB_SSL_TRUSTSTORE", "");
    arg[8] = db.getOrDefault("DB_SSL_TRUSTSTORE_TYPE", "");
    arg[10] = db.getOrDefault("DB_SSL_KEYSTORE", "");
    arg[11] = db.getOrDefault("DB_SSL_KEYSTORE_TYPE", "");
    arg[13] = db.get("DB_SSL_SERVER_DN_MATCH");
    arg[14] = db.get("DB_SSL_SERVER_CERT_DN");
    arg[15] = db.get("DB_SSL_VERSION");
    arg[16] = db.get("DB_SSL_CIPHER_SUITES");

    // Each comma-separated pattern file is read on its own. A section name repeated in two files
    // therefore gives two types, while one repeated inside a file merges its keys.
    for (String file : confDetails[0].split(",")) {
      for (Map.Entry<String, Map<String, String>> type : readIni(file.trim()).entrySet()) {
        sensitiveTypes.add(new SensitiveType(type.getKey(), type.getValue()));
      }
    }
    // Checked before any credentials are asked, so a bad category ends the run at once. It also
    // ensures that riskOf never returns null for a category later found in sensitiveData.
    for (SensitiveType type : sensitiveTypes) {
      if (riskOf(type.category) == null) {
        DBSAT_Logger.dbsat_log(10, "Sensitive category \"" + type.category + "\" of type " + type.name
            + " has no valid risk level in " + args[0]);
        System.exit(1);
      }
    }
    readScope(confDetails[1]);
    // For example, an entry hr.empty_log is stored as HR.EMPTY_LOG.
    if (!confDetails[3].isEmpty()) {
      for (String line : readLines(confDetails[3])) {
        line = line.trim();
        if (!line.isEmpty() && !line.startsWith("#")) {
          exclusions.add(line.toUpperCase());
        }
      }
    }

    arg[3] = ask("Enter username: ", false);
    arg[4] = ask("Enter password: ", true);
    if (Boolean.parseBoolean(arg[6])) {
      // An empty answer is passed on as null, so a store without a password is given by just
      // pressing Enter.
      arg[9] = emptyToNull(ask("Enter truststore password: ", true));
      arg[12] = emptyToNull(ask("Enter keystore password: ", true));
    }
    try {
      Model model = new Model(arg);
      // Model hands out rows until it returns an empty list. The loop must finish before View is
      // built, since the reports read the maps that classify fills.
      for (ArrayList<String> row = Model.getNextData(); !row.isEmpty(); row = Model.getNextData()) {
        classify(row);
      }
      model.closeDBConn();
    } catch (SQLException e) {
      DBSAT_Logger.dbsat_log(10, "Discovery failed: " + e.getLocalizedMessage());
      DBSAT_Logger.dbsat_printstack(e);
      System.exit(1);
    }

    View view = new View(report);
    // colcnt lets the report show each table's total column count beside its sensitive ones.
    view.renderHTML(colcnt);
    view.renderCSV();
    System.out.println("HTML report: " + report + "_discover.html");
    System.out.println("CSV report: " + report + "_discover.csv");
    System.out.println("Log: " + report + "_discover.log");
  }

  /** Files a row (schema, column, table, comment, data type, num rows) under the first type it matches. */
  private static void classify(ArrayList<String> row) {
    String schema = row.get(0);
    String column = row.get(1);
    String table = schema + "." + row.get(2);
    // Counted before the exclusion and pattern checks, so colcnt holds every returned column of
    // the table. With SALARY excluded, EMPLOYEES still counts 6 columns but only 4 sensitive ones.
    colcnt.merge(table, 1, Integer::sum);
    // Schema, table and column are upper-cased as they are looked up, like the list entries, so
    // exclusions ignore case.
    if (exclusions.contains(schema.toUpperCase()) || exclusions.contains(table.toUpperCase())
        || exclusions.contains((table + "." + column).toUpperCase())) {
      return;
    }
    // Types are tried in sensitiveTypes order and the first match wins, so a column is filed once.
    // A column that matches no type stays out of both maps.
    for (SensitiveType type : sensitiveTypes) {
      if (type.matches(column, row.get(3))) {
        Column_Data data = new Column_Data(column, row.get(4), row.get(3), type.category, type.name,
            Long.parseLong(row.get(5)));
        // The same Column_Data instance goes into tableDetails and sensitiveData.
        tableDetails.computeIfAbsent(table, k -> new ArrayList<>()).add(data);
        sensitiveData.computeIfAbsent(type.category, k -> new TreeMap<>())
            .computeIfAbsent(table, k -> new ArrayList<>()).add(data);
        return;
      }
    }
  }

  /** SCHEMAS_SCOPE: comma-separated names, a name in double quotes matched exactly. */
  private static void readScope(String scope) {
    List<String> quoted = new ArrayList<>();
    List<String> bare = new ArrayList<>();
    schemas = new ArrayList<>();
    // Example: "Sales", "Sales%", hr gives quoted [Sales, Sales%] and bare [HR], so schemaList
    // becomes {('Sales','Sales%'), ('HR')}.
    for (String name : scope.split(",")) {
      name = name.trim();
      if (name.isEmpty()) {
        continue;
      }
      schemas.add(name);
      if (name.startsWith("\"")) {
        // The surrounding quotes are stripped and the case is kept, so a quoted name must match
        // the schema's exact spelling.
        quoted.add(name.replaceAll("^\"+|\"+$", ""));
      } else {
        bare.add(name.toUpperCase());
      }
    }
    // With no names, schemas becomes null and schemaList is never assigned, so it stays null.
    if (schemas.isEmpty()) {
      schemas = null;
    } else {
      schemaList = new String[] {inList(quoted), inList(bare)};
    }
  }

  /** An SQL IN list such as ('HR','SCOTT'); null when there are no names. */
  private static String inList(List<String> names) {
    // Single quotes are doubled for SQL, so O'B becomes 'O''B'.
    return names.isEmpty() ? null : names.stream().map(name -> "'" + name.replace("'", "''") + "'")
        .collect(Collectors.joining(",", "(", ")"));
  }

  private static String ask(String prompt, boolean secret) throws IOException {
    // System.console() is null when input is redirected. The prompt then goes to stdout, and the
    // answer comes from stdin, which gives null at end of input.
    Console console = System.console();
    if (console != null) {
      return secret ? new String(console.readPassword(prompt)) : console.readLine(prompt);
    }
    System.out.print(prompt);
    System.out.flush();
    return stdin.readLine();
  }

  private static String emptyToNull(String answer) {
    return answer == null || answer.isEmpty() ? null : answer;
  }

  private static String required(Map<String, String> section, String key, String file) {
    String value = section.get(key);
    // An empty value counts as missing. System.exit does not return, so the method returns only
    // with a value.
    if (value == null || value.isEmpty()) {
      DBSAT_Logger.dbsat_log(10, "Missing required key " + key + " in " + file);
      System.exit(1);
    }
    return value;
  }

  private static List<String> readLines(String file) {
    try {
      // An unreadable file and a malformed path both end the run. The return null after
      // System.exit is never reached.
      return Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8);
    } catch (IOException | InvalidPathException e) {
      DBSAT_Logger.dbsat_log(10, "Cannot read file " + file + ": " + e);
      System.exit(1);
      return null;
    }
  }

  /**
   * Reads the config or a pattern file: [Section] lines, then KEY = value lines split at the first
   * "=", both sides trimmed; blank lines and lines starting with # are skipped. A section named
   * twice gathers the keys of both, later values winning.
   */
  private static Map<String, Map<String, String>> readIni(String file) {
    Map<String, Map<String, String>> sections = new LinkedHashMap<>();
    // Stays null until the first [Section] header, so key lines before it are dropped.
    Map<String, String> section = null;
    for (String line : readLines(file)) {
      line = line.trim();
      // A repeated section name reuses the existing map. This is how lines appended to a config
      // override its earlier values.
      if (line.startsWith("[") && line.endsWith("]")) {
        section = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
      } else if (section != null && !line.startsWith("#") && line.contains("=")) {
        // The line is split at the first =, so DB_SSL_SERVER_CERT_DN = CN=localhost,O=Test gives
        // the value CN=localhost,O=Test.
        section.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
      }
    }
    return sections;
  }

  /** A pattern file's section: a sensitive type, its column name and comment patterns, and its category. */
  private static final class SensitiveType {
    final String name;
    final String category;
    final Pattern columnName;
    final Pattern columnComment;

    SensitiveType(String name, Map<String, String> keys) {
      this.name = name;
      category = keys.get("SENSITIVE_CATEGORY");
      columnName = compile(keys.get("COLUMN_NAME_PATTERN"));
      columnComment = compile(keys.get("COLUMN_COMMENT_PATTERN"));
    }

    private static Pattern compile(String regex) {
      // A missing or empty pattern becomes null, and that side then never matches.
      return regex == null || regex.isEmpty() ? null : Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    boolean matches(String column, String comment) {
      // find looks for the pattern anywhere in the text, so NAME matches FIRST_NAME. A null
      // comment leaves only the name test.
      return (columnName != null && columnName.matcher(column).find())
          || (columnComment != null && comment != null && columnComment.matcher(comment).find());
    }
  }

  static TreeMap<String, ArrayList<Column_Data>> getTableDetails() {
    return tableDetails;
  }

  static TreeMap<String, TreeMap<String, ArrayList<Column_Data>>> getSensitiveData() {
    return sensitiveData;
  }

  /** Sensitive category -> {tables, columns, rows}. */
  static TreeMap<String, ArrayList<Long>> getclssmry() {
    TreeMap<String, ArrayList<Long>> summary = new TreeMap<>();
    for (Map.Entry<String, TreeMap<String, ArrayList<Column_Data>>> category : sensitiveData.entrySet()) {
      // The list holds, in this order, the number of tables, then columns, then rows.
      summary.put(category.getKey(), new ArrayList<>(Arrays.asList((long) category.getValue().size(),
          countColumns(category.getValue()), countRows(category.getValue()))));
    }
    return summary;
  }

  private static long countColumns(Map<String, ArrayList<Column_Data>> tables) {
    return tables.values().stream().mapToLong(ArrayList::size).sum();
  }

  /** num_rows summed over the tables. */
  private static long countRows(Map<String, ArrayList<Column_Data>> tables) {
    // Each table adds the num_rows of its first column only, so rows are not counted once per
    // column. The lists are never empty, since an entry is made only when a column is added.
    // Example: tables of 3, 0, 2 and 1 rows give 6.
    return tables.values().stream().mapToLong(columns -> columns.get(0).num_rows).sum();
  }

  static long getTotalTblSens() {
    return tableDetails.size();
  }

  static long getTotalColSens() {
    return countColumns(tableDetails);
  }

  static long getTotalRowSens() {
    return countRows(tableDetails);
  }

  /** The sorted distinct schemas that hold sensitive columns. */
  static ArrayList<String> getSchemaSens() {
    // Keeps the text before the first dot of each SCHEMA.TABLE key; the TreeSet drops duplicates
    // and sorts.
    return new ArrayList<>(tableDetails.keySet().stream().map(table -> table.substring(0, table.indexOf('.')))
        .collect(Collectors.toCollection(TreeSet::new)));
  }

  static String get_class_status(String category) {
    // Returns the label as written in the config, or null for a category that is not listed.
    return categories.get(category);
  }

  /** The category's risk level from the config; null when it has no valid one. */
  private static RiskLevel riskOf(String category) {
    return RiskLevel.getInstance(categories.get(category));
  }

  /** Risk level number -> the detected categories at that level, highest level first. */
  static TreeMap<Integer, ArrayList<String>> get_sorted_class() {
    // Reverse order puts the highest number first. riskOf cannot be null here, because main
    // checked every type's category at start-up.
    TreeMap<Integer, ArrayList<String>> sorted = new TreeMap<>(Collections.reverseOrder());
    for (String category : sensitiveData.keySet()) {
      sorted.computeIfAbsent(riskOf(category).getRiskLevel(), k -> new ArrayList<>()).add(category);
    }
    return sorted;
  }

  /** The detected risk levels, highest first. */
  private static TreeSet<RiskLevel> detectedRisks() {
    // Categories whose risk levels compare equal under riskLevelComparator collapse into one
    // entry.
    TreeSet<RiskLevel> risks = new TreeSet<>(RiskLevel.riskLevelComparator);
    for (String category : sensitiveData.keySet()) {
      risks.add(riskOf(category));
    }
    return risks;
  }

  static RiskLevel getHighestRiskLevel() {
    TreeSet<RiskLevel> risks = detectedRisks();
    // When no sensitive column was found, the lowest risk level is reported instead of null.
    return risks.isEmpty() ? RiskLevel.getLowestRisk() : risks.first();
  }

  static String getDetectedRisks() {
    // Gives text such as High Risk, Medium Risk, Low Risk.
    return detectedRisks().stream().map(RiskLevel::getValue).collect(Collectors.joining(", "));
  }

  static String[] get_conf_details() {
    // Returns the array itself, so a change made by one caller is seen by every other caller.
    return confDetails;
  }

  /** The SCHEMAS_SCOPE names as written, quotes kept; null when all schemas are in scope. */
  static List<String> getSchemas() {
    return schemas;
  }

  /** {quoted names as an IN list, bare names upper-cased as an IN list}; null when all schemas are in scope. */
  static String[] getSchemaList() {
    return schemaList;
  }
}
