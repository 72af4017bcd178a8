package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.event.EventListenerRelay;
import com.zendazo.server.proxy.Proxy;

import java.io.IOException;
import java.util.EventListener;
import java.util.logging.Level;

/**
 * Registers itself with the remote EventListenerRelay so that events from a remote source come
 * back through one chosen notification thread.
 */
public class LiasonEventListener {

    private static String OBJECT = "java.lang.Object";
    private static String PROXY = Proxy.class.getName();
    private static String PROP_CHANGE_EVENT = "java.beans.PropertyChangeEvent";

    private static String[] NO_PARAMS = new String[0];
    private static Object[] NO_ARGS = new Object[0];

    private InterProcessSession session;
    private EventListener eventListener;
    private Proxy registeredRemoteListener;

    public LiasonEventListener(InterProcessSession session,
                               EventListener listener,
                               String methodName,
                               Proxy remoteEventSource,
                               Thread notificationThread) 
        throws RemoteException, IOException {        

        this.session = session;
        this.eventListener = listener;

        // Types are listed in the same order as the arguments at registration: event source,
        // method name, this listener, thread id.
        String[] params = new String [] {OBJECT, OBJECT, PROXY, "int"};

        RemoteMethod rmethod = new RemoteMethod(session, EventListenerRelay.class.getName(), "registerRemoteEventListener",
                                                params, OBJECT);

        // The remote side gets the session's id for the thread, not the Thread object.
        int notificationThreadId = session.getAssignedThreadId (notificationThread);
        if (session.getLogger().isLoggable(Level.CONFIG))
            session.getLogger().config("### Registering LiasonEventListener: notification-thread-id = " + 
                                       notificationThreadId + " notification-thread = " + notificationThread.getName()); 

        // The returned proxy is the handle of this remote registration.
        registeredRemoteListener = (Proxy) rmethod.invoke(null, new Object [] {
                remoteEventSource,
                methodName,
                this,
                new Integer (notificationThreadId)
            }
        );


    }

    /**
     * When start is false the caller must start the thread itself.
     */
    public static Thread  createEventListenerThread (InterProcessSession session, String threadName, boolean start) {

        Thread  thread = new EventListenerThread (session, threadName);
        if (start)
            thread.start();

        return thread;

    }

    public void eventFired (String eventName, Proxy remoteEventObjectProxy)  throws IOException, RemoteException {

        System.out.println("### in callback - eventFired: method = " + eventName);


    }


    public static class EventListenerThread extends Thread {

        InterProcessSession session;

        public EventListenerThread (InterProcessSession session, String threadName) {
            super (threadName);
            this.session = session;
        }

        /**
         * One acceptCallbacks call on the relay; the thread ends when that call returns or throws.
         */
        public void run () {

            try {

                RemoteMethod rmethod = new RemoteMethod(session, EventListenerRelay.class.getName(), "acceptCallbacks",
                                                        NO_PARAMS, "void");

                rmethod.invoke (null, NO_ARGS);
            }

            catch (Exception ex) {}
        }
    }


}
