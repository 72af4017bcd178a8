package com.zendazo.util;

/**
 * This class implements a Map whose key is a primitive int,
 * and whose value is an Object.
 * <ul>
 * <li>There are no checks on the key value passed in.
 * <li>containsKey(int) is added since containsKey(Object) requires
 * us to create an object on containsKey().
 * <li>To get an entry, getEntry(int) is defined from this class which
 * is protected rather than get(int) which requires us to return an
 * Object. This allows subclasses to access the underlying structure
 * without needing to create objects.
 * <li>To remove an object, remove(int) is defined from this
 * class rather than remove(Object).
 * </ul>
 * non-synchronized.
 */
public class IntHashMap
{
   /**
    * Creates an entry for an IntHashMap.
    */
   protected Entry makeEntry(int hash,int key,Object value,Entry next)
   {
      // Factory hook so subclasses can supply their own Entry subclass.
      return new Entry(hash,key,value,next);
   }

   /**
    * Constructs a new, empty hashtable with a default capacity and load factor.
    */
   public IntHashMap() 
   {
      this(20, 0.75f);
   }

   /**
    * Constructs a new, empty hashtable with the specified initial capacity
    * and default load factor.
    * @param initialCapacity the initial capacity of the hashtable.
    */
   public IntHashMap(int initialCapacity) 
   {
      this(initialCapacity, 0.75f);
   }

   /**
    * Constructs a new, empty hashtable with the specified initial
    * capacity and the specified load factor. 
    * @param initialCapacity the initial capacity of the hashtable.
    * @param loadFactor a number greater than 0.0.
    */
   public IntHashMap(int initialCapacity, float loadFactor) 
   {
      if (initialCapacity<0) {
         throw new IllegalArgumentException("Illegal Capacity: "+ initialCapacity);
      }
      if (loadFactor<=0) {
         throw new IllegalArgumentException("Illegal Load: "+ loadFactor);
      }

      // A capacity of 0 is raised to 1 so the modulo in the lookups never divides by zero.
      if (initialCapacity == 0) initialCapacity = 1;
      this.loadFactor = loadFactor;
      table = new Entry[initialCapacity];
      // With the defaults, 20 * 0.75 gives a threshold of 15 entries before the first rehash.
      threshold = (int)(initialCapacity * loadFactor);
   }

   /** Returns the number of keys in this hashtable. */
   public int size() 
   {
      return count;
   }

   /** Tests if this hashtable maps no keys to values. */
   public boolean isEmpty() 
   {
      return count == 0;
   }

