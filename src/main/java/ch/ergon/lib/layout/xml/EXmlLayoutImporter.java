/*
 * Reads an XML layout as bytes and parses it into an ELayout for a given container. A tree of tag
 * handlers drives the parse: RootTag passes over every element until ergonlayout, and that
 * element's ELayoutDataTag routes the components, defaultButtons and initialFocus sections, plus
 * any layout element a registry parser claims, to their own handlers. The component handler and
 * the ELayout share one ordered map of component descriptors. When the ergonlayout element ends,
 * ELayoutDataTag walks that map and fills the layout's relations store with button activators,
 * initial focus, label targets and value bindings.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.EComponentDescriptor;
import ch.ergon.lib.layout.EComponentDescriptorGroup;
import ch.ergon.lib.layout.EComponentRegistry;
import ch.ergon.lib.layout.ELayout;
import ch.ergon.lib.layout.ELayoutImporter;
import ch.ergon.lib.layout.ELayoutImporterRegistry;
import ch.ergon.lib.layout.ELayoutParser;
import ch.ergon.lib.layout.ELayoutParserRegistry;
import ch.ergon.lib.layout.ETunnelException;
import ch.ergon.lib.layout.ErgonLayoutException;
import ch.ergon.lib.layout.util.EComponentRelationsStore;
import ch.ergon.lib.layout.util.EOrderedMap;
import ch.ergon.lib.simplexml.EXmlParser;
import ch.ergon.lib.simplexml.EXmlParserFactory;
import ch.ergon.lib.simplexml.EXmlTag;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JLabel;

public class EXmlLayoutImporter implements ELayoutImporter {
	private static final boolean DEBUG = false;
	
	private final String _layoutName;

	private final boolean _createMissingFile;

	@SuppressWarnings("unused")
	public EXmlLayoutImporter(String layoutName, boolean createMissingFile) {
		_layoutName = layoutName;
		_createMissingFile = createMissingFile;
	}

	/**
	 * Looks for the layout in a fixed order: an existing file under the registry's layout path,
	 * then a classpath resource, then, if allowed, a newly written skeleton file. Anything else
	 * throws. The caller must close the returned stream.
	 */
	protected InputStream getInputStream(String layoutName, boolean createMissingFile) throws IOException {
		InputStream reader;
		String layoutPath = ELayoutImporterRegistry.getLayoutPath();
		if (layoutPath != null) {
			File layoutFile = new File(layoutPath + File.separator + layoutName);
			if (layoutFile.exists())
				return new FileInputStream(layoutFile);
		}
		
		// Without a configured layout path the classpath lookup uses the folder layouts, so the
		// name main.xml is looked up as the resource /layouts/main.xml.
		String path = layoutPath != null ? layoutPath : "layouts";

		reader = getClass().getResourceAsStream('/' + path + '/' + layoutName);
		if (reader != null)
			return reader;
		// A file can only be created when a layout path is set, because the classpath fallback
		// gives no folder to write into.
		if (createMissingFile) {
			if (layoutPath != null) {
				File layoutFile = new File(layoutPath + File.separator + layoutName);
				OutputStream os = new FileOutputStream(layoutFile);
				os.write("<?xml version=\"1.0\"?>\n<ergonlayout>\n\t<gridbag>\n\t</gridbag>\n</ergonlayout>".getBytes());
				os.close();
				System.out.println("\n** Created layout file " + layoutFile.getPath() + "\n");
				return new FileInputStream(layoutFile);
			}
			throw new ErgonLayoutException(
					"layouts folder not found as subdir of classpath! Add the parent folder to the classpath or use ELayoutImporterRegistry.setLayoutPath().");
		}
		throw new ErgonLayoutException("layout file " + path + File.separator + layoutName + " not found and not in edit mode");
	}

	/**
	 * Reads the whole layout into memory using the importer's own name and create flag, and closes
	 * the stream even when reading fails.
	 */
	protected byte[] getBytes(String layoutName, boolean createMissingFile) throws IOException {
		InputStream in = getInputStream(_layoutName, _createMissingFile);
		try {
			return EXmlImporterUtilities.getBytes(in);
		} finally {
			in.close();
		}
	}

	/**
	 * Each call reads the source again and parses it into a fresh RootTag tree bound to cont and
	 * delegates, so every call returns a new ELayout.
	 */
	public ELayout addLayout(Container cont, Object delegates) throws IOException {
		byte[] bytes = getBytes(_layoutName, _createMissingFile);
		RootTag rootTag = new RootTag(cont, delegates);
		EXmlParser parser = _parserFactory.makeParser();
		try {
			parser.parse(bytes, 0, rootTag);
		} catch (NumberFormatException e) {
			throw new ErgonLayoutException(e.toString(), e);
		} catch (ETunnelException e) {
			// Handlers report errors such as duplicate component names by wrapping them in
			// ETunnelException; the wrapped exception is rethrown here so callers receive it
			// directly.
			throw e.getLinkedException();
		} 
		return rootTag.getLayout();
	}

	private static class RootTag extends EAbstractXmlParser {
		private ELayoutDataTag _layoutTag;

		@SuppressWarnings("unused")
		public RootTag(Container cont, Object delegates) {
			_layoutTag = new ELayoutDataTag(cont, delegates);
		}

		/**
		 * Returns itself for any other tag, so enclosing elements are walked through until
		 * ergonlayout is reached.
		 */
		public EXmlTag addSubTag(String tagID) {
			if ("ergonlayout".equals(tagID))
				return _layoutTag;
			return this;
		}

		public ELayout getLayout() {
			return _layoutTag.getLayout();
		}

	}

	/**
	 * Handler for the ergonlayout element: owns the ELayout, routes child tags, and copies the
	 * collected settings into the layout's component relations store when the element ends.
	 */
	private static class ELayoutDataTag extends EAbstractXmlParser {
		private ELayout _layout;

		private ComponentDataTag _componentsTag;

		private DefaultButtonsDataTag _buttonsTag;

		private InitialFocusDataTag _focusTag;

		/**
		 * The same map instance is filled by ComponentDataTag and handed to the ELayout, so
		 * descriptors added during parsing are in the layout's map.
		 */
		private EOrderedMap _components = new EOrderedMap();

		@SuppressWarnings("unused")
		public ELayoutDataTag(Container cont, Object delegates) {
			_componentsTag = new ComponentDataTag(delegates, _components);
			_layout = new ELayout(cont, _components);
		}

		/**
		 * The defaultButtons and initialFocus handlers are created once and reused, so repeated
		 * sections add to the same activator map or replace the same focus target.
		 */
		public EXmlTag addSubTag(String tagID) {
			if ("components".equals(tagID))
				return _componentsTag;
			if ("defaultButtons".equals(tagID)) {
				if (_buttonsTag == null) 
					_buttonsTag = new DefaultButtonsDataTag();
				return _buttonsTag;
			}
			if ("initialFocus".equals(tagID)) {
				if (_focusTag == null)
					_focusTag = new InitialFocusDataTag();
				return _focusTag;
			}
			// Other tag names are offered to the registered layout parser factories. A parser is
			// used only if it is also an XML tag handler; otherwise the base class gets the tag.
			ELayoutParser parser = ELayoutParserRegistry.getLayoutParser(tagID, _layout);
			if (parser instanceof EXmlLayoutParser)
				return (EXmlLayoutParser) parser;
			return super.addSubTag(tagID);
		}

		/**
		 * Runs after all children are parsed, so every descriptor is already in the map.
		 * Activators and initial focus are set only if their sections appeared.
		 */
		public void finishTag() {
			EComponentRelationsStore crm = _layout.getComponentRelationsModel();
			if (_buttonsTag != null)
				crm.setButtonActivators(_buttonsTag.getActivators());
			if (_focusTag != null)
				crm.setInitialFocusComponent(_focusTag.getInitialFocusComponent());
			if (_componentsTag != null) {
				EOrderedMap labelsFor = new EOrderedMap();
				EOrderedMap valueBindings = new EOrderedMap();
				int size = _components.size();
				// Walks the descriptors from last to first, so both result maps are filled in
				// reverse document order.
				for (int i = size -1; i >= 0; i--) {
					EComponentDescriptor desc = (EComponentDescriptor) _components.getValueAt(i);
					String labelFor = (String) desc.getProperty("LabelFor");
					Component labelComp = desc.getComponent();
					// LabelFor counts only on JLabel components and is skipped on any other
					// component.
					if (labelFor != null && labelComp instanceof JLabel) {
						labelsFor.put(desc.getName(), labelFor);
					}
					String dataPath = (String) desc.getProperty("DATAPATH");
					if (dataPath != null) {
						valueBindings.put(desc.getName(), dataPath);
					}
					String modelDataPath = (String) desc.getProperty("MODEL_DATAPATH");
					if (modelDataPath != null) {
						// The model binding is keyed by the name plus .model, so a component
						// amount with both properties yields the keys amount and amount.model.
						valueBindings.put(desc.getName() + ".model", modelDataPath);
					}
				}
				crm.setLabelsFor(labelsFor);
				crm.setValueBindings(valueBindings);
			}
		}

		public ELayout getLayout() {
			return _layout;
		}
	}

	/**
	 * Handler for the components element. Each child tag becomes one descriptor, either a group or
	 * one built by a registered component parser, and is added to the shared map under its name.
	 */
	private static class ComponentDataTag extends EAbstractXmlParser {
		private Object _delegates;

		private EComponentDescriptor _curDesc = null;

		private EOrderedMap _compLookup;

		public ComponentDataTag(Object delegates, EOrderedMap components) {
			_delegates = delegates;
			_compLookup = components;
		}

		/**
		 * The previous descriptor is stored only when the next sibling begins, after its own tag
		 * has been fully parsed.
		 */
		public EXmlTag addSubTag(String tagID) {
			storeCurDesc();
			if ("group".equals(tagID)) {
				EComponentDescriptorGroup cgroup = new EComponentDescriptorGroup(_delegates);
				_curDesc = cgroup;
				return new ComponentGroupTag(cgroup);
			}
			// If no component parser claims the tag, there is no current descriptor and nothing is
			// stored for it.
			EComponentDescriptor newDesc = new EComponentDescriptor(_delegates, _compLookup);
			ELayoutParser parser = ELayoutParserRegistry.getComponentParser(tagID, newDesc);
			if (parser instanceof EXmlLayoutParser) {
				_curDesc = newDesc;
				return (EXmlLayoutParser) parser;
			}
			return super.addSubTag(tagID);
		}

		public void finishTag() {
			storeCurDesc();
		}

		/**
		 * Clears the current descriptor after adding it, so no descriptor is stored twice.
		 */
		private void storeCurDesc() {
			if (_curDesc == null)
				return;
			Object prev = _compLookup.put(_curDesc.getName(), _curDesc);
			if (prev != null)
				throw new ETunnelException(new ErgonLayoutException("component name '" + _curDesc.getName() + "' used twice"));
			_curDesc = null;
		}

		/**
		 * Handler for a group element. id and type set the group's name and type, any other
		 * attribute becomes a group property, and each child tag adds a member descriptor.
		 */
		private class ComponentGroupTag extends EAbstractXmlParser {
			private EComponentDescriptorGroup _compGroup;

			@SuppressWarnings("unused")
			public ComponentGroupTag(EComponentDescriptorGroup compGroup) {
				_compGroup = compGroup;
			}

			public void addResolvedAttribute(String attID, Object value) {
				if ("id".equals(attID)) {
					_compGroup.setName((String) value);
				} else if ("type".equals(attID)) {
					_compGroup.setType((String) value);
				} else {
					_compGroup.setProperty(attID, value);
				}
			}

			/**
			 * If no component exists for the group's type, an error is printed and parsing goes on
			 * with the group holding no component.
			 */
			public void finishAttributes() {
				Component group = EComponentRegistry.getComponent(_compGroup);
				if (group == null) {
					System.err.println("ERR: unknown component type:" + _compGroup.getType());
					return;
				}
				_compGroup.setComponent(group);
			}

			public EXmlTag addSubTag(String tagID) {
				// Members get no lookup map, and this handler never stores them in the shared
				// component map; only the group itself is stored there.
				EComponentDescriptor newDesc = new EComponentDescriptor(_delegates, null);
				_compGroup.addDescriptor(newDesc);
				ELayoutParser parser = ELayoutParserRegistry.getComponentParser(tagID, newDesc);
				if (parser instanceof EXmlLayoutParser) 
					return (EXmlLayoutParser) parser;
				return super.addSubTag(tagID);
			}

			/**
			 * The group is built only after all member tags have been parsed.
			 */
			public void finishTag() {
				_compGroup.buildGroup();
			}
		}

	}

	private static class DefaultButtonsDataTag extends EAbstractXmlParser {
		private EOrderedMap _activators = new EOrderedMap();

		public EXmlTag addSubTag(String tagID) {
			if ("button".equals(tagID))
				return new ActivatorGroupTag();
			if ("nobutton".equals(tagID))
				return new DeActivatorGroupTag();
			return super.addSubTag(tagID);
		}

		public EOrderedMap getActivators() {
			return _activators;
		}

		private class ActivatorGroupTag extends EAbstractXmlParser {
			private String _buttonName = null;

			public void addResolvedAttribute(String attID, Object value) {
				if ("id".equals(attID))
					_buttonName = (String) value;
				else
					super.addResolvedAttribute(attID, value);
			}

			/**
			 * A button element without an id fails here, before any of its activators are read.
			 */
			public void finishAttributes() {
				if (_buttonName == null)
					throw new RuntimeException("id missing for default button");
			}

			public EXmlTag addSubTag(String tagID) {
				if ("activator".equals(tagID))
					return new ActivatorTag(_buttonName);
				return super.addSubTag(tagID);
			}
		}

		private class DeActivatorGroupTag extends EAbstractXmlParser {
			public EXmlTag addSubTag(String tagID) {
				if ("activator".equals(tagID))
					return new ActivatorTag("@null");
				return super.addSubTag(tagID);
			}
		}

		private class ActivatorTag extends EAbstractXmlParser {
			private String _buttonName;

			public ActivatorTag(String buttonName) {
				_buttonName = buttonName;
			}

			public void addResolvedAttribute(String attID, Object value) {
				if ("id".equals(attID))
					_activators.put((String) value, _buttonName);
				else
					super.addResolvedAttribute(attID, value);
			}
		}

	}

	/**
	 * Handler for initialFocus: each comp child must carry an id, and the last comp parsed sets
	 * the focus target.
	 */
	private static class InitialFocusDataTag extends EAbstractXmlParser {
		private String _initialFocus;

		public EXmlTag addSubTag(String tagID) {
			if ("comp".equals(tagID))
				return new TargetTag();
			return super.addSubTag(tagID);
		}

		public String getInitialFocusComponent() {
			return _initialFocus;
		}

		private class TargetTag extends EAbstractXmlParser {
			private String _target;

			public void addResolvedAttribute(String attID, Object value) {
				if ("id".equals(attID))
					_target = (String) value;
				else
					super.addResolvedAttribute(attID, value);
			}

			public void finishAttributes() {
				if (_target == null)
					throw new RuntimeException("id missing for initial focus");
				_initialFocus = _target;
			}
		}
	}

	/**
	 * Static, so setParserFactory changes the parser used by every importer on later addLayout
	 * calls.
	 */
	private static EXmlParserFactory _parserFactory = EXmlParserFactory.newInstance();

	public static void setParserFactory(EXmlParserFactory parserFactory) {
		_parserFactory = parserFactory;
	}

}
