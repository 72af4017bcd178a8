package com.zendazo.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * A combination of {@link java.util.WeakHashMap} and
 * {@link java.util.IdentityHashMap}. Like the WeakHashMap,
 * we check for stale references on entry into some public methods.
 * Like IdentityHashMap, we instead offer identity semantics
 * on the keys.
 * Instances of this class are not synchronized.
 */
public class IdentityWeakHashMap extends HashMap
{  
   /**
    * Creates a new IdentityWeakHashMap.
    */
   public IdentityWeakHashMap() 
   {
   }

   /**
    * Creates a new IdentityWeakHashMap.
    */
   public IdentityWeakHashMap(int size) 
   {
      super(size);
   }

   /**
    * Stores the specified object using the specified key. The
    * key object's identity hashcode is used in the hash chain.
    * @param key The key to hash with.
    * @param value The value to store.
    */
   public Object put(Object key, Object value)
   {
      removeStaleEntries();

      // Keys that are already WeakRefs are stored as-is. WeakRef is private, so only this class
      // passes them.
      if (key instanceof WeakRef) {
         return super.put(key,value);
      } else {
         // Only stored keys are registered with the queue. Lookup probes in get, containsKey and
         // remove are temporary and never queued.
         return super.put(new WeakRef(key,refQueue), value);
      }
   }

   /**
    * Returns the object associated with the specified key.
    * @param key The key for the object.
    */
   public Object get(Object key) 
   {
      if (key instanceof WeakRef) {
         return super.get(key);
      } else {
         return super.get(new WeakRef(key));
      }
   }

   /**
    * Returns true if a stored object is associated with the specified
    * key object.
    * @param key The key for the object.
    */
   public boolean containsKey(Object key)
   {
      if (key instanceof WeakRef) {
         return super.containsKey(key);
      } else {
         return super.containsKey(new WeakRef(key));
      }
   }

   /**
    * Removes the object stored with the specified key and returns it
    * to the caller.
    */
   public Object remove(Object key)
   {
      if (key instanceof WeakRef) {
         return super.remove(key);
      } else {
         return super.remove(new WeakRef(key));
      }
   }

   /**
    * Returns the number of valid entries left in the map.
    */
   public int size()
   {
      // Stale entries are purged first so the count reflects keys not yet reported as collected.
      removeStaleEntries();
      return super.size();
   }

   /**
    * Returns true if there are no valid entries left in the
    * map.
    */
   public boolean isEmpty()
   {
      // Goes through size() so stale entries are purged before answering.
      return size() == 0; // leave here, just in case
   }

   /**
    * Clears all key references.
    */
   public void clear()
   {
      super.clear();
      // Discards references queued for keys that clear() already dropped. Their remove calls find
      // nothing.
      removeStaleEntries();
   }

   private void removeStaleEntries()
   {
      Reference ref;
      while ((ref = refQueue.poll()) != null) {
         // The queued WeakRef is itself the key. It matches its own entry through equals (o ==
         // this), and its stored hash stays the same after the referent is cleared.
         remove(ref);
      }      
   }

   private static class WeakRef extends WeakReference
   {
      WeakRef(Object value)
      {
         super(value);
         // Hash is captured at construction, so it stays stable after the referent is cleared.
         // Without this, a stale entry could not be found for removal.
         this.hashcode = System.identityHashCode(value);
      }

      WeakRef(Object value, ReferenceQueue queue)
      {
         super(value,queue);
         this.hashcode = System.identityHashCode(value);
      }

      public int hashCode() { return this.hashcode; }
      public boolean equals(Object o)
      {
         if (o == this) return true;

         if (o instanceof WeakRef)
         {
            WeakRef obj = (WeakRef)o;

            // Matches by referent identity, never by the key's equals().
            return ((this.hashcode == obj.hashcode) &&
                    (this.get() == obj.get()));
         }

         return false;
      }
      private int hashcode;
   }

   private ReferenceQueue refQueue = new ReferenceQueue();
}
