/*
 * Keeps key/value pairs in insertion order: values sit in a Vector, and a Hashtable maps each key
 * to a mutable Index holding its value's position. Lookups by key go through the Index, and
 * lookups by position go straight to the Vector. Every insert or removal in the middle shifts the
 * stored Index objects in place, so positions stay exactly 0 to size-1 with one key per position.
 * Keys and Index entries go into a Hashtable, so a null key is rejected.
 */
package ch.ergon.lib.layout.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class EOrderedMap implements Cloneable {
  private static final boolean DEBUG = false;
  /**
   * Mutable position holder; changing _index in place moves a key without rehashing, since the
   * Hashtable hashes the key, not the Index.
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
    public int hashCode() {
      // equal indices, as in a clone, hash alike
      return _index;
    };
    public Object clone() {
      return new Index(_index);
    };
  };
	/**
	 * Private sentinel key under which putAt parks an existing key's old slot until the new entry
	 * is placed.
	 */
	private static final Object DEAD_OBJECT = new Object();
  private Hashtable           _keys = new Hashtable();
	private Vector											_values = new Vector();

  public void clear() {
    _keys.clear();
    _values.removeAllElements();
  };

  public boolean containsKey(Object key) {
    return _keys.containsKey(key);
  };

  public boolean containsValue(Object value) {
    return _values.indexOf(value) >= 0;
  };

  /**
   * Hashtable.equals compares the Index values by position, which is why Index defines equals and
   * hashCode; two maps are equal when they hold equal values in the same order under the same
   * keys.
   */
  public boolean equals(Object other) {
    if (other == this) {
      return true;
    } else if (!(other instanceof EOrderedMap)) {
      return false;
    };
    EOrderedMap e = (EOrderedMap)other;
    return _values.equals(e._values) && _keys.equals(e._keys);
  };

  /**
   * The key keeps its position and value. Returns false when oldKey is absent or newKey is another
   * key already in the map, which then stays as it was.
   */
  public boolean rename(Object oldKey,Object newKey) {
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

  public Object get(Object key) {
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

  public Object put(Object key,Object value) {
    int position = _values.size();
    // Trying the append position first both tests for the key and saves a second lookup when the
    // key is new.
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
   * For keys a,b,c at 0,1,2, putAt(c,v,0) parks c as DEAD_OBJECT at 2, inserts v at 0 shifting
   * a,b,DEAD to 1,2,3, maps c to 0, then removes DEAD at 3, giving c,a,b and returning c's old
   * value.
   */
  public Object putAt(Object key,Object value,int index) {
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

  public Object remove(Object key) {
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

	public Object[] getKeys() {
    Object o[] = new Object[_keys.size()];
    Enumeration e = _keys.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      // Each key lands in the slot of its position, which relies on positions being dense from 0.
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
	 * Removes only the first equal value and its key, and returns the argument rather than the
	 * stored object.
	 */
	public Object removeValue(Object o) {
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
  public Object clone() {
    EOrderedMap ret = new EOrderedMap();
    ret._values = (Vector)_values.clone();
		ret._keys = new Hashtable();
    Enumeration e = _keys.keys();
    while (e.hasMoreElements()) {
      Object key = e.nextElement();
      // Index objects are copied so shifting positions in the clone leaves this map untouched; the
      // values themselves are shared.
      Object value = ((Index)_keys.get(key)).clone();
      ret._keys.put(key,value);
    };
    return ret;
	};
};
