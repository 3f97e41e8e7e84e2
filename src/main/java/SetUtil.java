/*
 * Joins a set's strings, each HTML-escaped by StringUtil, in the set's iteration order.
 */
import java.util.Set;
import java.util.stream.Collectors;

class SetUtil {
  /**
   * The items, each escaped for HTML, joined by ", ".
   */
  static String htmlFormat(Set<String> items) {
    return items.stream().map(StringUtil::htmlFormat).collect(Collectors.joining(", "));
  }
}
