/*
 * Tracks, for one session, which proxies the client holds and how many references each has, keyed
 * by object ID. Each proxy is held only through a weak reference registered with a single queue.
 * Once local code drops a proxy and it is collected, processDroppedProxyReferences finds it,
 * removes its entry and sends the client one message listing the dropped IDs with their counts.
 * Adding a proxy whose ID still has a live entry collapses onto that existing instance. String
 * proxies with a known value are also indexed by their string, matched either by identity or by
 * equality as the session chooses.
 */
package com.zendazo.server;

import com.zendazo.server.message.DropObjectRefsMessage;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.proxy.StringProxy;
import com.zendazo.util.IdentityWeakHashMap;
import com.zendazo.util.RefCountIntHashMap;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

/** Maintains information about proxy objects for a session
 * 
 */
public class ClientProxyTracker {

    private static final boolean DEBUG_REFCOUNT = false;
    
    private InterProcessSession session;
    /**
     * Maps each object ID to its weak proxy reference and keeps a reference count per ID alongside
     * it.
     */
    private RefCountIntHashMap proxyMap;
    private ReferenceQueue refQueue;
    private Map stringToProxyMap;
    private boolean stringIdentity;
    
    /** Construct ClientProxyTracker 
     * 
     */
    public ClientProxyTracker(InterProcessSession session) {
        this.session = session;
        proxyMap = new RefCountIntHashMap();
        refQueue = new ReferenceQueue();
        stringIdentity = session.maintainStringObjectIdentity;
        // In identity mode only the same String instance finds the proxy; otherwise any equal
        // String does.
        stringToProxyMap = session.maintainStringObjectIdentity ?
        	new IdentityWeakHashMap() :
        	new WeakHashMap();
    }
    
    /** Note that another reference was created by the client
     * 
     */
    public Proxy addProxyReference(Proxy proxy, boolean processDropped) {
        
        if (processDropped) {
            processDroppedProxyReferences();
        }
        
        int objectId = proxy.getObjectId();
        WeakReference proxyWeakRef =
            (WeakReference) proxyMap.getValueIncrementRefCount(objectId);
        // With no entry, or one whose proxy was collected, the given proxy becomes the tracked
        // one. Otherwise the earlier live proxy is kept and returned instead of the argument, so
        // callers must use the return value.
        if (proxyWeakRef == null || proxyWeakRef.get() == null) {
        	
        	//Save proxy in string lookup table
        	if (proxy instanceof StringProxy) {
        		// Indexed only when the session reads string values and the value is already
        		// present, since getValueNoFetch does not fetch it.
        		if (session.readStringValues) {
	        		StringProxy strProxy = (StringProxy)proxy;
	        		String str = strProxy.getValueNoFetch();
	        		if (str != null) {
	        			stringToProxyMap.put(str, strProxy);
	        		}
        		}
        	}
        	
            // a cleared reference still queued is passed over when the queue is processed, so the
            // new one takes on its count
            int refCount = proxyMap.getRefCount(objectId);
            proxyWeakRef = new ProxyWeakRef(proxy, refQueue);
            proxyMap.put(objectId, proxyWeakRef);
            // Carries the count read before the put over to the new entry, less one; for example a
            // count of 3 is stored as 2, while counts of 0 or 1 are left as put sets them.
            if (refCount > 1) {
                proxyMap.updateRefCount(objectId, refCount - 1);
            }
        }
        
        // Never null here: it is either the live existing proxy or the argument, which the caller
        // still holds strongly.
        return (Proxy) proxyWeakRef.get();
    }
    
    /** Get the current reference count for a proxy with the specified object ID
     * 
     */
    public int getRefCount(int objectId) {
        return proxyMap.getRefCount(objectId);
    }
    
    /** Get an existing StringProxy for a given String.  Returns null if the specified String
     * is not associated with any StringProxy.
     * 
     */
    public StringProxy getStringProxy(String str) {
    	StringProxy proxy = (StringProxy)stringToProxyMap.get(str);
    	
    	//The proxy holds a strong reference to its String value; only
    	//return the proxy if that value is still present.
    	String strRef = proxy != null ?
    			proxy.getValueNoFetch() :
    			null;
    	
    	return strRef != null ? proxy : null;
    }
    
