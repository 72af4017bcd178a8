/*
 * Makes remote lookups through the JavaServer class over an InterProcessSession and caches some of
 * the results. getRemoteClass fetches a proxy for a class by name with the remote getClass call
 * and remembers it per name. getRemoteDeepCopyProxy serializes a local object, sends the encoded
 * bytes to getDeserializedObjectProxy, and returns a proxy to the copy built remotely. Both
 * RemoteMethod objects are created on first use from the session, which is reached through a weak
 * reference.
 */
package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.JavaServer;
import com.zendazo.server.RemoteException;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.util.Base64Translator;

import java.io.IOException;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.HashMap;

public class RemoteAccessUtils {

    private static String javaServerTypeName = JavaServer.class.getName();
    private static String objectTypeName = Object.class.getName();
    private static String stringTypeName = String.class.getName();
    private static String byteArrayTypeName = byte[].class.getName();

    /**
     * The session is held weakly, so this helper does not keep it alive; once the session is gone,
     * getSession returns null.
     */
    private WeakReference sessionRef;
    private RemoteMethod classForNameMethod;
    private RemoteMethod getDeserializedObjectProxyMethod;

    /**
     * Maps each class name to its remote class proxy; entries are never removed.
     */
    private HashMap remoteClassCache;

    public RemoteAccessUtils (InterProcessSession session) {
        this.sessionRef = session.getWeakReference();
        this.remoteClassCache = new HashMap();

    }

    public Proxy getRemoteClass (String className) throws RemoteException, IOException {

        Proxy remoteClass = (Proxy) this.remoteClassCache.get(className);

        // A null result is stored too, but get then returns null again. A name that yields null is
        // therefore looked up remotely on every call.
        if (remoteClass == null) {
            
            Object[] args = new Object [] {className};
            remoteClass = (Proxy) getClassForNameMethod().invoke(null, args);
            this.remoteClassCache.put(className, remoteClass);
        }

        return remoteClass;

    }

    public Proxy getRemoteDeepCopyProxy (Serializable obj) throws RemoteException, IOException {
        
        // Base64Translator turns the object into bytes, which are sent as the single byte[]
        // argument.
        byte[] byteData = Base64Translator.getInstance().serializeAndEncode(obj);
        Object[] args = new Object [] {byteData};
        return (Proxy) getDeserializedObjectProxyMethod().invoke(null, args);

    }

    /**
     * The remote method is built once and then reused, so getSession must still return the session
     * at that first call.
     */
    private RemoteMethod getClassForNameMethod () {
        if (this.classForNameMethod == null)
            {
                InterProcessSession session = getSession ();
                // JavaServer.getClass takes a String and is declared to return Object; it is
                // invoked with a null target, and callers cast the result to Proxy.
                this.classForNameMethod = new RemoteMethod(session, this.javaServerTypeName, "getClass",
                                                           new String[] {stringTypeName}, objectTypeName);
                this.classForNameMethod.setLimitParameterCopying (false);
            }

        return this.classForNameMethod;
    }

    private RemoteMethod getDeserializedObjectProxyMethod () {

        if (this.getDeserializedObjectProxyMethod == null)
            {
                InterProcessSession session = getSession ();
                this.getDeserializedObjectProxyMethod = new RemoteMethod(session, this.javaServerTypeName,
                                                                         "getDeserializedObjectProxy",
                                                                         new String[] {byteArrayTypeName}, objectTypeName);
                this.getDeserializedObjectProxyMethod.setLimitParameterCopying (false);
                this.getDeserializedObjectProxyMethod.setLimitReturnValueCopying (true);
            }
            
        return this.getDeserializedObjectProxyMethod;
    }

    private InterProcessSession getSession () {
        return (InterProcessSession) this.sessionRef.get();
    }


}
