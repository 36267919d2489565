package com.evdaro.w.installer.util;

import java.lang.ref.SoftReference;
import java.util.Hashtable;

/**
 * A table whose values the garbage collector may drop when memory runs short; a dropped value
 * reads as null.
 */
public class SoftReferenceHashTable<K, V> {
	private final Hashtable<K, SoftReference<V>> mTable = new Hashtable<K, SoftReference<V>>();

	public V put(K key, V value) {
		SoftReference<V> old = mTable.put(key, new SoftReference<V>(value));
		return old == null ? null : old.get();
	}

	public V get(K key) {
		SoftReference<V> ref = mTable.get(key);
		if (ref == null) {
			return null;
		}
		V value = ref.get();
		if (value == null) {
			mTable.remove(key);
		}
		return value;
	}

	public V remove(K key) {
		SoftReference<V> old = mTable.remove(key);
		return old == null ? null : old.get();
	}
}
