/*
 * Stand-in for modelobjects.util.swing.ModelListTableModel, which no package registry serves.
 * Written for the monitor console: a table model over a list of row objects, one
 * TableColumnAdapter a column, that can be sorted on a column and keeps that order on insert.
 */
package modelobjects.util.swing;

import java.util.ArrayList;
import java.util.Comparator;

import javax.swing.table.AbstractTableModel;

public class ModelListTableModel extends AbstractTableModel {

  private final TableColumnAdapter[] columns;
  private final ArrayList rows = new ArrayList();
  private int sortColumn = -1;
  private boolean ascending = true;
  private boolean sorted;

  public ModelListTableModel(TableColumnAdapter[] columns) {
    this.columns = columns;
  }

  public int getRowCount() { return rows.size(); }
  public int getColumnCount() { return columns.length; }
  public String getColumnName(int column) { return columns[column].title; }
  public Class getColumnClass(int column) { return columns[column].type; }

  public Object getValueAt(int row, int column) {
    return columns[column].getColumnValue(rows.get(row), column);
  }

  public Object getRowModel(int row) { return rows.get(row); }

  /** Index of the row equal to the argument, or -1. */
  public int getIndexOf(Object row) { return rows.indexOf(row); }

  /** True once sorted, until a replaced row breaks the order. */
  public boolean isSorted() { return sorted; }
  public int getSortColumn() { return sortColumn; }
  public boolean isSortedInAscendingOrder() { return ascending; }

  public void clear() {
    rows.clear();
    fireTableDataChanged();
  }

  /** Sorts the rows, reported as updated rows so that a table keeps its selection. */
  public void sortByColumn(int column, boolean ascending) {
    sortColumn = column;
    this.ascending = ascending;
    rows.sort(rowComparator());
    sorted = true;
    if (!rows.isEmpty()) fireTableRowsUpdated(0, rows.size() - 1);
  }

  /** Inserts the row before the first one that sorts after it, or at the end when unsorted. */
  public void insertRowMaintainSort(Object row) {
    int index = 0;
    if (sorted)
      while (index < rows.size() && rowComparator().compare(rows.get(index), row) <= 0) ++index;
    else
      index = rows.size();
    rows.add(index, row);
    fireTableRowsInserted(index, index);
  }

  public void replaceRow(Object row, int index) {
    rows.set(index, row);
    if (sorted && ((index > 0 && rowComparator().compare(rows.get(index - 1), row) > 0)
      || (index + 1 < rows.size() && rowComparator().compare(row, rows.get(index + 1)) > 0)))
      sorted = false;
    fireTableRowsUpdated(index, index);
  }

  public void deleteRow(int index) {
    rows.remove(index);
    fireTableRowsDeleted(index, index);
  }

  /** Deletes the row equal to the argument, if any. */
  public void delete(Object row) {
    int index = getIndexOf(row);
    if (index >= 0) deleteRow(index);
  }

  private Comparator rowComparator() {
    return ascending ? columns[sortColumn].getRowComparator() : columns[sortColumn].getReverseRowComparator();
  }
}
