/*
 * Holds one float[] and exposes its length and elements; LocalInstanceWrapperMap creates it with
 * the no-argument constructor, then calls _$setLocalInstance before anything else.
 */
package com.zendazo.server.localwrapper;

/**
 * Wrapper class for a local float[] array.
 */
public class LocalFloatArrayWrapper implements ILocalInstanceWrapper
{
   private float[] localInstance;

   // 
   //---------  ILocalInstanceWrapper implementation  ----------
   // 
   public Object _$getLocalInstance()
   {
      return localInstance;
   }

   public void _$setLocalInstance(Object localInstance)
   {
      this.localInstance = (float[]) localInstance;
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

   public float getElement(int position)
   {
      return localInstance[position];
   }

   public void setElement(int position, float value)
   {
      // Values are stored as given; positions outside 0 to length minus 1 throw
      // ArrayIndexOutOfBoundsException.
      localInstance[position] = value;
   }
}
