package com.zendazo.server.localwrapper;

import com.zendazo.util.IdentityKeyWeakValueMap;

import java.lang.ref.ReferenceQueue;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A weak cache of the ILocalInstanceWrapper objects
 * used to wrap (potentially user-defined) local (in-Java-server)
 * instances.
 */
public class LocalInstanceWrapperMap
{
   // 
   //---------  Shared state  ---------
   // 
   private static LocalInstanceWrapperMap singletonInstance;

   private Logger logger;
   private InstanceToWrapperMap instanceToWrapperMap;
   private LocalWrapperTypeMap wrapperTypeMap;

   // 
   //---------  Static constants  ---------
   // 
   private static final Class[] ctorParamTypes = {
     ILocalInstanceWrapper.class
   };
   /**
    * A single null for the wrapper constructor's ILocalInstanceWrapper parameter. The local
    * instance is set after construction.
    */
   private static final Object[] ctorArguments = { null };

   // 
   //---------  Static facade methods  ---------
   // 
   /**
    * Get an ILocalInstanceWrapper wrapper for an object instance.
    */
   public static Object getWrapper(Object localInstance)
   {
      // Returns null for null and the instance itself for pass-through types. Otherwise it returns
      // one wrapper per instance, keyed by identity.
      return getInstance().getWrapperFor(localInstance);
   }

   /**
    * Get the singleton instance of LocalInstanceWrapperMap.
    */
   public static LocalInstanceWrapperMap getInstance()
   {
      if (singletonInstance == null)
      {
         // Lock on this class's Class object while creating the singleton.
         // The check is repeated under the lock so that two threads passing the first check create
         // only one map.
         synchronized (LocalInstanceWrapperMap.class)
         {
            if (singletonInstance == null)
            {
               singletonInstance = new LocalInstanceWrapperMap();
            }
         }
      }
      return singletonInstance;
   }

   /**
    * Get the wrapper class that provides access to a local
    * (in-Java-server) instance.
    */
   public static Class getWrapperClassForLocalType(Class localType)
         throws ClassNotFoundException
   {
      // The result is cached per type. It is null when no class in the superclass chain is mapped,
      // and void.class for pass-through types.
      return getInstance().wrapperTypeMap.getWrapperClassForLocalType(localType);
   }

   /**
    * Get the instance wrapped by a wrapper object.
    */
   public static Object getLocalInstance(Object object)
   {
      // Inverse of getWrapper: wrappers are unwrapped, while null and plain objects come back
      // unchanged.
      if (object == null)
      {
         return null;
      }
      else if (object instanceof ILocalInstanceWrapper)
      {
         return ((ILocalInstanceWrapper) object)._$getLocalInstance();
      }
      else
      {
         return object;
      }
   }

   private LocalInstanceWrapperMap()
   {
      ClassLoader cl = getClass().getClassLoader();
      logger = Logger.getLogger("com.zendazo.JavaClient");
      instanceToWrapperMap = new InstanceToWrapperMap(this);
      // The type map reads its properties resource through this class's loader, so the resource
      // must be visible to that loader.
      wrapperTypeMap = new LocalWrapperTypeMap(cl, logger);
   }

   /**
    * Get, and cache (if need be) an ILocalInstanceWrapper for
    * a local (in-Java-server) instance.
    */
   public Object getWrapperFor(Object localInstance)
   {
      if (localInstance == null)
      {
         return null;   // no wrapper to be created
      }

      try
      {
         // For non-wrappable types, the result is the same object.
         Class localInstanceClass = localInstance.getClass();
         // Types mapped to void, directly or through a superclass, are returned as themselves and
         // never enter the instance cache.
         if (wrapperTypeMap.isNonMappedType(localInstanceClass))
         {
            return localInstance;
         }

         // Lock-free first lookup. A miss is checked again under the lock in
         // createLocalInstanceWrapper.
         Object wrapper = instanceToWrapperMap.get(localInstance);
         if (wrapper == null)
         {
            wrapper = createLocalInstanceWrapper(localInstance);
         }
         return wrapper;
      }
      catch (ClassNotFoundException cnf)
      {
         // A failed wrapper-class load falls back to the instance itself instead of failing the
         // caller.
         logger.log(Level.WARNING,
               "Unable to create local-instance wrapper.", cnf);

         // A wrapper cannot be created, so just use the
         // localInstance itself as the wrapper.
         return localInstance;
      }
   }

   public int size()
   {
      instanceToWrapperMap.clean();
      return instanceToWrapperMap.size();
   }

   public void clear()
   {
      instanceToWrapperMap.clear();
      instanceToWrapperMap.clean();
   }

   // 
   //---------  Private helpers  ---------
   // 
   /**
    * Create a new instance wrapper.  The <code>localInstance</code>
    * parameter must be an object defined on the local Java-server;
    * the returned object is an implementation of ILocalInstanceWrapper
    * that delegates to the <code>localInstance</code> parameter.
    */
   protected synchronized Object createLocalInstanceWrapper(Object localInstance)
   {
      // Handle multiple threads creating wrappers at the same time.
      Object wrapper = instanceToWrapperMap.get(localInstance);
      // Checked again under the lock so that concurrent callers for one instance share a single
      // wrapper.
      if (wrapper == null)
      {
         wrapper = createLocalInstanceWrapperInternal(localInstance);
         // When no wrapper class applies, the instance itself is stored as its own wrapper, so
         // later calls skip the type search.
         instanceToWrapperMap.put(localInstance, wrapper);
      }
      return wrapper;
   }

