/**
 * Escapes HTML special characters. & is replaced first so that the entities added afterwards are
 * not escaped twice.
 */
class StringUtil {
  /**
   * Escapes the characters that HTML gives a meaning: & < > " '.
   */
  static String htmlFormat(String text) {
    return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
        .replace("\"", "&quot;").replace("'", "&#39;");
  }
}
