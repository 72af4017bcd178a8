/*
 * Stand-in for modelobjects.util.swing.FormPanel, which no package registry serves. Written for
 * the monitor console: a panel that lays out elements in rows of a fixed number of grid cells.
 */
package modelobjects.util.swing;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class FormPanel extends JPanel {

  private final int columns;
  private int row = -1;
  private int nextColumn;

  public FormPanel(int columns) {
    super(new GridBagLayout());
    this.columns = columns;
    this.nextColumn = columns;
  }

  /**
   * Places the element at the column, spanning span cells; an element that does not fit after the
   * previous one starts a new row. The last argument is taken and not used.
   */
  public void addElement(JComponent element, int column, int span, boolean fillHorizontally, boolean flag) {
    if (column < nextColumn || column + span > columns) ++row;
    nextColumn = column + span;
    add(element, new GridBagConstraints(column, row, span, 1, fillHorizontally ? 1 : 0, 0,
      GridBagConstraints.WEST, fillHorizontally ? GridBagConstraints.HORIZONTAL : GridBagConstraints.NONE,
      new Insets(2, 2, 2, 2), 0, 0));
  }

  /** Adds a row of its own holding a line drawn with the border, inset by insets. */
  public void addHorizontalDivider(Insets insets, Border border) {
    JLabel divider = new JLabel();
    divider.setBorder(border);
    add(divider, new GridBagConstraints(0, ++row, columns, 1, 1, 0,
      GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, insets, 0, 0));
    nextColumn = columns;
  }
}