   /**
    * Tests if some key maps into the specified value in this hashtable.
    * Subclasses should override containsValue()
    * @param value the value search for in the hashtable.
    * @return true if some key maps to the value unsynchronized version
    * of contains().
    * @see     java.util.Hashtable#contains(Object)
    */
   public boolean contains(Object value)
   {
      // Null is rejected because each stored value is compared with equals().
      if (value==null) {
         throw new NullPointerException();
      }  

      Entry tab[] = table;
      for (int j=tab.length ; j-->0 ;) 
      {
         for (Entry e=tab[j] ; e!=null ; e=e.next) 
         {
            if (value.equals(e.value)) 
            {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Tests if some key maps into the specified value in this hashtable.
    * This is equivalent to calling contains().
    * @param value the value searched.
    * @return true if some key maps to the value,
    *  false otherwise.
    * @exception  NullPointerException  if the value is null.
    * @see        java.util.Hashtable#contains(Object)
    */
   public boolean containsValue(Object value)
   {
      return contains(value);
   }

   /**
    * Test if the key object exists in the hashtable.
    * @param key The integer key to look for.
    * @return true if the key exists, false otherwise.
    */
   public boolean containsKey(int key) 
   {
      int hash = key;
      Entry tab[] = table;
      // The key itself is the hash. The mask clears the sign bit so the index is never negative:
      // key -1 gives 0x7FFFFFFF % 20 = 7.
      int index = (hash & 0x7FFFFFFF) % tab.length;
      for (Entry e = tab[index] ; e != null ; e = e.next) 
      {
         // Since hash == key, comparing hashes is a full key comparison.
         if ((e.hash == hash))
         {
            return true;
         }
      }
      return false;
   }

   /**
    * Returns the value to which the key is mapped in this hashtable.
    * @param key the hashtable key to find.
    * @return the value to which the key is mapped in this hashtable;
    * null if the key is not mapped to any value in this hashtable.
    * @see  IntHashMap#put(int , Object)
    */
   public Object get(int key) 
   {
      Entry tab[] = table;
      int hash = key;
      int index = (hash & 0x7FFFFFFF) % tab.length;
      for (Entry e = tab[index] ; e != null ; e = e.next) 
      {
         if ((e.hash == hash)) 
         {
            return e.value;
         }
      }
      return null;
   }

   /**
    * Returns the entry for the integer key. If
    * the entry cannot be found, returns null. Use subclass access
    * to get the value instead.
    * @param key The integer key to search for.
    * @return The entry for the integer key, or null. 
    */
   protected Entry getEntry(int key)
   {
      // Returns the live entry, not a copy. Changes to it change the map.
      Entry tab[] = table;
      int hash = key;
      int index = (hash & 0x7FFFFFFF) % tab.length;
      for (Entry e = tab[index] ; e != null ; e = e.next) 
      {
         if ((e.hash == hash)) 
         {
            return e;
         }
      }
      return null;
   }

   /**
    * The total number of objects that can be stored in the hash table
    * before a new capacity must be computed. The rehash() method uses
    * this value.
    * @see #rehash() 
    */
    protected int threshold;

   /**
    * The load factor for the hashtable. It determines when the hashtable
    * should be rehashed. With a value of 1, the hashtable is rehashed
    * only when it is full.
    * @see #rehash()
    */
    protected float loadFactor;

   /**
    * Rehashes the contents of the hashtable into a hashtable with a
    * larger capacity. This method is called automatically when the number 
    * of keys in the hashtable exceeds this hashtable's capacity and 
    * load factor.
    */
   protected void rehash()
   {
      // Grows to 2n+1 buckets: 20 becomes 41, and the threshold becomes (int)(41 * 0.75) = 30.
      // Existing entries are relinked, not reallocated, and order within a bucket reverses.
      int oldCapacity = table.length;
      Entry[] oldTable = table;

      int newCapacity = oldCapacity*2 + 1;
      Entry newTable[] = new Entry[newCapacity];

      threshold = (int)(newCapacity * loadFactor);
      table = newTable;
      for (int j=oldCapacity; j-->0;) 
      {
         for (Entry old = oldTable[j] ; old != null ; ) 
         {
            Entry e = old;
            old = old.next;
            int index = (e.hash & 0x7FFFFFFF) % newCapacity;
            e.next = newTable[index];
            newTable[index] = e;
         }
      }
   }

   /**
    * Maps the specified <code>key</code> to the specified 
    * <code>value</code> in this hashtable.
    * <p>
    * The value can be retrieved by calling the <code>get</code> method 
    * with a key that is equal to the original key.
    * @param key     the hashtable key.
    * @param value   the value.
    * @return the previous value of the specified key in this hashtable,
    * or null if it did not have one.
    * @see     IntHashMap#get(int)
    */
   public Object put(int key, Object value)
   {
      Entry tab[] = table;
      int hash = key;
      int index = (hash & 0x7FFFFFFF) % tab.length;
      for (Entry e = tab[index] ; e != null ; e = e.next) 
      {
         if ((e.hash == hash)) 
         {
            Object old = e.value;
            e.value = value;
            return old;
         }
      }

      // Only adding a new key can grow the table; replacing an existing key never does. The index
      // is recomputed because the table length changed.
      if (count >= threshold) 
      {
         // Rehash the table if the threshold is exceeded
         rehash();

         tab = table;
         index = (hash & 0x7FFFFFFF) % tab.length;
      } 

      // Creates the new entry.
      tab[index] = makeEntry(hash,key,value,tab[index]);
      count++;
      return null;
   }

   /**
    * Removes the key (and its corresponding value) from this
    * hashtable. This method does nothing if the key is not in the hashtable.
    * @param key the key that needs to be removed.
    * @return the value to which the key had been mapped in this hashtable,
    *          or null if the key did not have a mapping.
    */
   public Object remove(int key) 
   {
      Entry tab[] = table;
      int hash = key;
      int index = (hash & 0x7FFFFFFF) % tab.length;
      // prev tracks the predecessor so the match can be unlinked; null means the match is the
      // bucket head.
      for (Entry e = tab[index], prev = null ; e != null ; prev = e, e = e.next) 
      {
         if ((e.hash == hash)) 
         {
            if (prev != null) 
            {
               prev.next = e.next;
            } 
            else 
            {
               tab[index] = e.next;
            }
            count--;
            Object oldValue = e.value;
            // Clears the value so a detached entry, possibly still held through getEntry, no
            // longer keeps it reachable.
            e.value = null;
            return oldValue;
         }
      }
      return null;
   }

   /**
    * Clears this hashtable so that it contains no keys.
    */
   public synchronized void clear()
   {
      // Keeps the current capacity and threshold; only the buckets and count are reset.
      Entry tab[] = table;
      for (int index = tab.length; --index >= 0; )
      {
         tab[index] = null;
      }
      count = 0;
   }

   /**
    * The hash table data.
    */
    protected transient Entry table[];

   /**
    * This entry class is defined in order to be able to use the entries in
    * subclasses.
    */
   protected static class Entry 
   {
      int hash;
      int key;
      Object value;
      Entry next;

      protected Entry() 
      {
      }

      /**
       * Sets the same fields as the full constructor, for entries built with the no-arg
       * constructor.
       */
      protected void init(int hash,int key,Object value,Entry next)
      {
         this.hash = hash;
         this.key = key;
         this.value = value;
         this.next = next;
      }

      protected Entry(int hash,int key,Object value,Entry next) 
      {
         this.hash = hash;
         this.key = key;
         this.value = value;
         this.next = next;
      }
   };

   /**
    * The total number of entries in the hash table.
    */
   protected transient int count;
}
