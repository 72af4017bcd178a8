package com.zendazo.util;

/**
 * A generic interface that expirable objects can implement.
 */
public interface IExpire 
{
   /**
    * Called to determine if the object has expired or not.
    * @return Returns true if the object has expired. false otherwise.
    */
   public boolean isExpired();
}
