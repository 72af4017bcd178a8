package com.zendazo.server;

import com.zendazo.util.RefCountIntHashMap;

import java.util.IdentityHashMap;

/**
 * Two-way map between objects and reference-counted object ids.
 */
public final class ObjectIdMap {
    
    // -----------------------------------------------------------------------
    // DEBUGGING.
    // -----------------------------------------------------------------------
    
    /** Debugging refcount. */
    private static final boolean DEBUG_REFCOUNT = false;
    
    // -----------------------------------------------------------------------
    // MEMBERS
    // -----------------------------------------------------------------------
    
    /** Object to object ID map. */
    private IdentityHashMap objectToIdMap;
    
    /** Object ID to object map (reference counting). */
    private RefCountIntHashMap idToObjectMap;
    
    /** ID generator. */
    private IdGenerator idGen;
    
    // -----------------------------------------------------------------------
    // CONSTRUCTION
    // -----------------------------------------------------------------------
    
    /**
     * Create new instance of ObjectIdMap.
     */
    public ObjectIdMap(IdGenerator idGen) {
        
        // initialize members.
        this.idGen = idGen;
        // Identity-based, so two equal but distinct objects get two different ids.
        this.objectToIdMap = new IdentityHashMap();
        this.idToObjectMap = new RefCountIntHashMap();
        this.idToObjectMap.setInverseMap(this.objectToIdMap);
        
    } // <init>(IdGenerator)
    
    // -----------------------------------------------------------------------
    // BASIC
    // -----------------------------------------------------------------------
    
    /**
     * Returns the number of objects in this map.
     */
    public int size() {
        // Counts mapped objects, not references.
        return this.objectToIdMap.size();
    }
    
    /**
     * Returns the highest object id that has been generated.
     */
    public int getHighestObjectId() {
        // clear never resets the generator, so after a clear this still reports the last id
        // issued.
        return this.idGen.currentId();
    }
    
    /**
     * Returns the object ID for the given object. This increments the
     * reference count of an already mapped object.
     */
    public int getObjectId(Object obj) {
        return getObjectId(obj, true);
    }
    
    
    /**
     * Returns the object ID for the given object.
     */
    public int getObjectId(Object obj, boolean incrementRef) {
        
        Integer idInt = (Integer)this.objectToIdMap.get(obj);
        if (idInt != null) {
            int objId = idInt;
            // The flag only affects objects that are already mapped. A new object gets whatever
            // initial count put assigns, regardless of the flag.
            if (incrementRef) {
                this.idToObjectMap.updateRefCount(objId, 1);
            }
            return objId;
        }
        
        return createObjectId(obj);
        
    } // getObjectId(Object,boolean):int
    
    
    /**
     * Returns the object reference count for the given Object ID.
     */
    public int getObjectIdRefCount(int objectId) {
        return this.idToObjectMap.getRefCount(objectId);
    }
    
    
    /**
     * Returns the Object for the given object ID.
     */
    public Object getObjectById(int objectId) {
        return this.idToObjectMap.get(objectId);
    }
    
    
    /**
     * Increments the reference count for the given object ID and returns
     * whether an object is mapped to it.
     */
    public boolean addObjectRef(int objectId) {
        Object obj = this.idToObjectMap.getValueIncrementRefCount(objectId);
        return obj != null;
    }
    
    
    /**
     * Drop object references associated with the specified object IDs.
     * 
     * @param objectIds Array of object IDs.
     * @param distances Parallel array of reference count updates.
     */
    public void dropObjectRefs(int[] objectIds, int[] distances) {
        for (int i = 0, len = objectIds.length; i < len; i++) {
            // distances must be at least as long as objectIds. For example, ids {7, 9} with
            // distances {1, 2} lower the counts by 1 and 2. A negative distance raises a count.
            this.idToObjectMap.updateRefCount(objectIds[i], -distances[i]);
        }
    }
    
    /**
     * Clear the content of the object id map.
     */
    public void clear() {
        // The id generator is left untouched, so ids issued after a clear continue from the last
        // one.
        this.objectToIdMap.clear();
        this.idToObjectMap.clear();
    }
    
    /**
     * Dump content to stdout (used for debugging).
     */
    public void dump(String prefix) {
        this.idToObjectMap.dump(System.out, prefix);
    }
    
    // -----------------------------------------------------------------------
    // HELPER
    // -----------------------------------------------------------------------
    
    /**
     * Create object ID for the given object.
     */
    private int createObjectId(Object obj) {
        
        // Re-checked here so the same object is never given two ids.
        Integer id = (Integer)this.objectToIdMap.get(obj);
        if (id == null) {
            
            // create new id.
            int iid = this.idGen.nextId();
            id = new Integer(iid);
            
            // create mappings.
            this.idToObjectMap.put(iid, obj);
            this.objectToIdMap.put(obj, id);
        }
        return id;
        
    } // createObjectId(Object):int
    
} // class ObjectIdMap
