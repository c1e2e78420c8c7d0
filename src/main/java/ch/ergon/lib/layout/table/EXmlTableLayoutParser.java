/*
 * Builds a table layout from XML. The table tag's widths and heights attributes are
 * comma-separated pixel sizes, and finishAttributes installs an ETableLayout made from them. Each
 * row tag gets the next row index, and within a row each field takes the next column, with colspan
 * and emptyfield moving the column further. A field becomes a plain layout element, or a nested
 * layout if it has sub-tags, and is registered with the owning ELayout when its tag finishes.
 */
package ch.ergon.lib.layout.table;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutElement;
import ch.ergon.lib.layout.ETunnelException;
import ch.ergon.lib.layout.ErgonLayoutException;
import ch.ergon.lib.layout.xml.EAbstractXmlLayoutParser;
import ch.ergon.lib.simplexml.EXmlTag;

import java.util.StringTokenizer;

public class EXmlTableLayoutParser extends EAbstractXmlLayoutParser {

	private static final boolean DEBUG = false;

	private ELayout _layout;

	private int _row = 0;

	/**
	 * One 10-pixel column and row are used when widths or heights are not given.
	 */
	private int[] _colWidths = new int[] { 10 };

	private int[] _rowHeights = new int[] { 10 };

	public EXmlTableLayoutParser(ELayout source) {
		_layout = source;
		_layout.setDefaultConstraints(new ETableConstraints());
	}

	public void addResolvedAttribute(String name, Object value) {
		if ("widths".equals(name)) {
			_colWidths = splitInts((String) value);
		} else if ("heights".equals(name)) {
			_rowHeights = splitInts((String) value);
		} else {
			System.err.println("unknown table attribute: " + name + " = " + value);
		}
	}

	/**
	 * Splits on commas only, so "50,30" gives {50, 30}, while a space around a number makes
	 * parseInt throw NumberFormatException.
	 */
	private int[] splitInts(String string) {
		StringTokenizer st = new StringTokenizer(string, ",");
		int count = st.countTokens();
		int[] array = new int[count];
		for (int i = 0; i < count; i++) {
			array[i] = Integer.parseInt(st.nextToken());
		}
		return array;
	}

	public void finishAttributes() {
		_layout.setLayoutManager(new ETableLayout(_colWidths, _rowHeights));
	}

	public EXmlTag addSubTag(String name) {
		EXmlTag result = null;
		if ("row".equals(name)) {
			// Rows are numbered in document order from 0.
			result = new RowTag(_layout, _row++);
		} else {
			result = super.addSubTag(name);
		}
		return result;
	}

	private static class RowTag extends EAbstractXmlLayoutParser {

		private ELayout _layout;

		private int _row;

		/**
		 * Next free column of this row, advanced by nested FieldTag instances as they are created
		 * and when they read a colspan.
		 */
		private int _col = 0;

		public RowTag(ELayout layout, int row) {
			_layout = layout;
			_row = row;
		}

		public EXmlTag addSubTag(String name) {
			EXmlTag result = null;
			if ("field".equals(name)) {
				result = new FieldTag();
			} else if ("emptyfield".equals(name)) {
				// An emptyfield only skips one column.
				_col++;
			} else {
				System.err.println("unknown row tag " + name);
			}
			return result;
		}

		private class FieldTag extends EAbstractXmlLayoutParser {

			private ELayoutElement _layoutElement;

			private ETableConstraints _tc = new ETableConstraints();

			private String _name;

			public FieldTag() {
				_tc.row = _row;
				// Takes the current column and advances it, so the next field starts right after
				// this one.
				_tc.col = _col++;
			}

			public void addResolvedAttribute(String name, Object value) {
				if ("id".equals(name)) {
					_name = (String) value;
				} else if ("colspan".equals(name)) {
					_tc.width = Integer.parseInt(value.toString());
					// Skips the extra columns of the span: colspan 3 at column 2 makes the next
					// field start at 5.
					_col = _col + _tc.width - 1;

				} else if ("rowspan".equals(name)) {
					// rowspan moves no column counter, so fields in later rows do not skip the
					// covered cells.
					_tc.height = Integer.parseInt(value.toString());
				} else if ("topSpace".equals(name)) {
					// The word REMAINING maps to the sentinel; any other value must parse as an
					// int.
					if ("REMAINING".equals(value)) {
						_tc.topSpace = ETableConstraints.REMAINING;
					} else {
						_tc.topSpace = Integer.parseInt(value.toString());
					}
				} else if ("bottomSpace".equals(name)) {
					if ("REMAINING".equals(value)) {
						_tc.bottomSpace = ETableConstraints.REMAINING;
					} else {
						_tc.bottomSpace = Integer.parseInt(value.toString());
					}
				} else if ("leftSpace".equals(name)) {
					if ("REMAINING".equals(value)) {
						_tc.leftSpace = ETableConstraints.REMAINING;
					} else {
						_tc.leftSpace = Integer.parseInt(value.toString());
					}
				} else if ("rightSpace".equals(name)) {
					if ("REMAINING".equals(value)) {
						_tc.rightSpace = ETableConstraints.REMAINING;
					} else {
						_tc.rightSpace = Integer.parseInt(value.toString());
					}
				} else {
					System.err.println("unknown xml attribute: " + name + " = " + value);
				}
			}

			public EXmlTag addSubTag(String name) {
				try {
					// The first sub-tag turns this field into a nested layout, and later ones add to
					// it. The checked exception is wrapped so that it can pass through addSubTag.
					if (null == _layoutElement) {
						_layoutElement = new ELayout(_layout, _tc, _name);
					}
				} catch (ErgonLayoutException e) {
					throw new ETunnelException(e);
				}
				return super.getSubLayoutTag(name, (ELayout) _layoutElement);
			}

			public void finishTag() {
				try {
					if (null == _layoutElement) {
						// No sub-tag was seen, so the field is a leaf element carrying its
						// constraints and id.
						_layoutElement = new ELayoutElement(_tc, _name);
					}
					_layout.putNew(_layoutElement);
				} catch (ErgonLayoutException e) {
					throw new ETunnelException(e);
				}
			}
		}
	}
}
