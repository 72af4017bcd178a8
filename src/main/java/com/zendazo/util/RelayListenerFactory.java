package com.zendazo.util;

import java.beans.BeanInfo;
import java.beans.EventSetDescriptor;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.EventListener;
import java.util.logging.Logger;

/**
 * A factory which binds to a given target listener and calls it
 * back for each event fired by an event source.  Normally 
 * used to wrap java.util.EventListener objects but can house
 * any EventListener interface.
 *
 */
public class RelayListenerFactory {
    
    /**
     * A reference to the class' descriptor.
     */
    static Class thisClass = RelayListenerFactory.class;
    /** 
     * A reference to this class' logger.
     */
    static Logger logger = null;
    
    
    /**
     * Prevent instantiation of this class.
     */
    private RelayListenerFactory() { 
    }
    
    
    
    /**
     * Calls the other polymorphic version with an EventListenerRelayListener
     * as the second parameter.
     * @see #makeRelayListener(Object, IRelayListener, EventSetDescriptor, Object)
     */
    public static EventListener makeRelayListener(
        Object eventSource, EventListener targetListener, String eventSetName) {
        // The target listener is the dependent, so the handler holds the new wrapper strongly,
        // and the wrapper holds the target listener.
        return makeRelayListener(
            eventSource,
            new EventListenerRelayListener(targetListener), 
            getEventSetDescriptor(eventSource, eventSetName),
            targetListener);
    }

    
        
    /**
     * Calls the other polymorphic version with an EventListenerRelayListener
     * as the second parameter.
     * @see #makeRelayListener(Object, IRelayListener, EventSetDescriptor, Object)
     */
    public static EventListener makeRelayListener(
        Object eventSource, EventListener targetListener, String eventSetName,
        Object dependent) {
        // Here the caller's dependent controls lifetime. The handler holds the wrapper strongly
        // because it is not the dependent.
        return makeRelayListener(
            eventSource,
            new EventListenerRelayListener(targetListener), 
            getEventSetDescriptor(eventSource, eventSetName),
            dependent);
    }

    
        
    /**
     * Calls the other polymorphic version with an EventListenerRelayListener
     * as the second parameter.
     * @see #makeRelayListener(Object, IRelayListener, EventSetDescriptor, Object)
     */
    public static EventListener makeRelayListener(
        Object eventSource, EventListener targetListener, EventSetDescriptor eventSetDescriptor) {
        return makeRelayListener(
            eventSource, 
            new EventListenerRelayListener(targetListener), 
            eventSetDescriptor,
            targetListener);
    }
    
    

    /**
     * Calls the other polymorphic version with the targetListener as the
     * dependent object.
     * @see #makeRelayListener(Object, IRelayListener, EventSetDescriptor, Object)
     */
    public static EventListener makeRelayListener(Object eventSource, 
        IRelayListener targetListener, String eventSetName) {
        // Passing targetListener as the dependent means the handler keeps it only weakly.
        return makeRelayListener(eventSource, targetListener, getEventSetDescriptor(eventSource, eventSetName), targetListener);
    }

    
        
    /**
     * Looks up the named event-set and calls the other polymorphic version.
     * @see #makeRelayListener(Object, IRelayListener, EventSetDescriptor, Object)
     */
    public static EventListener makeRelayListener(
        Object eventSource, IRelayListener targetListener, String eventSetName, 
        Object dependent) {
        return makeRelayListener(
            eventSource, targetListener, getEventSetDescriptor(eventSource, eventSetName), dependent);
    }



    /**
     * Calls the other polymorphic version with the targetListener as the
     * dependent object.
     * @see #makeRelayListener(Object, IRelayListener, EventSetDescriptor, Object)
     */
    public static EventListener makeRelayListener(
        Object eventSource, IRelayListener targetListener, EventSetDescriptor eventSetDescriptor) {
        return makeRelayListener(
            eventSource, targetListener, eventSetDescriptor, targetListener);
    }
    

    
    /**
     * Creates a relay listener for the named event on the given object and
     * registers it with the event source.  The Proxy instance is returned.
     * 
     * @param eventSource the event source to listen to for events.
     * @param targetListener the listener interface whose methods will be invoked
     * when events of the type associated with eventSetDescriptor are fired.
     * @param eventSetDescriptor an EventSetDescriptor for the desired event.
     * @param dependent An object whose lifespan dictates the  lifespan of 
     * <code>targetListener</code>.  If this object expires (by GC), then the relay listener
     * will unregister the proxy as a listener from the event source and will 
     * not invoke the relay method.
     * @return an EventListener Proxy for the given event.
     */
    public static EventListener makeRelayListener(
        Object eventSource, 
        IRelayListener targetListener, 
        EventSetDescriptor eventSetDescriptor,
		Object dependent) {
        // The proxy needs the handler and registration needs the proxy, so these three steps
        // cannot be reordered.
        RelayListenerRelayHandler handler = new RelayListenerRelayHandler(
            eventSource, targetListener, eventSetDescriptor, dependent);
        // The proxy implements only the event-set's listener interface. The cast to EventListener
        // below throws ClassCastException if that interface does not extend EventListener.
        Class[] interfaces = new Class[] {eventSetDescriptor.getListenerType()};
        // The proxy is defined in the listener interface's own class loader, which always sees
        // it, even when the target listener's class loader does not.
        Object proxy = Proxy.newProxyInstance(
            interfaces[0].getClassLoader(), interfaces, handler); 
        // The proxy is attached before it is returned, and failures from the add method propagate
        // unchecked.
        handler.registerListener(proxy);
        return (EventListener) proxy;
    }
    
    
    
