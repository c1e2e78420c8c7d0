/*
 * Holds the position, size and spring settings for one component and computes its bounds when the
 * container has grown beyond its reference size. x and y are offsets from the container's inner
 * origin, and a width or height of COMPONENT_SIZE means the component's preferred size is used.
 * Each axis has three springs (before, size, after), set from three-character strings.
 * setComponentBounds splits the extra space among the springs that are on, and EXywhLayout keeps a
 * clone of each instance per component and calls it on each layout pass.
 */
package ch.ergon.lib.layout.xywh;

import java.awt.Component;
import java.awt.Dimension;

public final class EXywhConstraints implements Cloneable {
	private static final boolean DEBUG = false;

	public static final int COMPONENT_SIZE = -1;

	public int x = 0, y = 0;

	public int width = COMPONENT_SIZE, height = COMPONENT_SIZE;

	/**
	 * By default only the right and bottom springs are on, so extra space goes after the component
	 * and it keeps its position and size.
	 */
	public boolean leftSpring = false, widthSpring = false, rightSpring = true;

	public boolean topSpring = false, heightSpring = false, bottomSpring = true;

	public EXywhConstraints() {

	}

	public EXywhConstraints(int x, int y, int width, int height, String xsprings, String ysprings) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;

		setXSprings(this, xsprings);
		setYSprings(this, ysprings);
	}

	/**
	 * @param springset
	 * 	contains 3 chars: '-' : no spring, bound is fixed 'w': spring
	 */
	public void setXSprings(String springset) {
		setXSprings(this, springset);
	}

	/**
	 * @param springset
	 * 	contains 3 chars: '-' : no spring, bound is fixed 'w': spring
	 */
	public void setYSprings(String springset) {
		setYSprings(this, springset);
	}

	//////////////////////////////////////////////////

	public void setComponentBounds(final Component comp, final int x0, final int y0, final int speschii, final int esspaechii) {
		int scomx = x + x0;
		int scomy = y + y0;
		int scomwidth = width;
		int scomheight = height;

		if (scomwidth == -1 || scomheight == -1) {
			Dimension cpref = comp.getPreferredSize();

			if (scomwidth == -1) {
				scomwidth = cpref.width;
			}
			if (scomheight == -1) {
				scomheight = cpref.height;
			}
		}

		if (speschii > 0) {
			int nn = countSprings(leftSpring, widthSpring, rightSpring);
			// nn is 0 only if the public spring fields were cleared directly, since the setters
			// require a 'w'; the bounds then stay unchanged.
			if (nn != 0) {
				// With one spring, the left spring moves the component by all of the space, the
				// width spring widens it, and the right spring leaves it as is.
				if (nn == 1) {
					if (leftSpring) {
						scomx += speschii;
					} else if (widthSpring) {
						scomwidth += speschii;
					}
				} else if (nn == 2) {
					// Odd space puts the larger part second: 7 gives chuerzi 3 and schlaengi 4.
					// Left and right springs together center the component by moving it chuerzi.
					int chuerzi = speschii / 2;
					int schlaengi = speschii - chuerzi;

					if (leftSpring && widthSpring) {
						scomx += chuerzi;
						scomwidth += schlaengi;
					} else if (widthSpring && rightSpring) {
						scomwidth += schlaengi;
					} else {
						scomx += chuerzi;
					}
				} else /* (nn == 3) */ {
					// 10 gives chuerzi 3 and schlaengi 4: x moves by 3, width grows by 4 and the
					// remaining 3 stays on the right.
					int chuerzi = speschii / 3;
					int schlaengi = speschii - chuerzi - chuerzi;

					scomx += chuerzi;
					scomwidth += schlaengi;
				}
			}
		}

		if (esspaechii > 0) {
			int nn = countSprings(topSpring, heightSpring, bottomSpring);
			if (nn != 0) {
				if (nn == 1) {
					if (topSpring) {
						scomy += esspaechii;
					} else if (heightSpring) {
						scomheight += esspaechii;
					}
				} else if (nn == 2) {
					int chuerzi = esspaechii / 2;
					int schlaengi = esspaechii - chuerzi;

					if (topSpring && heightSpring) {
						scomy += chuerzi;
						scomheight += schlaengi;
					} else if (heightSpring && bottomSpring) {
						scomheight += schlaengi;
					} else {
						scomy += chuerzi;
					}
				} else /* (nn == 3) */ {
					int chuerzi = esspaechii / 3;
					int schlaengi = esspaechii - chuerzi - chuerzi;

					scomy += chuerzi;
					scomheight += schlaengi;
				}
			}
		}
		comp.setBounds(scomx, scomy, scomwidth, scomheight);
	}

	private int countSprings(boolean erschti, boolean zwoite, boolean droeiti) {
		int n = 0;

		if (erschti) {
			n++;
		}
		if (zwoite) {
			n++;
		}
		if (droeiti) {
			n++;
		}

		return n;
	}

	//////////////////////////////////////////////////

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("clone is fucked up!");
		}
	}

	public String toString() {
		return "x=" + x + " y=" + y + " w=" + width + " h=" + height;
	}

	//////////////////////////////////////////////////

	public static final void setXSprings(EXywhConstraints xywh, String springset) {
		// Only 'w' turns a spring on; any other character turns it off, so "-w-" sets only the
		// width spring.
		checkSpringSet(springset);

		xywh.leftSpring = 'w' == springset.charAt(0);
		xywh.widthSpring = 'w' == springset.charAt(1);
		xywh.rightSpring = 'w' == springset.charAt(2);
	}

	/**
	 * @param springset
	 * 	contains 3 chars: '-' : no spring, bound is fixed 'w': spring
	 */
	public static final void setYSprings(EXywhConstraints xywh, String springset) {
		checkSpringSet(springset);

		xywh.topSpring = 'w' == springset.charAt(0);
		xywh.heightSpring = 'w' == springset.charAt(1);
		xywh.bottomSpring = 'w' == springset.charAt(2);
	}

	/**
	 * Rejects null, any length other than 3 and sets without a 'w', so an axis set through a
	 * setter has at least one spring on.
	 */
	private final static void checkSpringSet(String springSet) {
		if (springSet == null || springSet.length() != 3) {
			throw new IllegalArgumentException("springset must contain 3 symbols, is:" + springSet);
		} else if (springSet.indexOf('w') == -1) {
			throw new IllegalArgumentException("springset must contain at least one w symbol, is:" + springSet);
		}
	}
}
