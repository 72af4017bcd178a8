/*
 * Supplies integer IDs; SimpleIdGenerator counts up from 1 or from a chosen start.
 */
package com.zendazo.server;

/** Interface used to generate ID values
 * 
 */
public interface IdGenerator {
    public int nextId();

    public int currentId();

    /** Simple IdGenerator 
     * 
     */
    public static class SimpleIdGenerator implements IdGenerator {

        private int theNextId = 1;
        
        public SimpleIdGenerator() {}
        public SimpleIdGenerator(int startNumber) {
            theNextId = startNumber;
        }
        
        /**
         * Returns the current value and then advances; for example, a fresh generator gives 1,
         * after which currentId reports 2.
         */
        public synchronized int nextId() {
            return theNextId++;
        }
        
        public int currentId() {
            return theNextId;
        }
    }

}