    /**
     * Finds the EventSetDescriptor that corresponds to the given event name for
     * the given event source.  Throws a wrapped IntrospectionException if there
     * is no such event-set.
     */
    public static EventSetDescriptor getEventSetDescriptor(Object eventSource, String eventSetName) {
        EventSetDescriptor eventSetDesc = null;
        try {
            // A null eventSource raises NullPointerException, which this method does not wrap.
            BeanInfo sourceInfo = Introspector.getBeanInfo(eventSource.getClass());
            EventSetDescriptor[] eventSetDescriptors = sourceInfo.getEventSetDescriptors();
            // Stops at the first match, and names are compared case-sensitively.
            for (int ii = 0, len = eventSetDescriptors.length; eventSetDesc == null && ii < len; ii++) {
                EventSetDescriptor sd = eventSetDescriptors[ii];
                if (sd.getName().equals(eventSetName)) {
                    eventSetDesc = sd;
                }
            }
            if (eventSetDesc == null) {
                // Thrown only to be caught and wrapped below, so callers see one unchecked type
                // for both a failed introspection and an unknown name.
                throw new IntrospectionException("no such event-set: " + eventSetName);
            }
        }
        catch (IntrospectionException ie) {
            throw WrapperRuntimeException.wrap(ie);
        }
        return eventSetDesc;
    }
    
    
    
    /**
     * Throws the given throwable as either a RuntimeException or Error, as 
     * appropriate.  If the throwable is a checked Exception, it is wrapped
     * by WrapperRuntimeException.
     */
    static void rethrowUncheckedException(Throwable t) {
        // RuntimeException and Error are checked first so they keep their own type; only checked
        // exceptions get wrapped.
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        throw WrapperRuntimeException.wrap(t);
    }
    
    
    
    /**
     * Obtains the relay listener factory's logger.
     * Creates a new logger if necessary.  Synchronizes to ensure one instance
     * of the Logger.
     */
    static Logger getLogger() {
        if (logger == null) {
            synchronized (thisClass) {
                if (logger == null) {
                    logger = Logger.getLogger(thisClass.getName());
                }
            }
        }
        return logger;
    }    
    


    /**
     * Listens to events fired from an event source with which the factory listens 
     * for a particular event type.  An event of that type is then fired to the
     * given target listener.
     * <p/>
     * Unregisters the proxy as a listener on the event source when
     * the dependent object expires.     
     *
     */
    private static class RelayListenerRelayHandler implements InvocationHandler {

        private Object eventSource;
        private WeakReference dependentRef;
        private EventSetDescriptor eventSetDesc;
        private IRelayListener relayListener;

        
        
        /**
         * Constructor ensures correct method behavior.
         * @param eventSource the event source on which the listener will be
         * registered etc.
         * @param targetListener the object that will receive the relayed 
         * events.
         * @param eventSetDesc the event-set that the factory will listen to.
         * @param dependent the object whose lifespan dictates the lifespan
         * of the targetListener.
         */
        RelayListenerRelayHandler(
            Object eventSource, 
            IRelayListener targetListener, 
            EventSetDescriptor eventSetDesc,
			Object dependent) {
            this.eventSource = eventSource;
            // Only a weak reference, so the handler alone never keeps dependent alive.
            this.dependentRef = new WeakReference(dependent);
            this.eventSetDesc = eventSetDesc;
            // When target and dependent are the same object, it is not stored strongly here.
            // invoke then reads it back through dependentRef.
            this.relayListener = targetListener == dependent ? null : targetListener;
        }

                
            
        /**
         * Returns true if the object in question is null, or is an IExpire
         * that reports itself as expired.
         */
        private boolean hasExpired(Object o) {
			// A cleared weak reference comes back as null and counts as expired.
			if (o == null) {
				return true;
			}
			else if (o instanceof IExpire) {
				return ((IExpire)o).isExpired();
			}
			else { // Assume does not expire
				return false;
			}
        }
            
        
            
