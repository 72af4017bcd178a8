/*
 * Stand-in for modelobjects.util.swing.ModelTableWithTooltips, which no package registry serves.
 * Written for the monitor console: a table over a ModelListTableModel, one TableColumnAdapter a
 * column, with the cell text as tooltip, sorting on a header click (a second click on the sorted
 * column reverses it) and the selected row object kept selected. View rows are model rows.
 */
package modelobjects.util.swing;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableColumn;

public class ModelTableWithTooltips extends JTable {

  private Object selectedRowModel;

  /** Rows are expected to be of rowClass; it is not checked. */
  public ModelTableWithTooltips(Class rowClass, TableColumnAdapter[] columns) {
    super(new ModelListTableModel(columns));
    for (int i = 0; i < columns.length; i++) {
      TableColumn column = getColumnModel().getColumn(i);
      column.setMinWidth(columns[i].minWidth);
      column.setMaxWidth(columns[i].maxWidth);
      column.setPreferredWidth(columns[i].preferredWidth);
      column.setCellRenderer(columns[i].cellRenderer);
    }
    getTableHeader().addMouseListener(new MouseAdapter() {
      public void mouseClicked(MouseEvent event) {
        int column = convertColumnIndexToModel(getTableHeader().columnAtPoint(event.getPoint()));
        ModelListTableModel model = getModelListTableModel();
        if (column >= 0)
          model.sortByColumn(column, !(model.isSorted() && model.getSortColumn() == column && model.isSortedInAscendingOrder()));
      }
    });
  }

  public ModelListTableModel getModelListTableModel() {
    return (ModelListTableModel)getModel();
  }

  public void valueChanged(ListSelectionEvent event) {
    super.valueChanged(event);
    int row = getSelectedRow();
    selectedRowModel = (row < 0) ? null : getModelListTableModel().getRowModel(row);
  }

  /** After a change that moved the selected row object, selects it where it now is. */
  public void tableChanged(TableModelEvent event) {
    super.tableChanged(event);
    int row = (selectedRowModel == null) ? -1 : getModelListTableModel().getIndexOf(selectedRowModel);
    if (row >= 0 && row != getSelectedRow()) setRowSelectionInterval(row, row);
  }

  public String getToolTipText(MouseEvent event) {
    int row = rowAtPoint(event.getPoint());
    int column = columnAtPoint(event.getPoint());
    if (row < 0 || column < 0) return null;
    Component cell = prepareRenderer(getCellRenderer(row, column), row, column);
    return (cell instanceof JLabel) ? ((JLabel)cell).getText() : null;
  }
}
