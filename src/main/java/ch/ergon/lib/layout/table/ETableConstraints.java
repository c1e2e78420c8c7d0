/*
 * Holds one component's cell, column and row span, and side insets for ETableLayout; an inset of
 * REMAINING shrinks that axis to the preferred size.
 */
package ch.ergon.lib.layout.table;

public final class ETableConstraints implements Cloneable {

	public static final int REMAINING = Integer.MIN_VALUE;

	public int col = 0;

	public int row = 0;

	public int width = 1;

	public int height = 1;

	public int topSpace = 0;

	public int bottomSpace = 0;

	public int leftSpace = 0;

	public int rightSpace = 0;

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("clone is fucked up!");
		}
	}
}
