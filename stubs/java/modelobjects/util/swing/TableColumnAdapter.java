/*
 * Stand-in for modelobjects.util.swing.TableColumnAdapter, which no package registry serves.
 * Written for the monitor console: one column of a ModelTableWithTooltips, giving its title, type,
 * widths, renderer, each row's value and the row orders used for sorting.
 */
package modelobjects.util.swing;

import java.util.Comparator;

import javax.swing.table.TableCellRenderer;

public abstract class TableColumnAdapter {

  final String title;
  final Class type;
  final int minWidth, preferredWidth, maxWidth;
  TableCellRenderer cellRenderer;

  protected TableColumnAdapter(String title, Class type, int minWidth, int preferredWidth, int maxWidth) {
    this.title = title;
    this.type = type;
    this.minWidth = minWidth;
    this.preferredWidth = preferredWidth;
    this.maxWidth = maxWidth;
  }

  /** The value this column shows for the row object. */
  public abstract Object getColumnValue(Object row, int column);

  /** Order of row objects when sorting on this column in ascending order. */
  public abstract Comparator getRowComparator();

  /** Order of row objects when sorting on this column in descending order. */
  public abstract Comparator getReverseRowComparator();

  /** Renderer for this column's cells; it takes effect in a table built after the call. */
  public void setCellRenderer(TableCellRenderer cellRenderer) {
    this.cellRenderer = cellRenderer;
  }
}
