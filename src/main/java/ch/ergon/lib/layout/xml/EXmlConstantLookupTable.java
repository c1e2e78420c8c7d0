/*
 * Loads string constants from an XML file into a Hashtable and answers lookups from it. Parsing
 * passes the same table down from RootTag to ConstantsTag to ConstTag. Each const element adds its
 * name and value when it ends. With reload on, every lookup rereads the file first, and
 * updateValues rereads it on demand.
 */
package ch.ergon.lib.layout.xml;

import ch.ergon.lib.layout.EConstantLookupTable;
import ch.ergon.lib.layout.ETunnelException;
import ch.ergon.lib.layout.ErgonLayoutException;
import ch.ergon.lib.simplexml.EXmlDefaultTag;
import ch.ergon.lib.simplexml.EXmlParser;
import ch.ergon.lib.simplexml.EXmlParserFactory;
import ch.ergon.lib.simplexml.EXmlTag;

import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class EXmlConstantLookupTable implements EConstantLookupTable {
	private String _filename;
	private Hashtable _constants;
	private boolean _reloadEachTime;
	
	public EXmlConstantLookupTable(String filename) {
		this(filename, false);
	}
	
	public EXmlConstantLookupTable(String filename, boolean reload) {
		_filename = filename;
		_reloadEachTime = reload;
		readConstantsFromFile();
	}
	
	
	private void readConstantsFromFile() {
		// A new table is made on each read, so constants removed from the file disappear after a
		// reload.
		_constants = new Hashtable();
		EXmlParser parser = EXmlParserFactory.newInstance().makeParser();
		RootTag tag = new RootTag(_constants);
		try {
			parser.parse(EXmlImporterUtilities.getBytes(new FileInputStream(_filename)), 0, tag);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static class RootTag extends EXmlDefaultTag {
		private Hashtable _constants;
		
		public RootTag(Hashtable constants) {
			_constants = constants;
		}

		public EXmlTag addSubTag(String tagName) {
			if("constants".equals(tagName)) {
				return new ConstantsTag(_constants);
			} else {
				return super.addSubTag(tagName);
			}
		}
	}
	
	private static class ConstantsTag extends EXmlDefaultTag {
		private Hashtable _constants;
		
		public ConstantsTag(Hashtable constants) {
			_constants = constants;
		}

		public EXmlTag addSubTag(String tagName) {
			if("const".equals(tagName)) {
				return new ConstTag(_constants);
			} else {
				return super.addSubTag(tagName);
			}
		}
	}
	
	private static class ConstTag extends EXmlDefaultTag {
		private String _constName = null;
		private String _constValue = null;
		private Hashtable _constants;
		
		public ConstTag(Hashtable constants) {
			_constants = constants;
		}
		
		public void addAttribute(String attributeName, String value) {
			// look for the name/value attribute, else pass it on
			if("name".equals(attributeName)) {
				_constName = value;
			} else if("value".equals(attributeName)) {
				_constValue = value;
			} else {
				super.addAttribute(attributeName, value);
			}
		}	
		
		public void finishAttributes() {
			try {
				// Both attributes are required here. Hashtable.put in finishTag would throw
				// NullPointerException on a null key or value.
				if(_constName == null) {
					throw new ErgonLayoutException("tag \"name\" is missing");				
				} else if(_constValue == null) {
					throw new ErgonLayoutException("tag \"value\" is missing");
				}
			} catch(ErgonLayoutException ex) {
				throw new ETunnelException(ex);
			}
		}
		
		/**
		 * A repeated name overwrites the earlier value, so the last const with that name wins.
		 */
		public void finishTag() {
			// add the config
			_constants.put(_constName, _constValue);
		}
	}
	
	

	public String[] getAllNames() {
		if(_reloadEachTime) {
			readConstantsFromFile();
		}
		// The array is sized before the keys are enumerated. The loop bound also stops at
		// ret.length.
		String[] ret = new String[_constants.size()];
		int i=0;
		Enumeration e = _constants.keys();
		while(e.hasMoreElements() && i<ret.length) {
			ret[i++] = (String) e.nextElement();
		}
		return ret;
	}

	public Object getValue(String name) {
		if(_reloadEachTime) {
			readConstantsFromFile();
		}
		return _constants.get(name);
	}
	
	public void updateValues() {
		readConstantsFromFile();
	}
}
