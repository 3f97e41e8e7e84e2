/*
 * Orders Column_Data by Column_name with String's case-sensitive natural order.
 */
import java.util.Comparator;

/**
 * Orders columns by name.
 */
class Col_Data_Comparator implements Comparator<Column_Data> {
  @Override
  public int compare(Column_Data c1, Column_Data c2) {
    return c1.Column_name.compareTo(c2.Column_name);
  }
}
