/*
 * Hands out one LocalInstanceWrapper per local object and stores the pairs in an
 * IdentityKeyWeakValueMap subclass. getWrapperFor looks the object up without locking. Only on a
 * miss does it enter the synchronized createLocalInstanceWrapper, which checks again before
 * storing a new wrapper. The subclass supplies its own value reference type, whose keyReleased
 * only prints the key. main is a small driver that fills the map with strings and then clears it.
 */
package com.zendazo.server.remote;

import com.zendazo.util.IdentityKeyWeakValueMap;

import java.lang.ref.ReferenceQueue;

public class LocalInstanceWrapperMap {

    private InstanceToWrapperMap instanceToWrapperMap;

    public LocalInstanceWrapperMap () {
        this.instanceToWrapperMap = new InstanceToWrapperMap (this);
    }

    /**
     * A null object gets null, and nothing is stored.
     */
    public LocalInstanceWrapper getWrapperFor (Object obj) {

        if (obj == null)
            return null;
        
        LocalInstanceWrapper  instWrapper = (LocalInstanceWrapper) this.instanceToWrapperMap.get(obj);
        if (instWrapper == null)
            instWrapper = createLocalInstanceWrapper(obj);

        return  instWrapper;

    }

    public  int  size () {
        // clean is called first, so the count is taken after the map's own cleanup step.
        this.instanceToWrapperMap.clean();
        return this.instanceToWrapperMap.size();
    }

    public  void clear () {
        this.instanceToWrapperMap.clear();
        this.instanceToWrapperMap.clean();
    }

    protected synchronized LocalInstanceWrapper createLocalInstanceWrapper (Object obj) {

        // The lookup is repeated under the lock so that two threads missing the same object at
        // once end with one stored wrapper. The second thread finds the first one's entry and
        // returns it.
        LocalInstanceWrapper  instWrapper = (LocalInstanceWrapper) this.instanceToWrapperMap.get(obj);
        if (instWrapper == null) {

        instWrapper = new LocalInstanceWrapper (obj);
        this.instanceToWrapperMap.put(obj, instWrapper);
            
        }

        return instWrapper;
    }

    public static void main (String[] args) {

        LocalInstanceWrapperMap instanceToWrapperMap = new LocalInstanceWrapperMap();

        // args[0] must be an integer count. For example, a count of 3 wraps "Instance_0" through
        // "Instance_2" and prints each.
        int numInstances = Integer.parseInt (args [0]);

        for (int i = 0; i < numInstances; i++)
            {
                LocalInstanceWrapper instanceWrapper = instanceToWrapperMap.getWrapperFor("Instance_" + i);
                System.out.println ("Created wrapper for " + instanceWrapper.getLocalInstance());
            }

        System.gc();

        instanceToWrapperMap.clear();


    }

    protected static class InstanceToWrapperMap extends IdentityKeyWeakValueMap {

        private final LocalInstanceWrapperMap outerMap;

        protected InstanceToWrapperMap (LocalInstanceWrapperMap map) {
            this.outerMap = map;
        }

        /**
         * Makes the reference type used for this map's values: a WeakLocalInstanceRef that also
         * holds this map.
         */
        protected WeakValueRef makeWeakValueRef (Object key, ReferenceQueue refQueue, Object value) {
            return new WeakLocalInstanceRef (this, key, refQueue, value);
        }

        protected static class WeakLocalInstanceRef extends WeakValueRef {

            private final InstanceToWrapperMap instanceMap;

            protected WeakLocalInstanceRef (InstanceToWrapperMap map, Object key, ReferenceQueue refQueue, Object value) {
                super (key, refQueue, value);
                this.instanceMap = map;
            }

            protected void keyReleased () {
                Object key = getKey();
                System.out.println("## keyReleased: " + key);
            }

        }

    }

}
