/*
 * Holds one double[] and exposes its length and elements; LocalInstanceWrapperMap creates it with
 * the no-argument constructor, then calls _$setLocalInstance before anything else.
 */
package com.zendazo.server.localwrapper;

/**
 * Wrapper class for a local double[] array.
 */
public class LocalDoubleArrayWrapper implements ILocalInstanceWrapper
{
   private double[] localInstance;

   // 
   //---------  ILocalInstanceWrapper implementation  ----------
   // 
   public Object _$getLocalInstance()
   {
      return localInstance;
   }

   public void _$setLocalInstance(Object localInstance)
   {
      this.localInstance = (double[]) localInstance;
   }

   public Class _$getLocalInstanceType()
   {
      // The result is read from the held array, here double[].class, so it throws
      // NullPointerException until an array has been set.
      return localInstance.getClass();
   }

   // 
   //---------  Array methods  ---------
   // 
   public int getLength()
   {
      return localInstance.length;
   }

   public double getElement(int position)
   {
      return localInstance[position];
   }

   public void setElement(int position, double value)
   {
      localInstance[position] = value;
   }
}
