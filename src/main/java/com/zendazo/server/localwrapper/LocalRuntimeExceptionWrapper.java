/*
 * Wraps a local RuntimeException while itself being unchecked, so it can be thrown from methods
 * without a throws clause; the held instance is kept in the field and as the Throwable cause.
 */
package com.zendazo.server.localwrapper;

/**
 * Base class for wrappers of local RuntimeException instances.
 */
public class LocalRuntimeExceptionWrapper extends RuntimeException
      implements ILocalInstanceWrapper
{
   private Object localInstance;

   /**
    * For internal use only.
    */
   protected LocalRuntimeExceptionWrapper(ILocalInstanceWrapper reserved)
   {}

   public LocalRuntimeExceptionWrapper()
   {
      super();
   }

   public LocalRuntimeExceptionWrapper(RuntimeException localInstance)
   {
      super(localInstance);

      this.localInstance = localInstance;
   }

   // 
   //---------  ILocalInstanceWrapper implementation  ----------
   // 
   public Object _$getLocalInstance()
   {
      return localInstance;
   }

   public void _$setLocalInstance(Object localInstance)
   {
      // The cause can be set only once, so this succeeds after the no-argument or reserved
      // constructor but throws IllegalStateException after the RuntimeException constructor.
      this.initCause((RuntimeException) localInstance);

      this.localInstance = localInstance;
   }

   public Class _$getLocalInstanceType()
   {
      return localInstance.getClass();
   }
}
