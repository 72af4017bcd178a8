package com.zendazo.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * An IdentityHashMap that holds its values through weak references.
 *
 * the weak references are stored in the underlying hashtable, and
 * the reference queue is processed at certain points in time to
 * remove entries whose values have been collected.
 *
 * class isn't synchronized.
 */

public class IdentityKeyWeakValueMap extends IdentityHashMap 
{
   /**
    * Weak reference to a value that remembers its key, so the map entry can be found once the
    * value is collected and the reference is queued.
    */
   public static class WeakValueRef extends WeakReference
   {
      public WeakValueRef(Object value, ReferenceQueue queue, Object key) 
      {
         super(value, queue);
         this.key = key;
      }
      protected Object getKey() 
      {
         return key;
      }

      /**
       * Hook for subclasses. It runs after the entry has been removed and before the key is
       * cleared.
       */
      protected void keyReleased() 
      {
      }

      Object key;
   }

   public IdentityKeyWeakValueMap()
   {
   }

   public Object put(Object key, Object value)
   {
      processRefQueue(); // at some point we need to do this, otherwise we leak memory

      // The table stores WeakValueRefs. Callers get the unwrapped previous value, which is null if
      // there was none or it was collected.
      WeakValueRef prev = (WeakValueRef)super.put(key, makeWeakValueRef(value, refQueue, key));
      return (prev == null) ? null : prev.get();
   }

   public Object get(Object key)
   {
      WeakValueRef ref = (WeakValueRef)super.get(key);
      // Null means either no mapping or a value that has already been collected.
      return (ref == null) ? null : ref.get();
   }
  
   public Object remove(Object key)
   {
      // at some point we need to do this, otherwise we leak memory
      processRefQueue();
      Object prev = super.remove(key);
      return (prev == null) ? null : ((WeakValueRef)prev).get();
   }

   public boolean containsValue(Object value)
   {
      // values() yields the stored WeakValueRefs, so each one is unwrapped and compared with
      // equals(). Collected values compare only against null.
      for (Iterator i=values().iterator();i.hasNext();)
      {
         WeakValueRef val = (WeakValueRef)i.next();
         Object v = val.get();

         if ((v == value) || ((v != null) && v.equals(value)))
         {
            return true;
         }
      }

      return false;
   }

   public String toString()
   {
      StringBuffer buf = new StringBuffer();

      buf.append("{");

      boolean isFirst = true;
      for (Iterator it=entrySet().iterator();it.hasNext();)
      {
         Map.Entry entry = (Map.Entry)it.next();

         Object key = entry.getKey();
         Object value = ((WeakValueRef)entry.getValue()).get();

         if (isFirst)
         {
            isFirst = false;
         }
         else
         {
            buf.append(", ");
         }

         buf.append(key+"="+value);
      }

      buf.append("}");

      return buf.toString();
   }

   public void clean()
   {
      processRefQueue();
   }

   protected WeakValueRef makeWeakValueRef(Object value, ReferenceQueue queue, Object key)
   {
      return new WeakValueRef(value, queue, key);
   }

   private ReferenceQueue refQueue = new ReferenceQueue();

   /**
    * Drains the queue of collected values and drops their entries. Called on put, remove and
    * clean, but never on get.
    */
   private void processRefQueue()
   {
      WeakValueRef v = null;
      while ((v = (WeakValueRef)refQueue.poll()) != null) 
      {
         // super.remove, as remove() would drain the queue again in nested calls. A key that was
         // put again since maps to a newer reference, and keeps it.
         if (super.get(v.key) == v)
         {
            super.remove(v.key);
            v.keyReleased();
         }
         v.key = null;
      }
   }

}
