package com.zendazo.server.console;

import com.zendazo.server.IRuntimeStats;

import java.util.Comparator;

import modelobjects.util.swing.TableColumnAdapter;

/**
 * Comparator for sorting mixed data like
 * server, session and thread statistics listed
 * together in a table.
 */
public class RuntimeStatsComparator implements Comparator
{

  TableColumnAdapter columnAdapter;
  Comparator normalColumnComparator;
  boolean reverse;

  public RuntimeStatsComparator(TableColumnAdapter columnAdapter, 
    Comparator normalColumnComparator, boolean reverse)
  {
    this.columnAdapter = columnAdapter;
    this.normalColumnComparator = normalColumnComparator;
    this.reverse = reverse;
  }

  public int compare(Object o1, Object o2)
  {
    // Anything that is not IRuntimeStats, including a null parent reached by the recursion below,
    // compares as equal.
    if (!(o1 instanceof IRuntimeStats) || !(o2 instanceof IRuntimeStats))
      return 0;
    else {
      IRuntimeStats rs1 = (IRuntimeStats)o1;
      IRuntimeStats rs2 = (IRuntimeStats)o2;
      IRuntimeStats parent1 = rs1.getParentStats();
      IRuntimeStats parent2 = rs2.getParentStats();
      int comparison;
      int level1 = rs1.getLevel();
      int level2 = rs2.getLevel();

      // Equal objects on the same level are equal; this also ends the recursion when two branches
      // meet at a shared ancestor.
      if (level1 == level2 && rs1.equals(rs2))
        comparison = 0;

      // children should follow parents regardless of
      // how parents are sorted
      else if (parent2 != null && rs1.equals(parent2))
        comparison = -1;
      else if (parent1 != null && rs2.equals(parent1))
        comparison = 1;

      // compare items at different levels by ascending until on same level
      else if (level1 > level2)
        comparison = compare(parent1, rs2);
      else if (level1 < level2)
        comparison = compare(rs1, parent2);

      // siblings are compared by cell value, others by their parents
      else if (parent1 == parent2 || (parent1 != null && parent1.equals(parent2)))
        comparison = compareCells(rs1, rs2);
      else
        comparison = compare(parent1, parent2);

      return comparison;
    }
  }

  /**
   * Only column 0 is compared. A tie is broken by name in ascending order, and "reverse" is not
   * applied to the tie-break.
   */
  private int compareCells(IRuntimeStats rs1, IRuntimeStats rs2)
  {
    Object value1 = columnAdapter.getColumnValue(rs1, 0);
    Object value2 = columnAdapter.getColumnValue(rs2, 0);
    int comparison = normalColumnComparator.compare(value1, value2);
    if (comparison == 0)
      comparison = rs1.getName().compareTo(rs2.getName());
    else if (reverse)
      comparison = -comparison;
    return comparison;
  }

  public boolean equals(Object o)
  {
    // Any two instances compare equal, whatever their column, comparator or direction.
    return o != null && o.getClass() == getClass();
  }

}
