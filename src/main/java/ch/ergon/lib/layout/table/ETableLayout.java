/*
 * Places components on a grid of absolute pixel boundaries. The constructor turns column widths
 * and row heights into running-sum boundary arrays, and setConstraints stores a copy of each
 * component's constraints, growing the grid when a span runs past its edge. layoutContainer reads
 * the boundaries to set each constrained component's bounds, and builds the border flags it hands
 * to one ETableGrid child, adding that child if there is none. Preferred and minimum sizes are
 * both the grid's far corner plus the one-pixel border.
 */
package ch.ergon.lib.layout.table;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager2;
import java.util.Hashtable;

public class ETableLayout implements LayoutManager2 {

	private static final boolean DEBUG = false;

	/**
	 * Maps each component to its own clone of its constraints.
	 */
	private Hashtable _constraintTable = new Hashtable();

	/**
	 * One pixel for a grid line: each cell starts one pixel past its left and top boundary, and
	 * the layout size adds one pixel for the last line.
	 */
	private final int _borderWidth = 1;

	/**
	 * x position of each column line, starting at 0; its length is the column count plus one.
	 */
	private int[] _colBoundaries;

	private int[] _rowBoundaries;

	public ETableLayout(int[] columnWidths, int[] rowHeights) {
		if (null == columnWidths || columnWidths.length < 1) {
			throw new IllegalArgumentException("columnWidths invalid");
		}
		if (null == rowHeights || rowHeights.length < 1) {
			throw new IllegalArgumentException("rowHeights invalid");
		}
		_colBoundaries = new int[columnWidths.length + 1];
		_rowBoundaries = new int[rowHeights.length + 1];
		// Boundaries are running sums, so widths {50, 30} give {0, 50, 80}; index 0 stays 0.
		int sum = 0;
		for (int i = 0; i < columnWidths.length; i++) {
			if (columnWidths[i] < 1) {
				throw new IllegalArgumentException(
						"column widths must be greater 0");
			}
			sum += columnWidths[i];
			_colBoundaries[i + 1] = sum;
		}
		sum = 0;
		for (int i = 0; i < rowHeights.length; i++) {
			if (rowHeights[i] < 1) {
				throw new IllegalArgumentException(
						"row heights must be greater 0");
			}
			sum += rowHeights[i];
			_rowBoundaries[i + 1] = sum;
		}
	}

	/**
	 * Keeps the existing boundaries up to the new counts and makes each added column or row 10
	 * pixels, e.g. {0, 50, 80} grown to 4 columns becomes {0, 50, 80, 90, 100}.
	 */
	public void resizeTable(int newMaxCol, int newMaxRow) {
		if (newMaxCol < 1)
			throw new IllegalArgumentException("minimum column count is one");
		if (newMaxRow < 1)
			throw new IllegalArgumentException("minimum row count is one");
		int[] colBoundaries = new int[newMaxCol + 1], rowBoundaries = new int[newMaxRow + 1];
		System.arraycopy(_colBoundaries, 0, colBoundaries, 0, Math.min(
				_colBoundaries.length, colBoundaries.length));
		System.arraycopy(_rowBoundaries, 0, rowBoundaries, 0, Math.min(
				_rowBoundaries.length, rowBoundaries.length));
		// New lines continue from the old last boundary; when the table shrinks, the copy above
		// truncates and these loops do not run.
		int i, current = _colBoundaries[_colBoundaries.length - 1];
		for (i = _colBoundaries.length; i < colBoundaries.length; i++) {
			current += 10;
			colBoundaries[i] = current;
		}
		current = _rowBoundaries[_rowBoundaries.length - 1];
		for (i = _rowBoundaries.length; i < rowBoundaries.length; i++) {
			current += 10;
			rowBoundaries[i] = current;
		}
		_colBoundaries = colBoundaries;
		_rowBoundaries = rowBoundaries;
	}

	/**
	 * Components added by name get no constraints, so layoutContainer does not place them.
	 */
	public void addLayoutComponent(String name, Component comp) {
	}

