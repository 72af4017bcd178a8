/*
 * Returns a new String object holding the argument's characters.
 */
package com.zendazo.server;

public class ServerUtils
{
   public static String getServerString(String arg)
   {
      return new String(arg);
   }
}
