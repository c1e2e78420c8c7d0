/*
 * Paints a table's cell borders as one component. ETableLayout gives it the absolute boundary
 * coordinates and one SET or CLEAR flag per border segment, and paint draws every SET segment
 * after clearing its area.
 */
package ch.ergon.lib.layout.table;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Rectangle;

public class ETableGrid extends Component {

	private static final boolean DEBUG = false;

	public static final byte SET = 1;
	public static final byte CLEAR = 0;

	private int[] _colBoundaries = new int[0];
	private int[] _rowBoundaries = new int[0];
	private byte[] _colDelimiters = new byte[0];
	private byte[] _rowDelimiters = new byte[0];

	public void setDelimiters(int[] colBoundaries, int[] rowBoundaries,
			byte[] colDelimiters, byte[] rowDelimiters) {
		_colBoundaries = colBoundaries;
		_rowBoundaries = rowBoundaries;
		_colDelimiters = colDelimiters;
		_rowDelimiters = rowDelimiters;
	}

	public void paint(Graphics g) {
		Rectangle bounds = this.getBounds();
		g.clearRect(bounds.x, bounds.y, bounds.width, bounds.height);
		int n, rowSteps = _rowBoundaries.length, colStart, colEnd, rowTop, colSteps = _colBoundaries.length;
		for (n = 0; n < rowSteps; n++) {
			rowTop = _rowBoundaries[n];
			for (int m = 0; m < colSteps - 1; m++) {
				colStart = _colBoundaries[m];
				colEnd = _colBoundaries[m + 1];
				// Horizontal segments are stored line by line: row line n, column m sits at
				// n*(colSteps-1)+m, because each row line has one segment per column.
				if (SET == _rowDelimiters[n * (colSteps - 1) + m])
					g.drawLine(colStart, rowTop, colEnd, rowTop);
			}
		}
		for (n = 0; n < colSteps; n++) {
			int colX = _colBoundaries[n];
			for (int m = 0; m < rowSteps - 1; m++) {
				int rowStart = _rowBoundaries[m];
				int rowEnd = _rowBoundaries[m + 1];
				// Vertical segments are stored column line by column line, with one flag per row,
				// so column line n, row m sits at n*(rowSteps-1)+m.
				if (SET == _colDelimiters[n * (rowSteps - 1) + m])
					g.drawLine(colX, rowStart, colX, rowEnd);
			}
		}
	}
}
