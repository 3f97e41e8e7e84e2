/*
 * Writes timestamped discovery log lines to a file. open must run before any other method, since
 * the others write through its writer.
 */
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The discovery log. Every message goes into it with its time and level (1, 5 or 10); level 10
 * messages also go to stderr.
 */
class DBSAT_Logger {
  private static PrintWriter log;

  static void open(String fileName) throws IOException {
    // Autoflush makes each println reach the file, so lines logged just before System.exit are
    // kept.
    log = new PrintWriter(new FileWriter(fileName), true);
  }

  static void dbsat_log(int level, String message) {
    log.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()) + " [" + level + "] " + message);
    if (level >= 10) {
      System.err.println(message);
    }
  }

  static void dbsat_printstack(Throwable t) {
    t.printStackTrace(log);
  }
}
