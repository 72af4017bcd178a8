/*
 * Maps keys to values held only through weak references, so an entry disappears once the garbage
 * collector clears its value. Each value is wrapped in a WeakValueRef that records its key and is
 * registered with the map's reference queue. put and remove first drain that queue and remove the
 * entries whose values were cleared. get, containsValue and toString unwrap the stored reference,
 * and a cleared value reads as null until the next drain.
 */
package com.zendazo.util;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WeakValueMap extends HashMap
{
    /**
     * Shared by every WeakValueRef this map makes; the collector puts a reference here after
     * clearing its value.
     */
    private ReferenceQueue refQueue;

    public WeakValueMap()
    {
        refQueue = new ReferenceQueue();
    }
    public Object put(Object key, Object value)
    {
        processRefQueue() ;
        // Returns null both when the key was new and when its old value had already been
        // collected.
        WeakValueRef prevRef = (WeakValueRef) super.put(key, makeWeakValueRef(value, refQueue, key)) ;
        return prevRef == null ? null : prevRef.get() ;
    }
    public Object get(Object key)
    {
        // Does not drain the queue, so a key whose value was collected but not yet purged gives
        // null, just as an absent key does.
        WeakValueRef ref = (WeakValueRef) super.get(key) ;
        return ref == null ? null : ref.get() ;
    }
    public Object remove(Object key)
    {
        processRefQueue() ;
        WeakValueRef prevRef = (WeakValueRef) super.remove(key) ;
        return prevRef == null ? null : prevRef.get() ;
    }
    public void putAll(Map map)
    {
        // HashMap's own putAll stores the values unwrapped, so each entry goes through put.
        Iterator entries = map.entrySet().iterator() ;
        while (entries.hasNext())
        {
            Map.Entry entry = (Map.Entry) entries.next() ;
            put(entry.getKey(), entry.getValue()) ;
        }
    }
    public boolean containsValue(Object val)
    {
        // HashMap's values view holds the WeakValueRef wrappers, so each one is unwrapped before
        // comparing; a cleared one yields null, which makes containsValue(null) true while any
        // cleared entry remains.
        Iterator weakRefIter = values().iterator() ;
        WeakValueRef curRef ;
        Object curVal ;
        while (weakRefIter.hasNext())
        {
            curRef = (WeakValueRef) weakRefIter.next() ;
            curVal = curRef.get() ;
            if (curVal == val || (curVal != null && curVal.equals(val)))
                return true ;
        }
        return false ;
    }
    public String toString()
    {
        StringBuffer buffer = new StringBuffer() ;
        buffer.append( "{" ) ;
        boolean isFirstTime = true ;
        Map.Entry element ;
        Iterator i = this.entrySet().iterator();
        while ( i.hasNext() )
        {
            element = (Map.Entry) i.next() ;
            Object key = element.getKey() ;
            Object value = ((WeakValueRef) element.getValue()).get() ;
            if ( isFirstTime )
                isFirstTime = false ;
            else
                buffer.append( ", " ) ;
            buffer.append( key + "=" + value ) ;
        }
        buffer.append( "}" ) ;
        return buffer.toString() ;
    }
    public void clean()
    {
        processRefQueue() ;
    }
    /**
     * Subclasses may return a WeakValueRef subclass, for example one overriding keyReleased.
     */
    protected WeakValueRef makeWeakValueRef(Object o, ReferenceQueue refQueue, Object key)
    {
        return new WeakValueRef(o, refQueue, key) ;
    }
    private void processRefQueue()
    {
        WeakValueRef ref ;
        while ((ref = (WeakValueRef) refQueue.poll()) != null)
        {
            // The key is cleared after removal so the queued reference no longer keeps it
            // reachable. A key that was put again since maps to a newer reference, and keeps it.
            if (super.get(ref.key) == ref)
            {
                remove(ref.key) ;
                ref.keyReleased();
            }
            ref.key = null ;
        }
    }
    public static class WeakValueRef extends WeakReference
    {
        Object key ;
        public WeakValueRef(Object value, ReferenceQueue refQueue, Object key)
        {
            super(value, refQueue) ;
            this.key = key ;
        }
        protected Object getKey()
        {
            return key ;
        }
        protected void keyReleased() {};
    }
}
