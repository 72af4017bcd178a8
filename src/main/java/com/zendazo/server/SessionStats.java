/*
 * Level-2 statistics for one session, named and numbered after it, adding counts of active and
 * finished worker threads.
 */
package com.zendazo.server;

public class SessionStats extends RuntimeStats
{
   private int numActiveThreads;
   private int numPastThreads;

   public SessionStats(InterProcessSession session)
   {
      super(session.getSessionName(), session.getSessionId());
   }

   public int getLevel()
   {
      return 2;
   }

   public long getNumActiveThreads()
   {
      return numActiveThreads;
   }

   public long getNumPastThreads()
   {
      return numPastThreads;
   }

   public void incrNumActiveThreads()
   {
      numActiveThreads++;
   }

   /**
    * Moves one thread from the active count to the past count.
    */
   public void decrNumActiveThreads()
   {
      numActiveThreads--;
      numPastThreads++;
   }
}
