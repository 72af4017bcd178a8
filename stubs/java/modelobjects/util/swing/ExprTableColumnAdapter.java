/*
 * Stand-in for modelobjects.util.swing.ExprTableColumnAdapter, which no package registry serves.
 * Written for the monitor console: a column showing one bean property of each row, read through
 * its getter. Cells are not edited, so the editable argument is taken and not used.
 */
package modelobjects.util.swing;

import java.util.Comparator;

public class ExprTableColumnAdapter extends TableColumnAdapter {

  private final String getterName;

  public ExprTableColumnAdapter(String property, String title, boolean editable, Class type,
    int minWidth, int preferredWidth, int maxWidth) {
    super(title, type, minWidth, preferredWidth, maxWidth);
    this.getterName = "get" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
  }

  /** The property's value; an adapter serves one column, so the column index is not needed. */
  public Object getColumnValue(Object row, int column) {
    try {
      return row.getClass().getMethod(getterName).invoke(row);
    }
    catch (ReflectiveOperationException roe) { throw new IllegalStateException(getterName, roe); }
  }

  /** Order of the values shown in this column, null first. */
  public Comparator getColumnComparator() {
    return Comparator.nullsFirst(Comparator.naturalOrder());
  }

  public Comparator getRowComparator() {
    return (row1, row2) -> getColumnComparator().compare(getColumnValue(row1, 0), getColumnValue(row2, 0));
  }

  public Comparator getReverseRowComparator() {
    return getRowComparator().reversed();
  }
}
