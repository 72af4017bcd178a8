/*
 * Level-3 statistics for one worker thread, named and numbered after that thread, with its
 * session's stats as parent. Class-data and proxy counts are read from the parent, and the setters
 * for them throw UnsupportedOperationException. The thread counts are fixed at one active and none
 * past.
 */
package com.zendazo.server;

public class ThreadStats extends RuntimeStats
{
   public ThreadStats(SessionWorkerThread thread, SessionStats parent)
   {
      super(thread.getName(), thread.getThreadId(), parent);
   }

   public int getLevel()
   {
      return 3;
   }

   // delegate to session stats for bytes and proxies
   public long getNumClassDataSent()
   {
      return getParentStats().getNumClassDataSent();
   }

   public void incrNumClassDataSent(int delta)
   {
      throw new UnsupportedOperationException("ThreadStats.incrNumClassDataSent()");
   }

   public long getNumProxies()
   {
      return getParentStats().getNumProxies();
   }

   public void setNumProxies(long arg)
   {
      throw new UnsupportedOperationException("ThreadStats.setNumProxies()");
   }

   public long getNumActiveThreads()
   {
      return 1;
   }

   public long getNumPastThreads()
   {
      return 0;
   }
}
