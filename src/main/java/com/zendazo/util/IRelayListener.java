package com.zendazo.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A listener interface for the relay listener. If you implement this
 * class, be sure to test exceptions.
 *
 */
public interface IRelayListener
{
   /**
    * Implement this method to listen to relayed events.
    * @param method The method that was relayed.
    * @param args The arguments to the method.
    * @exception InvocationTargetException Throw if there was a problem
    * invoking the method.
    * @exception IllegalAccessException Throw if there was a problem
    * accessing the method.
    */
   void eventFired(Method method, Object[] args)
      throws InvocationTargetException, IllegalAccessException;
}
