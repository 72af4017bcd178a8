/*
 * Holds one boolean[] and exposes its length and elements through wrapper methods; when
 * LocalInstanceWrapperMap creates it, it uses the no-argument constructor and then calls
 * _$setLocalInstance, which has to run before any other method.
 */
package com.zendazo.server.localwrapper;

/**
 * Wrapper class for a local boolean[] array.
 */
public class LocalBooleanArrayWrapper implements ILocalInstanceWrapper
{
   private boolean[] localInstance;

   // 
   //---------  ILocalInstanceWrapper implementation  ----------
   // 
   public Object _$getLocalInstance()
   {
      return localInstance;
   }

   public void _$setLocalInstance(Object localInstance)
   {
      // A value that is not a boolean[] fails the cast with ClassCastException.
      this.localInstance = (boolean[]) localInstance;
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

   public boolean getElement(int position)
   {
      return localInstance[position];
   }

   public void setElement(int position, boolean value)
   {
      localInstance[position] = value;
   }
}
