/*
 * Parses an xywh layout element from XML and wires the result into an ELayout. The constructor
 * installs a fresh EXywhLayout and a default EXywhConstraints on the given layout, so both exist
 * before any attribute arrives. The reference width and height are collected as attributes and
 * handed to the layout manager in finishAttributes. Each "elem" sub-tag gets its own ElemTag,
 * whose constraints are filled by setXywhAttribute, and names it does not know go to the
 * superclass.
 */
package ch.ergon.lib.layout.xywh;

import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.xml.EAbstractXmlLayoutParser;
import ch.ergon.lib.layout.xml.EXmlLayoutElemParser;
import ch.ergon.lib.simplexml.EXmlTag;

public class EXmlXywhLayoutParser extends EAbstractXmlLayoutParser {

	private static final boolean DEBUG = false;

	/* state */
	private EXywhConstraints _defaultConstraints;
	private EXywhLayout _layoutManager;
	private int _referenceWidth, _referenceHeight;
	private ELayout _layout;

	public EXmlXywhLayoutParser(ELayout layout) {
		_defaultConstraints = new EXywhConstraints();
		_layoutManager = new EXywhLayout();
		// -1 marks a reference dimension as not yet given, which finishAttributes rejects.
		_referenceWidth = -1;
		_referenceHeight = -1;

		_layout = layout;
		_layout.setLayoutManager(_layoutManager);
		_layout.setDefaultConstraints(_defaultConstraints);
	}

	/**
	 * Only "elem" is handled here; every other tag name is left to the superclass.
	 */
	public EXmlTag addSubTag(String name) {
		if (name.equals("elem")) {
			return new ElemTag(_layout);
		} else {
			return super.addSubTag(name);
		}
	}

	public void addResolvedAttribute(String name, Object value) {
		if ("width".equals(name) || "w".equals(name)) {
			_referenceWidth = Integer.parseInt(value.toString());
		} else if ("height".equals(name) || "h".equals(name)) {
			_referenceHeight = Integer.parseInt(value.toString());
		} else {
			super.addResolvedAttribute(name, value);
		}
	}

	/**
	 * Relies on both reference attributes having been resolved before it runs; a missing one is
	 * still -1 and throws here.
	 */
	public void finishAttributes() {
		if (_referenceWidth < 0 || _referenceHeight < 0) {
			throw new IllegalArgumentException("width and height attributes of XywhLayout must be " + "specified (> 0)");
		}

		_layoutManager.setReferenceSize(_referenceWidth, _referenceHeight);
	}

	private static class ElemTag extends EXmlLayoutElemParser {
		public ElemTag(ELayout layout) {
			super(layout);
			// Gives each element its own EXywhConstraints, which addResolvedAttribute depends on
			// when it casts _constraints.
			_constraints = new EXywhConstraints();
		}

		public void addResolvedAttribute(String name, Object value) {
			if (!setXywhAttribute((EXywhConstraints) _constraints, name, value.toString())) {
				super.addResolvedAttribute(name, value);
			}
		}
	}

	/**
	 * Returns true when the name is an xywh attribute and was stored, and false so the caller can
	 * fall back to its superclass. Numbers go through Integer.parseInt, so a non-numeric value
	 * throws NumberFormatException, while "COMPONENT_SIZE" for width or height maps to the
	 * constant.
	 */
	private static boolean setXywhAttribute(EXywhConstraints xywhc, String name, String value) {
		boolean done = true;

		if ("x".equals(name)) {
			xywhc.x = Integer.parseInt(value);
		} else if ("y".equals(name)) {
			xywhc.y = Integer.parseInt(value);
		} else if ("width".equals(name) || "w".equals(name)) {
			if ("COMPONENT_SIZE".equals(value)) {
				xywhc.width = EXywhConstraints.COMPONENT_SIZE;
			} else {
				xywhc.width = Integer.parseInt(value);
			}
		} else if ("height".equals(name) || "h".equals(name)) {
			if ("COMPONENT_SIZE".equals(value)) {
				xywhc.height = EXywhConstraints.COMPONENT_SIZE;
			} else {
				xywhc.height = Integer.parseInt(value);
			}
		} else if ("springsx".equals(name)) {
			xywhc.setXSprings(value);
		} else if ("springsy".equals(name)) {
			xywhc.setYSprings(value);
		} else {
			done = false;
		}

		return done;
	}
}