	/**
	 * A null constraint stores nothing, so getConstraints returns null for that component and
	 * layoutContainer leaves it where it is.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		if (null == comp) {
			throw new NullPointerException("component must not be null");
		}
		if (constraints instanceof ETableConstraints) {
			setConstraints(comp, (ETableConstraints) constraints);
		} else if (null != constraints) {
			throw new IllegalArgumentException(
					"cannot add to layout: constraint must be a TableConstraint");
		}
	}

	/**
	 * With its constraints gone, a component is skipped by later layouts.
	 */
	public void removeLayoutComponent(Component comp) {
		removeConstraints(comp);
	}

	/**
	 * The last boundary plus the border, e.g. column boundaries ending at 80 and row boundaries
	 * ending at 40 give 81 x 41, whatever the target holds.
	 */
	public Dimension preferredLayoutSize(Container target) {
		int maxRow = _rowBoundaries[_rowBoundaries.length - 1];
		int maxCol = _colBoundaries[_colBoundaries.length - 1];
		return new Dimension(maxCol + _borderWidth, maxRow + _borderWidth);
	}

	/**
	 * Same as the preferred size, because the grid has fixed pixel sizes.
	 */
	public Dimension minimumLayoutSize(Container target) {
		int maxRow = _rowBoundaries[_rowBoundaries.length - 1];
		int maxCol = _colBoundaries[_colBoundaries.length - 1];
		return new Dimension(maxCol + _borderWidth, maxRow + _borderWidth);
	}

