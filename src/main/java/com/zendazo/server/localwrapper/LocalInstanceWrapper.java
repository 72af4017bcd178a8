/*
 * Holds any local object without type checks; when LocalInstanceWrapperMap creates one, it picks
 * the reserved constructor, passes null, then calls _$setLocalInstance.
 */
package com.zendazo.server.localwrapper;

/**
 * Base class for local instance wrappers.
 */
public class LocalInstanceWrapper implements ILocalInstanceWrapper
{
   private Object localInstance;

   /**
    * For internal use only.
    */
   protected LocalInstanceWrapper(ILocalInstanceWrapper reserved)
   {}

   public LocalInstanceWrapper()
   {
      super();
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
      this.localInstance = localInstance;
   }

   public Class _$getLocalInstanceType()
   {
      // Throws NullPointerException until a non-null instance has been set.
      return localInstance.getClass();
   }
}
