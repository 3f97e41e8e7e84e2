/**
 * A sensitive column: its name, data type, comment, sensitive category (Class) and type, and the
 * row count of its table.
 */
class Column_Data {
  String Column_name;
  String Column_type;
  String Column_Comment;
  String Class;
  String sensitive_type;
  /**
   * Controller.countRows reads a table's row count from its first column only, so all columns of
   * one table are expected to carry the same value here.
   */
  long num_rows;

  Column_Data(String name, String type, String comment, String category, String sensitiveType, long rows) {
    Column_name = name;
    Column_type = type;
    Column_Comment = comment;
    Class = category;
    sensitive_type = sensitiveType;
    num_rows = rows;
  }
}
