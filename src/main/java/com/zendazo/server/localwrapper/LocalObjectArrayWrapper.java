/*
 * Holds one reference-type array and exposes its length and elements; LocalInstanceWrapperMap
 * builds it through the protected constructor with a null argument, then calls _$setLocalInstance.
 */
package com.zendazo.server.localwrapper;

/**
 * Wrapper class for a local Object[] array.
 */
public class LocalObjectArrayWrapper implements ILocalInstanceWrapper
{
   private Object[] localInstance;

   /**
    * For internal use only.
    */
   protected LocalObjectArrayWrapper(ILocalInstanceWrapper reserved)
   {}

   public LocalObjectArrayWrapper()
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
      // Any reference array passes this cast, for example a String[], while int[] and other
      // primitive arrays throw ClassCastException.
      this.localInstance = (Object[]) localInstance;
   }

   public Class _$getLocalInstanceType()
   {
      return localInstance.getClass();
   }

   // 
   //---------  Array methods  ---------
   // 
   public int getLength()
   {
      return localInstance.length;
   }

   public Object getElement(int position)
   {
      return localInstance[position];
   }

   public void setElement(int position, Object value)
   {
      // Stores are checked against the held array's runtime component type, so an Integer put into
      // a held String[] is rejected.
      localInstance[position] = value;  // may throw ArrayStoreException
   }
}