    /** Examine each WeakReference in the queue and, for each one that
     * has been cleared and not replaced since, tell the client that the reference has been
     * removed.
     * 
     */
    public void processDroppedProxyReferences() {
        // Polling drains every queued reference without blocking.
        ArrayList refList = new ArrayList();
        int numObjsCleared = 0;
        while (true) {
            ProxyWeakRef proxyWeakRef = (ProxyWeakRef) refQueue.poll();
            if (proxyWeakRef == null) break;
            if (proxyMap.get(proxyWeakRef.objectId) != proxyWeakRef) continue; // replaced by a newer proxy
            refList.add(proxyWeakRef);
            numObjsCleared++;
        }
        
        if (numObjsCleared > 0) {
            int[] droppedObjectIds = new int[numObjsCleared];
            int[] droppedRefCounts = new int[numObjsCleared];

            for (int ii = 0; ii < numObjsCleared; ii++) {
                int objectId = ((ProxyWeakRef) refList.get(ii)).objectId;
                // Read before the entry is removed, so the client learns how many references it is
                // releasing.
                int refCount = proxyMap.getRefCount(objectId);
                
                droppedObjectIds[ii] = objectId;
                droppedRefCounts[ii] = refCount;
                
                proxyMap.remove(objectId);
            }
            
            // All dropped IDs go in one message with parallel ID and count arrays, tagged with the
            // calling thread's ID; nothing is sent when no entry was dropped.
            DropObjectRefsMessage message = new DropObjectRefsMessage(
                                                session.getCurrentThreadId(),
                                                droppedObjectIds,
                                                droppedRefCounts);

            session.sendMessage(message);
        }
    }
    
    /** Subclass of WeakReference which holds the object ID of the proxy
     *
     */
    static class ProxyWeakRef extends WeakReference {
        /**
         * Kept separately because the referent is already cleared by the time the reference comes
         * off the queue.
         */
        int objectId;
        
        ProxyWeakRef(Proxy proxy, ReferenceQueue refQueue) {
            super(proxy, refQueue);
            this.objectId = proxy.getObjectId();
        }
    }

    /** Wraps a String so it compares equal to a StringWeakRef holding the same value
     *
     */
    static class StringWrapper {
    	
    	private String str;
    	
    	StringWrapper(String str) {
    		this.str = str;
    	}
    	
    	String getString() {
    		return str;
    	}
    	
    	/**
    	 * Hashes like the wrapped String, so a lookup lands in the same bucket as a StringWeakRef
    	 * made from an equal value.
    	 */
    	public int hashCode() {
    		return str.hashCode();
    	}
    	
    	public boolean equals(Object other) {
    		
    		if (other instanceof StringWeakRef) {
    			StringWeakRef strWeakRef = (StringWeakRef)other;
    			// Delegates to StringWeakRef.equals, which applies that ref's identity or value
    			// rule to the wrapped String.
    			return strWeakRef.equals(str);
    		}
    		
    		if (other instanceof StringWrapper) {
    			StringWrapper otherStrWrapper = (StringWrapper)other;
    			return otherStrWrapper.str.equals(str);
    		}
    		else {
    			// Any other object is asked whether it equals the wrapped String.
    			return other.equals(str);
    		}
    	}
    }
    
    /** Weak reference to a String that keeps the String's hash code and compares
     * either by identity or by value
     *
     */
    static class StringWeakRef extends WeakReference {
    	
    	private int hashcode;
    	private boolean useIdentity;
    	
    	StringWeakRef(String str, boolean useIdentity) {
    		super(str);
    		this.useIdentity = useIdentity;
    		// Computed while the String is still reachable, so the hash stays the same after the
    		// referent is cleared and the entry can still be found and removed.
    		hashcode = str.hashCode();
    	}
    	
    	public int hashCode() {
    		return hashcode;
    	}
    	
    	public boolean equals(Object other) {
    		
    		if (other instanceof StringWrapper) {
    			StringWrapper strWrapper = (StringWrapper)other;
    			// Unwrapped so that identity mode compares against the wrapped String instance
    			// itself.
    			other = strWrapper.getString();
    		}
    		
    	    if (other == this) return true;
    	    String refStr = (String)get();
    	    // A cleared reference equals nothing but itself.
    	    if (refStr == null) return false;
    	    if (useIdentity) {
    	    	// For example, new String("a") compared with a ref holding "a" is false here but
    	    	// true in value mode.
    	    	return other == refStr;
    	    }
    	    else {
    	    	return other.equals(refStr);
    	    }
    	}    	
    }
}
