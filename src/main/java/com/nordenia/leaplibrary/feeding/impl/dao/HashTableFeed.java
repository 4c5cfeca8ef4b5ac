/*
 * Insertion-ordered map built on two Vectors kept index for index, the key at position i paired
 * with the value at position i; every lookup is a linear indexOf scan using equals.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import java.util.Enumeration;
import java.util.Vector;

public class HashTableFeed {

	private Vector<Object> keys;
	private Vector<Object> values;

	public HashTableFeed() {
		keys = new Vector<Object>();
		values = new Vector<Object>();
	}

	public Object put(Object key, Object value) {
		Object obj_ant = null;

		// A null key or value throws NullPointerException; an existing key keeps its position,
		// only its value is replaced, and the old value is returned.
		if (key != null && value != null) {
			if (keys.indexOf(key) == -1) {
				keys.add(key);
				values.add(value);
			} else {
				obj_ant = values.elementAt(keys.indexOf(key));
				values.setElementAt(value, keys.indexOf(key));
			}
		} else
			throw new NullPointerException();

		return obj_ant;
	}

	public Object get(Object key) {
		if (keys.indexOf(key) == -1)
			return null;
		else
			return values.elementAt(keys.indexOf(key));
	}

	public Object remove(Object key) {
		if (keys.indexOf(key) == -1)
			return null;
		// The value is removed by index before the key, because removing the key first would make
		// the next indexOf return -1.
		Object ob = values.elementAt(keys.indexOf(key));
		values.removeElementAt(keys.indexOf(key));
		keys.removeElement(key);
		return ob;
	}

	public void clear() {
		keys.removeAllElements();
		values.removeAllElements();
	}

	public int size() {
		return keys.size();
	}

	public boolean isEmpty() {
		return keys.isEmpty();
	}

	public Vector<Object> getKeys() {
		return keys;
	}

	/**
	 * Replaces only the keys, so the new vector must line up index for index with the stored
	 * values.
	 */
	public void setKeys(Vector<Object> keys) {
		this.keys = keys;
	}

	public Enumeration keys() {
		return keys.elements();
	}

	public Enumeration elements() {
		return values.elements();
	}

	public boolean contains(Object value) {
		return values.contains(value);
	}

	public boolean containsKey(Object key) {
		return keys.contains(key);
	}

}