        /**
         * Handles an event from the factory's listener registration.  Relays 
         * the event to the relay listener unless the dependent object has
         * expired, in which case the proxy is unregistered.
         * Also provides equivalent default behavior for Object. 
         */
        public Object invoke(Object proxy, Method method, Object[] args) {
            // Handle regular Object methods separately.  Do this so
            // that regular behavior exists when methods like toString
            // are called.
            if  (method.getDeclaringClass() == Object.class) {
                // Object methods are answered from proxy identity without consulting the
                // dependent, so they never trigger unregistration.
                String methodName = method.getName();
                if (methodName.equals("equals")) {
                    return 
                        proxy == args[0] ? Boolean.TRUE : Boolean.FALSE;
                }
                else if (methodName.equals("hashCode")) {
                    return new Integer(System.identityHashCode(proxy));
                }
                else if (methodName.equals("toString")) {
                    return proxy.getClass().getName() + 
                        '@' + Integer.toString(System.identityHashCode(proxy), 16);
                }
            }
            // Read once into a local so it stays reachable for the rest of the call; a second
            // get() could return null.
            Object dependent = dependentRef.get();
            try {
                if (hasExpired(dependent)) {
                    // Unregistration only happens when an event arrives after expiry, and that
                    // event is not relayed.
                    unregisterListener(proxy);
                }
                else {
                    IRelayListener processor = 
						relayListener == null ? (IRelayListener) dependent : relayListener;
                    processor.eventFired(method, args);
                }
            }
            catch (IllegalAccessException iae) {
                throw WrapperRuntimeException.wrap(iae);
            }
            catch (InvocationTargetException ite) {
                // The listener's own exception is unwrapped, and a checked one is rethrown wrapped
                // in WrapperRuntimeException.
                rethrowUncheckedException(ite.getTargetException());
            }
            // Always null, so listener methods are expected to return void. A primitive return
            // type makes the proxy call throw NullPointerException.
            return null;
        }

        
            
        /**
         * Registers a proxy as an event listener on the event source.
         */
        void registerListener(Object proxy) {
            try {
                Object[] args = new Object[] {proxy};
                Method method = eventSetDesc.getAddListenerMethod();
                method.invoke(eventSource, args);
                String message = "registering " + eventSetDesc.getName() + " listener with " + eventSource;
                getLogger().fine(message);
            }
            catch (IllegalAccessException iae) {
                throw WrapperRuntimeException.wrap(iae);
            }
            catch (InvocationTargetException ite) {
                rethrowUncheckedException(ite.getTargetException());
            }
        }
        
            
        /**
         * Unregisters the proxy as an event listener on the event source.
         */
        void unregisterListener(Object proxy) {
            try {
                Object[] args = new Object[] {proxy};
                Method method = eventSetDesc.getRemoveListenerMethod();
                // getRemoveListenerMethod can return null; then nothing is removed and nothing is
                // logged.
                if (method != null) {
                    method.invoke(eventSource, args);
                    String message = "unregistering " + eventSetDesc.getName() + " listener with " + eventSource;
                    getLogger().fine(message);
                }
            }
            catch (IllegalAccessException iae) {
                throw WrapperRuntimeException.wrap(iae);
            }
            catch (InvocationTargetException ite) {
                rethrowUncheckedException(ite.getTargetException());
            }
        }
        
    }
    

   
	/**
	 * Refers to an IRelayListener via a WeakReference; events are dropped
	 * once the inner listener has been garbage collected.
	 */
	public static class WeakRelayListenerWrapper extends WeakReference
		implements IRelayListener {

		public WeakRelayListenerWrapper(IRelayListener inner) {
			super(inner);
		}

		public void eventFired(Method targetMethod, Object[] args)
			throws InvocationTargetException, IllegalAccessException{
			// Read once so the referent cannot be cleared between the check and the call.
			IRelayListener inner = (IRelayListener) get();
			if (inner != null) {
				inner.eventFired(targetMethod, args);
			} else {
				// Dropped events are reported on standard output, not through the logger.
				System.out.println("#### Inner RelayListener was GCed");	
			}
		}

	}
    

    
    /**
     * Relays calls to its own eventFired method to an java.util.EventListener.
     */
    public static class EventListenerRelayListener implements IRelayListener {
        private EventListener targetListener;
        
        public EventListenerRelayListener(EventListener targetListener) {
            this.targetListener = targetListener;
        }
        
        public void eventFired(Method eventMethod, Object[] args)
            throws InvocationTargetException, IllegalAccessException {
            // eventMethod comes from the listener interface, so it is invoked directly on
            // targetListener with the original arguments.
            eventMethod.invoke(targetListener, args);
        }
    }
    
}
