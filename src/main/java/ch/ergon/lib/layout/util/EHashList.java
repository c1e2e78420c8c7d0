package ch.ergon.lib.layout.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
* List of key/value pairs that combines a <code>Hashtable</code> with the
* <code>Vector</code> functionality of remembering the order of
* additions to the list.  The keys cannot be <code>null</code>.
* The values can be retrieved via the key or via the position inside
* the list container. Some additional methods <code>getKeys</code>, <code>getValues</code>,
* <code>size()</code>(number of key/value pairs), <code>putAt</code>(put a key/value
* object at a certain position), <code>getValueAt</code>... are supported.
*/
public class EHashList implements Cloneable {
  private static final boolean DEBUG = false;
	/**
	 * A private sentinel key. putAt parks an existing key's entry under it while the new entry is
	 * placed. Callers cannot hold this object, so it never collides with their keys.
	 */
	private static final Object DEAD_OBJECT = new Object();

  /**
   * Each key maps to an Index whose _index is the value's position in _values. The indices are
   * always 0..size-1, each used once, and they define the key order.
   */
  private Hashtable                   _keys = new Hashtable();
	private Vector										_values = new Vector();


  public void clear() {
    _keys.clear();
    _values.removeAllElements();
  };

  public boolean containsKey(final Object key) {
    return _keys.containsKey(key);
  };

  public boolean containsValue(final Object value) {
    return _values.indexOf(value) >= 0;
  };

  /**
   * Identity equality. hashCode from the keys stays consistent with it, because equal instances
   * are the same object.
   */
  public boolean equals(final Object o) {
    return o == this;
  };

  /**
   * The renamed key keeps its position and value. Returns false when oldKey is absent or newKey is
   * another key already in the list, which then stays as it was.
   */
  public boolean rename(final Object oldKey,final Object newKey) {
    Object tmp = _keys.remove(oldKey);
    if (tmp == null) {
      return false;
    } else if (_keys.containsKey(newKey)) {
      _keys.put(oldKey,tmp);
      return false;
    } else {
      _keys.put(newKey,tmp);
      return true;
    }
  };

  public Object get(final Object key) {
    Index temp = (Index)_keys.get(key);
    if (temp != null) {
      return _values.elementAt(temp.position());
    };
    return null;
  };

  public int hashCode() {
    return _keys.hashCode();
  };

  public boolean isEmpty() {
    return _values.size() == 0;
  };

  /**
   * A new key is appended at the end. An existing key keeps its position and only its value is
   * replaced, and the old value is returned. A null key makes Hashtable throw
   * NullPointerException.
   */
  public Object put(final Object key,final Object value) {
    int position = _values.size();
    Index oldIndex = (Index)_keys.put(key, new Index(position));
    if (oldIndex == null) {
      _values.addElement(value);
      return null;
    } else {
      // key already present: restore its original position
      _keys.put(key,oldIndex);
      int index = oldIndex.position();
      Object retValue = _values.elementAt(index);
      _values.setElementAt(value,index);
      return retValue;
    }
  };

	/**
	 * index counts positions before the old entry is removed and must lie in 0..size(). For
	 * example, with a,b,c at 0,1,2, putAt(b,x,0) gives b,a,c with x at 0 and returns b's old
	 * value.
	 */
	public Object putAt(final Object key,final Object value,final int index) {
    boolean b = rename(key,DEAD_OBJECT); // denote there was already a key
    if (index == _values.size()) {
      put(key,value);
    } else {
      _values.insertElementAt(value,index);
      Enumeration e = _keys.elements();
      while (e.hasMoreElements()) {
        Index i = (Index)e.nextElement();
        if (i._index >= index) {
          i._index++;
        };
      };
      _keys.put(key,new Index(index));
    };
    return (b) ? remove(DEAD_OBJECT) : null;
  };

  /**
   * Every later entry moves down by one, which keeps the positions contiguous.
   */
  public Object remove(final Object key) {
    Index index = (Index)_keys.remove(key);
    if (index == null) return null;
    int ind = index._index;
    Enumeration elements = _keys.elements();
    while (elements.hasMoreElements()) {
      Index temp = (Index)elements.nextElement();
      if (temp._index > ind) {
        temp._index--;
      };
    };
    Object oldValue = _values.elementAt(ind);
    _values.removeElementAt(ind);
    return oldValue;
  };

  public int size() {
    return _values.size();
  };

	/**
	 * Hashtable enumerates keys in no fixed order. Writing each key to its own position returns
	 * them in list order.
	 */
	public Object[] getKeys() {
    Object o[] = new Object[_keys.size()];
    Enumeration e = _keys.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      o[((Index)_keys.get(key))._index] = key;
		};
    return o;
	};

	public Object[] getValues() {
    Object o[] = new Object[_values.size()];
    _values.copyInto(o);
    return o;
	};

	public Object getValueAt(int index) {
    return _values.elementAt(index);
	};

	/**
	 * Removes the first equal value and its key. Returns the argument, not the stored element.
	 */
	public Object removeValue(final Object o) {
		// not the fastest: all keys are scanned
		int index = _values.indexOf(o);
		if (index >= 0) {
      _values.removeElementAt(index);
      Object oToRemove = null;
			Enumeration e = _keys.keys();
			while (e.hasMoreElements()) {
				Object key = e.nextElement();
				Index temp = (Index)_keys.get(key);
				if (temp._index > index) {
					temp._index--;
        } else if (temp._index == index) {
          oToRemove = key;
        };
			};
      _keys.remove(oToRemove);
      return o;
    };
    return null;
	};

	/**
	 * The Index objects are copied because shifts change them in place. Sharing them would let one
	 * map move the other's positions. Keys and values themselves are shared.
	 */
	public Object clone() {
    EHashList ret = new EHashList();
    ret._values = (Vector)_values.clone();
		ret._keys = new Hashtable();
    Enumeration e = _keys.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      Object value = ((Index)_keys.get(key)).clone();
      ret._keys.put(key,value);
    };
    return ret;
	};


	/**
	 * A mutable box, so shifts can adjust positions through the enumeration without putting the
	 * keys again.
	 */
	private static class Index implements Cloneable {
		int _index;
    public Index(int position) {
      _index = position;
    };
    public int position() {
      return _index;
    };
    public boolean equals(Object o) {
      // do not use instanceof -> subclasses cannot be equal
      if (o == null || o.getClass() != Index.class) {
        return false;
      } else {
        return ((Index)o)._index == _index;
      }
    };
    public Object clone() {
      return new Index(_index);
    };
  };
}
