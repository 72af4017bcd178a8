package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;

import java.lang.ref.WeakReference;

/** A class member accessed in another process.
 */
public abstract class RemoteMember {
                                                              
    // /////////////////////////////////////////////////////////////////////
    // Variables
    // /////////////////////////////////////////////////////////////////////

    protected WeakReference     sessionRef;
    protected java.lang.String  className, signature;
    /**
     * memberId states: -1 means not yet looked up, -2 means the lookup failed and is cached, and a
     * positive value means resolved.
     */
    protected int               memberId;

    // /////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////

    protected RemoteMember(InterProcessSession session, String className, String signature) {

        // Only a weak reference is held, so a member does not keep its session alive. Once the
        // session is collected, getSession returns null.
        this.sessionRef = session.getWeakReference();
        this.className  = className;
        this.signature  = signature;
        this.memberId = -1;

        // The signature is registered with the session metadata here, but the id itself is fetched
        // lazily on the first isValid.
        session.getRemoteMetadata().preregisterMembers(className, new String[] {signature});
    }


    // /////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////

    /** Returns whether the member could be resolved in the remote process.
     *  @return true if the member is valid.
     */
    public boolean isValid() {
        // Uses thread id 0 for any setup that is needed.
        return isValid(0);
    }
    /** Returns whether the member could be resolved in the remote process.
     *  @param threadId of thread making the test.
     *  @return true if the member is valid.
     */
    public boolean isValid(int threadId) {

        if (memberId > 0) return true;
        if (memberId == -2) return false;

        InterProcessSession
                        session = (InterProcessSession)sessionRef.get();
        // A lost session returns false without caching -2, so it is not recorded as a failed
        // lookup.
        if (session==null) {
            return false;
        }

        memberId = session.getRemoteMemberId(className,signature);
        if (memberId==-1) {
            // On a cache miss, ask the session to set up ids for this signature on the given
            // thread, then read the cache again.
            session.setupRemoteMemberIds(className,new String[] {signature}, threadId);
            memberId = session.getRemoteMemberId(className,signature);
        }
        if (memberId<=0) {
            // remember the failed lookup so it is not repeated
            memberId = -2;
            return false;
        }
        return true;
    }

    /** Returns a string representation of the member. */
    public String toString() {
        String  classN = getClass().getName();

        int     i = classN.lastIndexOf('.');
        // The id is printed in signed hex, so an unresolved member shows "memberId=0x-1".
        return "<"+classN.substring(i+1)+" class="+className+" signature="+signature+" memberId=0x"+Integer.toString(memberId, 16)+">";
    }

    protected InterProcessSession getSession() {
        return (InterProcessSession)sessionRef.get();
    }
}