	public Dimension maximumLayoutSize(Container target) {
		return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	public float getLayoutAlignmentX(Container target) {
		return 0.5f;
	}

	public float getLayoutAlignmentY(Container target) {
		return 0.5f;
	}

	public void invalidateLayout(Container target) {
	}

	public void layoutContainer(Container target) {
		// Holds the AWT tree lock so the child list cannot change while bounds are set and the
		// grid may be added.
		synchronized (target.getTreeLock()) {
			Component[] components = target.getComponents();
			// Vertical flags: one per column line per row; horizontal flags: one per row line per
			// column. All start SET, and spanning cells clear their interior ones below.
			byte[] colDelimiters = new byte[_colBoundaries.length
					* (_rowBoundaries.length - 1)];
			byte[] rowDelimiters = new byte[(_colBoundaries.length - 1)
					* _rowBoundaries.length];
			int x, y, width, height, i, j, k, l;
			for (i = colDelimiters.length - 1; i >= 0; i--) {
				colDelimiters[i] = ETableGrid.SET;
			}
			for (i = rowDelimiters.length - 1; i >= 0; i--) {
				rowDelimiters[i] = ETableGrid.SET;
			}
			ETableGrid grid = null;
			ETableConstraints constraints;
			// The ETableGrid child is only remembered, not placed like other children, and the
			// flags it will show come from all of them.
			for (i = components.length - 1; i >= 0; i--) {
				if (components[i] instanceof ETableGrid) {
					grid = (ETableGrid) components[i];
				} else {
					constraints = getConstraints(components[i]);
					// A component added without table constraints is not placed.
					if (constraints == null) {
						continue;
					}
					// A cell starts one pixel past its first boundary and ends at the boundary
					// after its span, e.g. boundaries {0, 50, 80}, col 0, width 2 give x = 1 and
					// width = 79.
					x = _colBoundaries[constraints.col] + _borderWidth;
					y = _rowBoundaries[constraints.row] + _borderWidth;
					width = _colBoundaries[constraints.col + constraints.width]
							- x;
					height = _rowBoundaries[constraints.row + constraints.height]
							- y;
					// A numeric inset trims that side; a REMAINING inset is left to the
					// preferred-size step below.
					if (ETableConstraints.REMAINING != constraints.leftSpace) {
						x = x + constraints.leftSpace;
						width = width - constraints.leftSpace;
					}
					if (ETableConstraints.REMAINING != constraints.rightSpace) {
						width = width - constraints.rightSpace;
					}
					// The leftover width goes to the REMAINING side. Here at least one side is
					// REMAINING, so equal sides mean both, which centres: width 79, preferred 39
					// gives x = 1 + 20. Only left REMAINING right-aligns; only right REMAINING
					// keeps it left after the left inset.
					if (ETableConstraints.REMAINING == constraints.leftSpace
							|| ETableConstraints.REMAINING == constraints.rightSpace) {
						int prefWidth = components[i].getPreferredSize().width;
						// A preferred width at least as large as the cell is ignored, and the
						// component fills the cell.
						if (prefWidth < width) {
							int diff = width - prefWidth;
							width = prefWidth;
							if (constraints.leftSpace == constraints.rightSpace) {
								x += diff / 2;
							} else if (ETableConstraints.REMAINING == constraints.leftSpace) {
								x += diff;
							}
						}
					}
					if (ETableConstraints.REMAINING != constraints.topSpace) {
						y = y + constraints.topSpace;
						height = height - constraints.topSpace;
					}
					if (ETableConstraints.REMAINING != constraints.bottomSpace) {
						height = height - constraints.bottomSpace;
					}
					// Same rule vertically: both REMAINING centres, only top REMAINING pushes it
					// to the bottom.
					if (ETableConstraints.REMAINING == constraints.topSpace
							|| ETableConstraints.REMAINING == constraints.bottomSpace) {
						int prefHeight = components[i].getPreferredSize().height;
						if (prefHeight < height) {
							int diff = height - prefHeight;
							height = prefHeight;
							if (constraints.topSpace == constraints.bottomSpace) {
								y += diff / 2;
							} else if (ETableConstraints.REMAINING == constraints.topSpace) {
								y += diff;
							}
						}
					}
					components[i].setBounds(x, y, width, height);
					// clear the grid lines inside cells spanning several columns/rows
					for (j = 1; j < constraints.width; j++) {
						k = (constraints.col + j)
								* (_rowBoundaries.length - 1);
						for (l = 0; l < constraints.height; l++) {
							colDelimiters[constraints.row + l + k] = ETableGrid.CLEAR;
						}
					}
					for (j = 1; j < constraints.height; j++) {
						// Interior row lines row+1 to row+height-1 lose their flag in each spanned
						// column.
						k = (constraints.row + j)
								* (_colBoundaries.length - 1);
						for (l = 0; l < constraints.width; l++) {
							rowDelimiters[k + constraints.col + l] = ETableGrid.CLEAR;
						}
					}
				}
			}
			// Once added, the grid is found again by the loop above on later layouts, so only one
			// is created.
			if (null == grid) {
				grid = new ETableGrid();
				target.add(grid);
			}
			grid.setDelimiters(_colBoundaries, _rowBoundaries, colDelimiters,
					rowDelimiters);
			grid.setBounds(0, 0,
					_colBoundaries[_colBoundaries.length - 1]
							+ _borderWidth,
					_rowBoundaries[_rowBoundaries.length - 1]
							+ _borderWidth);
		}
	}

	public void setConstraints(Component comp, ETableConstraints constraints) {
		if (constraints.col < 0 || constraints.width < 1) {
			throw new IllegalArgumentException("col/width less than 0/1");
		}
		if (constraints.row < 0 || constraints.height < 1) {
			throw new IllegalArgumentException("row/height less than 0/1");
		}
		// Storing a clone means later changes to the caller's object have no effect until
		// setConstraints is called again.
		_constraintTable.put(comp, constraints.clone());
		int maxCol = constraints.col + constraints.width;
		int maxRow = constraints.row + constraints.height;
		// maxCol is the index of the span's right boundary, which must exist; col 2, width 2 needs
		// index 4, so a table of 3 columns (length 4) grows to 4.
		if (maxCol >= _colBoundaries.length
				|| maxRow >= _rowBoundaries.length) {
			resizeTable(Math.max(maxCol, _colBoundaries.length - 1),
					Math.max(maxRow, _rowBoundaries.length - 1));
			System.err
					.println("ETableLayout resized layout, component "
							+ comp.getName() + " out of range");
		}
	}

	public void removeConstraints(Component comp) {
		_constraintTable.remove(comp);
	}

	/**
	 * Returns the stored clone itself, or null for a component without constraints.
	 */
	public ETableConstraints getConstraints(Component comp) {
		return (ETableConstraints) _constraintTable.get(comp);
	}
}
