/*
 * Places components at fixed coordinates designed for a reference size and spreads any extra
 * container space according to each component's springs. Constraints are cloned and stored per
 * component in _constraintTable through addLayoutComponent or setConstraints, with negative x or y
 * resolved against the reference size at that moment. layoutContainer works out how far the inner
 * area exceeds the reference size and passes that, with the insets, to each component's
 * constraints. The reference size should be set before constraints with negative coordinates are
 * added, or the -1 placeholder is used.
 */
package ch.ergon.lib.layout.xywh;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.util.Hashtable;

public class EXywhLayout implements LayoutManager2 {
	private static final boolean DEBUG = false;

	/* state */
	private Hashtable _constraintTable = new Hashtable();

	/**
	 * -1 means no reference size yet; layoutContainer only prints a warning in that case.
	 */
	private int _width = -1;
	private int _height = -1;

	protected EXywhLayout() {
	}

	public EXywhLayout(int width, int height) {
		setReferenceSize(width, height);
	}

	public final void setReferenceSize(int width, int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("width and height must be greater 0");
		}

		_width = width;
		_height = height;
	}

	public void addLayoutComponent(String name, Component comp) {
		// do nothing beause constraints must be of type XywhConstraints
		return;
	}

	/**
	 * Null constraints are accepted but store nothing, so that component is skipped at layout
	 * time; any other non-xywh object throws.
	 */
	public void addLayoutComponent(Component comp, Object constraints) {
		if (comp == null) {
			throw new NullPointerException("component must not be null");
		}

		if (constraints instanceof EXywhConstraints) {
			setConstraints(comp, (EXywhConstraints) constraints);
		} else if (constraints != null) {
			throw new IllegalArgumentException("cannot add to layout: constraint must be a " + "XywhConstraint");
		}
	}

	public void removeLayoutComponent(Component comp) {
		removeConstraints(comp);
	}

	/**
	 * Preferred and minimum size are both the reference size plus insets, e.g. 400x300 with
	 * 5-pixel insets gives 410x310.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		return minimumLayoutSize(parent);
	}

	public Dimension minimumLayoutSize(Container parent) {
		Insets insets = parent.getInsets();

		return new Dimension(insets.left + _width + insets.right, insets.top + _height + insets.bottom);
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
		return;
	}

	public void layoutContainer(Container parent) {
		if (_width < 0) {
			System.err.println("reference width of XywhLayout for container " + parent.getName() + " is < 0");
		}

		if (_height < 0) {
			System.err.println("reference height of XywhLayout for container " + parent.getName() + " is < 0");
		}

		Insets in = parent.getInsets();
		Dimension psize = parent.getSize();

		int pwidth = psize.width - in.left - in.right;
		int pheight = psize.height - in.top - in.bottom;

		// Extra space is never negative: a container smaller than the reference size gives 0, so
		// components keep their designed bounds.
		int totalwidth = pwidth > _width ? pwidth - _width : 0;
		int totalheight = pheight > _height ? pheight - _height : 0;

		synchronized (parent.getTreeLock()) {
			Component comp[] = parent.getComponents();

			for (int i = comp.length - 1; i >= 0; i--) {
				EXywhConstraints xywhc = getConstraints(comp[i]);
				// A component added without constraints is not placed.
				if (xywhc == null) {
					continue;
				}

				xywhc.setComponentBounds(comp[i], in.left, in.top, totalwidth, totalheight);
			}
		}
	}

	public void setConstraints(Component comp, EXywhConstraints xywhc) {
		// Cloning keeps the caller's object apart from the stored one, so the edits below and
		// later changes by the caller do not affect each other.
		xywhc = (EXywhConstraints) xywhc.clone();

		// Resolved once against the current reference width: x=-50 with width 400 becomes 350.
		if (xywhc.x < 0) {
			// negative values are space to the right of the window
			xywhc.x = _width + xywhc.x;
		}
		if (xywhc.y < 0) {
			// negative values are space below the window
			xywhc.y = _height + xywhc.y;
		}

		// -1 is COMPONENT_SIZE; anything below it is rejected.
		if (xywhc.width < -1) {
			throw new IllegalArgumentException("width less than 0/-1");
		}

		if (xywhc.height < -1) {
			throw new IllegalArgumentException("height less than 0/-1");
		}

		_constraintTable.put(comp, xywhc);
	}

	public void removeConstraints(Component comp) {
		_constraintTable.remove(comp);
	}

	public EXywhConstraints getConstraints(Component comp) {
		return (EXywhConstraints) _constraintTable.get(comp);
	}
}
