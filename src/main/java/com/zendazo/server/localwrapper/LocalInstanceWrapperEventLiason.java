package com.zendazo.server.localwrapper;

import com.zendazo.server.RemoteException;
import com.zendazo.server.event.EventListenerRelay;
import com.zendazo.util.IRelayListener;
import com.zendazo.util.RelayListenerFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.EventListener;
import java.util.HashMap;

/**
 * Relays events fired by a local event source to a listener that
 * expects wrapped arguments.
 */
public class LocalInstanceWrapperEventLiason implements IRelayListener
{
   // 
   //---------  Private data members  ---------
   // 
   private EventListener targetListener;
   private ILocalInstanceWrapper eventSourceWrapper;
   private EventListener dynamicProxyListener;
   private String eventName;
   private HashMap localMethodToWrapperMethodMap;

   /**
    * Registers a relay listener on the source's local instance for eventName. Events arrive in
    * eventFired, and the target listener is called with wrapped arguments.
    */
   public LocalInstanceWrapperEventLiason(EventListener targetListener,
                                          String      eventName,
                                          ILocalInstanceWrapper eventSourceWrapper)
   {
      this.targetListener = targetListener;
      this.eventSourceWrapper = eventSourceWrapper;
      this.eventName = eventName;

      // Create a relay listener on the wrapped event source that
      // forwards events to this object.
      dynamicProxyListener = RelayListenerFactory.makeRelayListener(
            eventSourceWrapper._$getLocalInstance(), this, eventName);
   }

   /**
    * Removes the relay listener from the source's local instance, so later events no longer
    * reach the target listener.
    */
   public void unregisterListener()
   {
      try
      {
         EventListenerRelay.removeRemoteEventListener(
               eventSourceWrapper._$getLocalInstance(), dynamicProxyListener, eventName);
      }
      catch (RemoteException re)
      {
         System.out.println("LocalInstanceWrapperEventLiason: " + re);
      }
   }

   /**
    * Receive an event forwarded by this.dynamicProxyListener.
    * @param  eventMethod  The method the DynamicProxy was called with
    *                      on the dynamicProxyListener.
    * @param  eventArguments  The parameters the DynamicProxy was called
    *                      with on the dynamicProxyListener.
    */
   public void eventFired(Method eventMethod, Object[] eventArguments)
   {
System.out.println("Called " + eventMethod + " with " + eventArguments[0]);

      // Search for an equivalent method on ILocalInstanceWrapper
      // implementations wrapping the registered listener type.
      if (localMethodToWrapperMethodMap == null)
      {
         localMethodToWrapperMethodMap = new HashMap();
      }
      Method wrapperMethod =
            (Method) localMethodToWrapperMethodMap.get(eventMethod);
      // Failed lookups are not cached, so a missing wrapper method is searched for again on every
      // event.
      if (wrapperMethod == null)
      {
         try
         {
            wrapperMethod = findWrapperMethod(eventMethod);
            localMethodToWrapperMethodMap.put(eventMethod, wrapperMethod);
         }
         catch (ClassNotFoundException cnf)
         {
            System.out.println("LocalInstanceWrapperEventLiason: " + cnf);
         }
         catch (NoSuchMethodException nsm)
         {
            System.out.println("LocalInstanceWrapperEventLiason: " + nsm);
         }
      }
      // An event with no matching wrapper method is dropped after logging.
      if (wrapperMethod == null)
      {
         return;
      }

      // Pass through all the arguments, wrapping where appropriate.
      Object[] wrappedArgs = new Object[eventArguments.length];
      for (int i = 0, n = eventArguments.length; i < n; i++)
      {
         // Each argument becomes its cached wrapper. Null stays null, and unmapped or void-mapped
         // types pass through as themselves.
         wrappedArgs[i] = LocalInstanceWrapperMap.getWrapper(eventArguments[i]);
      }
      try
      {
         // Exceptions thrown by the target listener are logged here and never reach the event
         // source.
         wrapperMethod.invoke(targetListener, wrappedArgs); // may throw ITE
      }
      catch (InvocationTargetException ite)
      {
         System.out.println("LocalInstanceWrapperEventLiason: " + ite);
      }
      catch (IllegalAccessException iae)
      {
         System.out.println("LocalInstanceWrapperEventLiason: " + iae);
      }
   }

   // 
   //---------  Private helpers  ---------
   // 
   /**
    * Find the ILocalInstanceWrapper implementation's variant of a
    * method as declared on a local interface class.
    */
   private static Method findWrapperMethod(Method localMethod)
         throws ClassNotFoundException, NoSuchMethodException
   {
      // Find the ILocalInstanceWrapper version of the interface
      // containing the given local method (XXXWrapper.class for a
      // local XXX.class), or the local interface itself if it is not wrapped.
      Class wrapperType = getWrapperOrLocalType(localMethod.getDeclaringClass());

      // Build up the the parameters for the wrapper method.
      Class[] localParamTypes = localMethod.getParameterTypes();
      Class[] wrapperParamTypes = new Class[localParamTypes.length];
      // Primitive parameters keep their type. Each reference parameter becomes its mapped wrapper
      // class, or keeps its local type when it passes through unwrapped, so the lookup matches
      // the wrapper's signature.
      for (int i = 0, n = localParamTypes.length; i < n; i++)
      {
         Class localParamType = localParamTypes[i];
         if (localParamType.isPrimitive())
         {
            wrapperParamTypes[i] = localParamType;
         }
         else
         {
            wrapperParamTypes[i] = getWrapperOrLocalType(localParamType);
         }
      }
      // getMethod sees only public methods, including inherited ones. No match raises
      // NoSuchMethodException.
      return wrapperType.getMethod(localMethod.getName(), wrapperParamTypes);
   }

   /**
    * The wrapper type mapped to localType, or localType itself when its
    * instances pass through unwrapped (mapped to void, or not mapped).
    */
   private static Class getWrapperOrLocalType(Class localType)
         throws ClassNotFoundException
   {
      Class wrapperType = LocalInstanceWrapperMap.getWrapperClassForLocalType(localType);
      return (wrapperType == null || wrapperType == void.class) ? localType : wrapperType;
   }
}
