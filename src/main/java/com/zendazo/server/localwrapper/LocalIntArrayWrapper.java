/*
 * Holds one int[] and exposes its length and elements; LocalInstanceWrapperMap creates it with the
 * no-argument constructor, then calls _$setLocalInstance before anything else.
 */
package com.zendazo.server.localwrapper;

/**
 * Wrapper class for a local int[] array.
 */
public class LocalIntArrayWrapper implements ILocalInstanceWrapper
{
   private int[] localInstance;

   // 
   //---------  ILocalInstanceWrapper implementation  ----------
   // 
   public Object _$getLocalInstance()
   {
      return localInstance;
   }

   public void _$setLocalInstance(Object localInstance)
   {
      this.localInstance = (int[]) localInstance;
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

   public int getElement(int position)
   {
      // Positions outside 0 to length minus 1 throw ArrayIndexOutOfBoundsException.
      return localInstance[position];
   }

   public void setElement(int position, int value)
   {
      localInstance[position] = value;
   }
}
