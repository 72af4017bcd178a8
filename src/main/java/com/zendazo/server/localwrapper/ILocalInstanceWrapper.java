package com.zendazo.server.localwrapper;

/**
 * Interface for a wrapper that provides access to a local instance.
 */
public interface ILocalInstanceWrapper
{
   /**
    * Retrieve the wrapped object.
    */
   public Object _$getLocalInstance();

   /**
    * Set the wrapped object.
    */
   public void _$setLocalInstance(Object localInstance);

   /**
    * Retrieve the wrapped object's type.
    */
   public Class _$getLocalInstanceType();
}