   private Object createLocalInstanceWrapperInternal(Object localInstance)
   {
      Object wrapper = null;

      // Exception rethrown at end must wrap one of these.
      Throwable cause = null;

      // Make a wrapper only if the mapped wrapper class is an
      // ILocalInstanceWrapper subtype, else return the object
      // itself for use as its own wrapper.
      Class localInstanceClass = localInstance.getClass();
      try
      {
         Class wrapperClass = wrapperTypeMap.getWrapperClassForLocalType(
                                                         localInstanceClass);
         // Only classes implementing ILocalInstanceWrapper are instantiated. A null mapping or any
         // other mapped class leaves the instance as its own wrapper.
         if (wrapperClass != null &&
             ILocalInstanceWrapper.class.isAssignableFrom(wrapperClass))
         {
            Constructor wrapperCtor = null;
            // The constructor taking exactly one ILocalInstanceWrapper (protected in
            // LocalObjectArrayWrapper), else the no-argument one of the primitive array wrappers.
            try
            {
               wrapperCtor = wrapperClass.getDeclaredConstructor(ctorParamTypes);
            }
            catch (NoSuchMethodException nsme)
            {
               wrapperCtor = wrapperClass.getDeclaredConstructor(new Class[0]);
            }

            ILocalInstanceWrapper wrapperInstance =
                  (ILocalInstanceWrapper) wrapperCtor.newInstance(
                        wrapperCtor.getParameterTypes().length == 0 ? new Object[0] : ctorArguments);
            // Set after construction because the constructor only receives the null placeholder.
            wrapperInstance._$setLocalInstance(localInstance);
            wrapper = wrapperInstance;
         }
         else
         {
            // no wrapper-mapping exists, so use localInstance itself
            wrapper = localInstance;
         }
      }
      catch (ClassNotFoundException cnf)
      {
         cause = cnf;
      }
      catch (NoSuchMethodException nsme)
      {
         cause = nsme;
      }
      catch (IllegalAccessException iae)
      {
         cause = iae;
      }
      catch (InstantiationException ie)
      {
         cause = ie;
      }
      catch (InvocationTargetException ite)
      {
         // Keeps the exception thrown inside the constructor as the cause, not the
         // InvocationTargetException around it.
         cause = ite.getTargetException();
      }

      // Every reflection failure becomes an unchecked IllegalStateException that carries the
      // original cause.
      if (cause != null)
      {
         // Exception is unexpected, and apparently a code/configuration error.
         IllegalStateException ise = new IllegalStateException(
               "Cannot create ILocalInstanceWrapper for " + localInstanceClass);
         if (cause != null)
         {
            ise.initCause(cause);
         }
         throw ise;
      }

      return wrapper;
   }

   // 
   //---------  main(String[])  ---------
   // 
   public static void main(String[] args)
   {
      try
      {
         LocalInstanceWrapperMap instanceWrapperMap =
               new LocalInstanceWrapperMap();

         // Create so many instance wrappers and then drop references.
         int nInstances = Integer.parseInt(args[0]);
         // The first argument is a count. For example, 3 wraps "Instance_0", "Instance_1" and
         // "Instance_2".
         for (int i = 0; i < nInstances; i++)
         {
            Object instance = instanceWrapperMap.getWrapperFor("Instance_" + i);
            System.out.println("Created wrapper " + instance);
         }

         // Clear weak references.
         Runtime.getRuntime().gc();

         // Check by log message or memory meter.
         instanceWrapperMap.clear();
      }
      catch (Exception e)
      {
         e.printStackTrace();
      }
   }

   // 
   //---------  Protected InstanceToWrapperMap  ---------
   // 
   /**
    * Identity-keyed map from local Java instances to their
    * ILocalInstanceWrapper objects, holding the wrappers weakly.
    */
   protected static class InstanceToWrapperMap extends IdentityKeyWeakValueMap
   {
      private final LocalInstanceWrapperMap outer; 

      protected InstanceToWrapperMap(LocalInstanceWrapperMap outer) {
    	  this.outer = outer;
      }

      protected IdentityKeyWeakValueMap.WeakValueRef makeWeakValueRef(Object key,
                                               ReferenceQueue refQueue, Object value)
      {
         // Every stored value gets a WeakLocalInstanceRef, so its keyReleased override applies to
         // all entries.
         return this.new WeakLocalInstanceRef(key,
                                              refQueue, value);
      }

      protected class WeakLocalInstanceRef extends IdentityKeyWeakValueMap.WeakValueRef
      {
         protected WeakLocalInstanceRef(Object weakInstanceKey,
                     ReferenceQueue refQueue,
                     Object wrapper)
         {
            super(weakInstanceKey, refQueue, wrapper);
         }

         protected void keyReleased()
         {
	        Object key = getKey();
            System.out.println("## keyReleased: " + key);
         }
      }
   }

}
