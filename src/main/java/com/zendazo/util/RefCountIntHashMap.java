/*
 * Keeps a use count beside each int-keyed value. put starts a newly stored value at one, and
 * getValueIncrementRefCount and updateRefCount move the count up or down. When the count reaches
 * zero, the entry is dropped from this map and its value from the optional inverse map. The casts
 * to RefCountEntry rely on makeEntry creating every entry.
 */
package com.zendazo.util;

import com.zendazo.server.proxy.Proxy;

import java.io.PrintStream;
import java.lang.ref.Reference;
import java.util.Arrays;
import java.util.Map;

/**
 * IntHashMap that maintains a reference count for
 * each key.  Objects with a reference count of 0
 * are removed from the map.
 * @see IntHashMap
 */
public class RefCountIntHashMap extends IntHashMap {
	
	/**
	 * Optional map keyed by the stored values, held by reference rather than copied. It is only
	 * touched when a count falls to zero, which keeps its contents in step with this map.
	 */
	private Map inverseMap;
	
	public RefCountIntHashMap() {
		super();
	}

	public RefCountIntHashMap(int initialCapacity) {
		super(initialCapacity);
	}

	public RefCountIntHashMap(int initialCapacity, float loadFactor) {
		super(initialCapacity, loadFactor);
	}

	public Map getInverseMap() {
		return inverseMap;
	}

	public void setInverseMap(Map inverseMap) {
		this.inverseMap = inverseMap;
	}


	protected Entry makeEntry(int hash, int key, Object value, Entry next) {
		return new RefCountEntry(hash, key, value, next);
	}

	/**
	 * Returns null without counting when the key is absent, so a caller cannot tell an absent key
	 * from a stored null value.
	 */
	public Object getValueIncrementRefCount(int key) {
		RefCountEntry entry = (RefCountEntry) getEntry(key);
		Object ret = null;
		if (entry != null) {
			entry.refCount++;
			ret = entry.value;
		}
		return ret;
	}

	public int getRefCount(int key) {
		RefCountEntry entry = (RefCountEntry) getEntry(key);
		return entry == null ? 0 : entry.refCount;
	}

	public void decrementRefCount(int key) {
		updateRefCount(key, -1);
	}

	/**
	 * Only an exact zero removes. Starting from 2, two calls with -1 give 1 and then 0, and the
	 * value leaves the inverse map before the entry is removed.
	 */
	public void updateRefCount(int key, int change) {
		RefCountEntry entry = (RefCountEntry) getEntry(key);
		if (entry != null) {
			entry.refCount += change;
			if (entry.refCount == 0) {
				if (inverseMap != null) {
					inverseMap.remove(entry.value);
				}
				remove(key);
			}
		}
	}
	
	public Object put(int key, Object value) {
		Object oldValue = super.put(key, value);
		// If a new value is being added, make sure the reference count is 1
		if (oldValue != value) {
			// The check above compares by identity. Storing the same object again keeps its count,
			// while any other value, including one for a new key, restarts at 1.
			RefCountEntry entry = (RefCountEntry) getEntry(key);
			entry.refCount = 1;
		}		
		return oldValue;
	}
	
	protected static class RefCountEntry extends Entry {
		int refCount;
		RefCountEntry() {
			super();
			refCount = 1;
		}
		/**
		 * Leaves refCount at 0; put sets it to 1 once the entry is stored.
		 */
		RefCountEntry(int hash, int key, Object value, Entry next) {
			super(hash, key, value, next);
		}
	}
	
	public void dump(PrintStream out, String name) {
		if (name != null) {
			out.println(name);
		}
		String hextemplate = "00000000";
		out.println("key\thash-code\trefs\ttype");
		Entry []table = this.table;
		for (int ii = 0, len = table.length; ii < len; ii++) {
			Entry entry = table[ii];
			while (entry != null) {
				RefCountEntry rcEntry = (RefCountEntry) entry;
				Object value = rcEntry.value;
				if (value instanceof Reference) {
					value = ((Reference) value).get();
				}
				if (value != null) {
					String hash = Integer.toString(System.identityHashCode(value),
															16); 
					// Pads the hex identity hash to eight digits: 1a2b becomes 0x00001a2b.
					hash = "0x" + hextemplate.substring(hash.length()) + hash;
					Class k = value.getClass();
					String typestr = k.getName();
					if (value instanceof String && ((String) value).length() < 40) {
						typestr = "\"" + value + "\"";
					}
					else if (value instanceof Proxy) {
						typestr = value.toString();
					}
					else if (value instanceof java.lang.reflect.Proxy) {
						typestr = Arrays.asList(k.getInterfaces()).toString();
					}
					if (value != rcEntry.value) {
						typestr = "Ref:" + typestr;
					}
					out.println(rcEntry.key + "\t" + hash + "\t" + rcEntry.refCount + "\t" + typestr);
				}
				entry = entry.next;
			}
		}
	}

}
