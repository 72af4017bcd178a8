/*
 * Lets a local EventListener receive events fired by a remote event source over an
 * InterProcessSession. The constructor registers this object with the remote EventListenerRelay
 * for one listener method and one notification thread, and it keeps the listener proxy that comes
 * back. The remote side then calls eventFired with the event method's name and a proxy to its
 * argument array. eventFired finds the matching public method on the held listener, copies each
 * argument back, and invokes the method. createEventListenerThread builds the thread whose only
 * task is the remote acceptCallbacks call.
 */
package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.MetadataMap;
import com.zendazo.server.RemoteException;
import com.zendazo.server.event.EventListenerRelay;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.proxy.StringProxy;

import java.beans.PropertyChangeEvent;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.logging.Level;

public class LiasonEventListener {

    private static String OBJECT = "java.lang.Object";
    private static String STRING = "java.lang.String";
    private static String PROXY = Proxy.class.getName();
    private static String PROP_CHANGE_EVENT = "java.beans.PropertyChangeEvent";

    /**
     * These are shared empty arrays for remote calls that take no parameters, so a call does not
     * allocate its own.
     */
    private static String[] NO_PARAMS = new String[0];
    private static Object[] NO_ARGS = new Object[0];

    private InterProcessSession session;
    private EventListener eventListener;
    private Proxy registeredRemoteListener;
    private Proxy remoteEventSource;
    private RemoteArrayAccess arrayAccess;

    public LiasonEventListener(InterProcessSession session,
                               EventListener listener,
                               String methodName,
                               Proxy remoteEventSource,
                               Thread notificationThread) 
        throws RemoteException, IOException {        

        this.session = session;
        this.eventListener = listener;
        this.remoteEventSource = remoteEventSource;
        this.arrayAccess = new RemoteArrayAccess(session);

        // These are the parameter types of registerRemoteEventListener, in the order of the four
        // arguments passed below: event source, method name, this callback object, and the thread
        // id as an int.
        String[] params = new String [] {OBJECT, OBJECT, PROXY, "int"};

        RemoteMethod rmethod = new RemoteMethod(session, EventListenerRelay.class.getName(), "registerRemoteEventListener",
                                                params, OBJECT);

        // The remote side receives only the session's id for this thread, not the Thread itself.
        int notificationThreadId = session.getAssignedThreadId (notificationThread);
        if (session.getLogger().isLoggable(Level.CONFIG))
            session.getLogger().config("### Registering LiasonEventListener: notification-thread-id = " + 
                                       notificationThreadId + " notification-thread = " + notificationThread.getName()); 

        // The call has a null target. The proxy it returns stands for the listener registered
        // remotely.
        registeredRemoteListener = (Proxy) rmethod.invoke(null, new Object [] {
                remoteEventSource,
                methodName,
                this,
                new Integer (notificationThreadId)
            }
        );


    }

    /**
     * With start false, the caller must start the thread itself.
     */
    public static Thread  createEventListenerThread (InterProcessSession session, String threadName, boolean start) {

        Thread  thread = new EventListenerThread (session, threadName);
        if (start)
            thread.start();

        return thread;

    }

    /**
     * Calls the method of the held listener that eventName names (name and JVM signature) with
     * the event's arguments, read from the remote argument array. A remote PropertyChangeEvent is
     * rebuilt locally, with the remote event source as its source.
     */
    public void eventFired (String eventName, Proxy remoteEventObjectProxy)  throws IOException, RemoteException {

        System.out.println("### in callback - eventFired: method = " + eventName);

        // The loop scans the listener's public methods in the order getMethods returns them. The
        // first method whose computed name and signature equals eventName is invoked, and then
        // eventFired returns. If no method matches, the event is dropped without an error.
        for (Method method : eventListener.getClass().getMethods()) {
            if (!eventName.equals(MetadataMap.computeMethodNameAndSignature(method)))
                continue;

            Class[] types = method.getParameterTypes();
            Object[] args = new Object[types.length];
            // The argument count comes from the local method's parameter types, and argument i is
            // read from index i of the remote array, so both sides must agree on order and length.
            for (int i = 0; i < args.length; i++) {
                args[i] = toLocal(arrayAccess.getObject(remoteEventObjectProxy, i, false));
                // Only a parameter of exactly PropertyChangeEvent type that arrived as a proxy is
                // rebuilt. A subclass parameter, or a value already copied locally, is passed on
                // as read.
                if (types[i] == PropertyChangeEvent.class && args[i] instanceof Proxy)
                    args[i] = new PropertyChangeEvent(remoteEventSource,
                                                      (String) getProperty(args[i], "getPropertyName", STRING),
                                                      getProperty(args[i], "getOldValue", OBJECT),
                                                      getProperty(args[i], "getNewValue", OBJECT));
            }

            // The listener's class may be hidden (an anonymous class, say) though the method is public.
            method.setAccessible(true);
            try {
                method.invoke(eventListener, args);
            }
            catch (InvocationTargetException ex) {
                // The listener's own exception is taken out of the InvocationTargetException, so
                // the RemoteException carries that exception and not the reflection wrapper.
                throw new RemoteException("eventFired", ex.getTargetException());
            }
            catch (IllegalAccessException ex) {
                throw new RemoteException("eventFired", ex);
            }
            return;
        }
    }

    /**
     * Calls one no-argument getter of java.beans.PropertyChangeEvent on the remote event object
     * and unwraps a StringProxy result, so a property name comes back as a plain String.
     */
    private Object getProperty (Object remoteEvent, String getter, String returnType) throws IOException, RemoteException {
        RemoteMethod rmethod = new RemoteMethod(session, PROP_CHANGE_EVENT, getter, NO_PARAMS, returnType);
        rmethod.setLimitReturnValueCopying(false);
        return toLocal(rmethod.invoke(remoteEvent, NO_ARGS));
    }

    /**
     * Replaces a StringProxy with its String value. Every other value passes through unchanged,
     * including other proxies and null.
     */
    private static Object toLocal (Object value) {
        return value instanceof StringProxy ? ((StringProxy) value).getValue() : value;
    }


    public static class EventListenerThread extends Thread {

        InterProcessSession session;

        public EventListenerThread (InterProcessSession session, String threadName) {
            super (threadName);
            this.session = session;
        }

        /**
         * The thread's only work is one remote acceptCallbacks call, and the thread ends when that
         * call returns or throws.
         */
        public void run () {

            try {

                RemoteMethod rmethod = new RemoteMethod(session, EventListenerRelay.class.getName(), "acceptCallbacks",
                                                        NO_PARAMS, "void");

                rmethod.invoke (null, NO_ARGS);
            }

            catch (Exception ex) {
                // A failure on an open session ends the callbacks, so it is logged.
                if (!session.isClosed())
                    session.getLogger().log(Level.WARNING, "acceptCallbacks failed, no more events arrive", ex);
            }
        }
    }


}
