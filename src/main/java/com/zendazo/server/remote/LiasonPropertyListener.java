/*
 * Lets a local PropertyChangeListener follow property changes of a remote object. The constructor
 * prepares reusable remote getters for the name, old value and new value of
 * java.beans.PropertyChangeEvent. It then registers this object with the remote
 * PropertyChangeRelay for a given notification thread and keeps the returned listener proxy. Each
 * remote event reaches propertyChange as a proxy; propertyChange reads the three values through
 * those getters and hands a new local event, sourced from localEventSource, to the listener.
 * unregisterRemoteListener undoes the registration using the two stored proxies.
 */
package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.event.PropertyChangeRelay;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.proxy.StringProxy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.EventListener;
import java.util.logging.Level;

public class LiasonPropertyListener {
    
    private static String OBJECT = "java.lang.Object";
    private static String STRING = "java.lang.String";
    private static String PROXY = Proxy.class.getName();
    private static String PROP_CHANGE_EVENT = "java.beans.PropertyChangeEvent";
    
    private static String[] NO_PARAMS = new String[0];
    private static Object[] NO_ARGS = new Object[0];
    
    private InterProcessSession session;
    private PropertyChangeListener propChangeListener;
    /**
     * This object is the source of every rebuilt event, in place of the remote source proxy.
     */
    private Object localEventSource;
    private Proxy registeredRemoteListener;
    private Proxy remoteEventSource;
    
    /**
     * These getters are built once in the constructor and reused for each event, instead of being
     * built per call.
     */
    private RemoteMethod getPropNameMethod;
    private RemoteMethod getOldValMethod;
    private RemoteMethod getNewValMethod;
    
    
    public LiasonPropertyListener(InterProcessSession session,
                                  PropertyChangeListener listener,
                                  Proxy remoteEventSourceProxy,
                                  Object localEventSource,
                                  Thread notificationThread)
        throws RemoteException, IOException {
        
        this.session = session;
        this.propChangeListener = listener;
        this.localEventSource = localEventSource;
        
        this.getPropNameMethod = new RemoteMethod(session, PROP_CHANGE_EVENT, "getPropertyName", NO_PARAMS, STRING);
        this.getOldValMethod = new RemoteMethod(session, PROP_CHANGE_EVENT, "getOldValue", NO_PARAMS, OBJECT);
        this.getNewValMethod = new RemoteMethod(session, PROP_CHANGE_EVENT, "getNewValue", NO_PARAMS, OBJECT);
        
        this.getPropNameMethod.setLimitParameterCopying(false);
        this.getOldValMethod.setLimitParameterCopying(false);
        this.getNewValMethod.setLimitParameterCopying(false);
        
        // These are the parameter types of registerRemotePropertyChangeListener in argument order:
        // event source proxy, this callback object, and the notification thread id as an int.
        String[] params = new String [] {OBJECT, PROXY, "int"};
        
        RemoteMethod rmethod = new RemoteMethod(session, PropertyChangeRelay.class.getName(),
                                                "registerRemotePropertyChangeListener",
                                                params, OBJECT);
        
        // The remote side receives only the session's id for this thread, not the Thread itself.
        int notificationThreadId = session.getAssignedThreadId (notificationThread);
        if (session.getLogger().isLoggable(Level.CONFIG))
            session.getLogger().config("### Registering LiasonPropertyListener: notification-thread-id = " +
                                       notificationThreadId + " notification-thread = " + notificationThread.getName());
        
        Object[] args = new Object [] {
            remoteEventSourceProxy,
            this,
            new Integer(notificationThreadId)
        };
        
        this.remoteEventSource = remoteEventSourceProxy;
        // The call has a null target. The proxy it returns is what unregisterRemoteListener later
        // passes back to remove this registration.
        this.registeredRemoteListener = (Proxy) rmethod.invoke(null, args);
        
    }
    
    public void unregisterRemoteListener () throws RemoteException, IOException {
        
        String[]  params = new String [] {OBJECT, EventListener.class.getName()};
        
        RemoteMethod rmethod = new RemoteMethod(session, PropertyChangeRelay.class.getName(),
                                                "removeRemotePropertyChangeListener",
                                                params, "void");
        
        // Both proxies must still be set when this runs. The fields are cleared only after the
        // remote call returns, so a call that throws leaves them in place for another attempt.
        rmethod.invoke (null, new Object [] {remoteEventSource, registeredRemoteListener});
        
        // After this, propertyChange has no listener to notify, and the two proxy getters return
        // null.
        propChangeListener = null;
        remoteEventSource = null;
        registeredRemoteListener = null;
        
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
     * This must only run while the listener is registered, because unregistering drops the
     * listener. Each event costs three remote calls, one per getter.
     */
    public void propertyChange (Proxy remoteEventProxy)  throws IOException, RemoteException {
        
        /* Use remoteEventProxy to access remote event object instance and duplicate it locally */
        
        Object pName = this.getPropNameMethod.invoke(remoteEventProxy, NO_ARGS);
        // A null property name stays null, a StringProxy gives its String value, and any other
        // object gives its toString.
        String  propName = null;
        if (pName != null) {
            
            if (pName instanceof StringProxy)
                /*
                 * Use the String value held by the string proxy.
                 */
                
                propName = ((StringProxy) pName).getValue();
            
            else
                propName = pName.toString();
                       
        }
       
       
        // The old and new values are passed on as the remote calls return them. Unlike the name,
        // they get no StringProxy unwrapping.
        Object oldVal = this.getOldValMethod.invoke(remoteEventProxy, NO_ARGS);
        Object newVal = this.getNewValMethod.invoke(remoteEventProxy, NO_ARGS);
        
        PropertyChangeEvent pce = new PropertyChangeEvent(localEventSource, propName, oldVal, newVal);
        
        propChangeListener.propertyChange(pce);
        
    }
    
    public  Proxy getRemoteEventSourceProxy () {
        return remoteEventSource;
    }
    
    public  Proxy getRemoteListenerProxy () {
        return registeredRemoteListener;
    }
    
    /**
     * The thread's only work is one remote acceptEvents call, and the thread ends when that call
     * returns or throws.
     */
    public static class EventListenerThread extends Thread {
        
        InterProcessSession session;
        
        public  EventListenerThread (InterProcessSession session, String threadName) {
            super (threadName);
            this.session = session;
        }
        
        public void run () {
            
            try {
                
                RemoteMethod rmethod = new RemoteMethod(session, PropertyChangeRelay.class.getName(),
                                                        "acceptEvents", NO_PARAMS, "void");
                
                rmethod.invoke (null, NO_ARGS);
                
            }
           
            catch (Exception ex) {
                // A failure on an open session ends the events, so it is logged.
                if (!session.isClosed())
                    session.getLogger().log(Level.WARNING, "acceptEvents failed, no more events arrive", ex);
            }
            
        }
    }
    
    
}
