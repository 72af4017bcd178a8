/*
 * Wraps any local Throwable, including Errors, while itself being a Throwable; the held instance
 * is kept both in the field and as the Throwable cause.
 */
package com.zendazo.server.localwrapper;

/**
 * Base class for wrappers of local any-Throwable instances.
 */
public class LocalThrowableWrapper extends Throwable implements ILocalInstanceWrapper
{
   private Object localInstance;

   /**
    * For internal use only.
    */
   protected LocalThrowableWrapper(ILocalInstanceWrapper reserved)
   {}

   public LocalThrowableWrapper()
   {
      super();
   }

   public LocalThrowableWrapper(Throwable localInstance)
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
      // constructor but throws IllegalStateException after the Throwable constructor.
      this.initCause((Throwable) localInstance);

      this.localInstance = localInstance;
   }

   public Class _$getLocalInstanceType()
   {
      return localInstance.getClass();
   }
}
