/*
 * Wraps a local Exception while itself being a checked Exception; the held instance is kept both
 * in the field and as the Throwable cause, so stack traces show the local exception.
 */
package com.zendazo.server.localwrapper;

/**
 * Base class for wrappers of local exception instances.
 */
public class LocalExceptionWrapper extends Exception implements ILocalInstanceWrapper
{
   private Object localInstance;

   /**
    * For internal use only.
    */
   protected LocalExceptionWrapper(ILocalInstanceWrapper reserved)
   {}

   public LocalExceptionWrapper()
   {
      super();
   }

   public LocalExceptionWrapper(Exception localInstance)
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
      // Throwable lets the cause be set only once, so this works after the no-argument or reserved
      // constructor but throws IllegalStateException after the Exception constructor.
      this.initCause((Exception) localInstance);

      this.localInstance = localInstance;
   }

   public Class _$getLocalInstanceType()
   {
      return localInstance.getClass();
   }
}
