/*
 * Server-wide statistics that combine counters from live sessions ("active") with running totals
 * from sessions that have ended ("past"). refresh rebuilds every active value from scratch: it
 * samples the heap, walks each active session's SessionStats, sums their counters and rebuilds
 * updatedSessionStats, the set of session stats to report. A session's stats go into that set when
 * it is pending, focused, listed by addPendingStatusUpdate, covered by refreshAllSessions, or when
 * its inactivity level changes. Most totals return active plus past, but the proxy getters return
 * active values only. Past values grow only through the incrPast methods.
 */
package com.zendazo.server;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;

public class ServerStats
      implements IServerStats, Serializable
{
   private String name;
   private int port;
   private String serverName;

   /**
    * Time of the latest refresh, 0 before the first one. refresh measures inactivity against it
    * and stamps it onto each reported stats object.
    */
   private long refreshTimestamp;
   private long launchTime;
   private long lastConnectTime;
   /**
    * Sampled once at construction, while heapSize and freeMemory are re-sampled at each refresh.
    */
   private long maxHeapSize;
   private long heapSize;
   private long freeMemory;
   private long globalGCs;
   private long numKilledSessions;
   private long numKilledThreads;

   // we usually store active + past stats
   private long numActiveSessions, pastSessions;
   /**
    * Each active value is zeroed and summed again at every refresh, while each past value only
    * grows through its incrPast method.
    */
   private long numActiveThreads, pastThreads;
   private long activeGCs, pastGCs;
   private long activeErrors, pastErrors;
   private long activeMethodCalls, pastMethodCalls;
   private long activeCtorCalls, pastCtorCalls;
   private long activeFieldReads, pastFieldReads;
   private long activeFieldWrites, pastFieldWrites;
   private long activeCallDataBytes, pastCallDataBytes;
   private long activeClassDataSent, pastClassDataSent;
   private long activeNumProxies, pastNumProxies;
   private long activeTotalProxies, pastTotalProxies;

   /**
    * Never reset by refresh. It keeps the largest time seen across sessions, and
    * noteLastActivityTime can overwrite it with the current time.
    */
   private long lastActivityTime;

   /**
    * Defaults to 0. The session with this id is reported at every refresh, and its stats become
    * focusedStats.
    */
   private int focusSessionId;

   private IRuntimeStats focusedStats;
   /**
    * Serialized with the snapshot, unlike the transient fields below, which feed only refresh.
    */
   private HashSet updatedSessionStats = new HashSet();

   private transient IRuntimeStats parentStats;
   private transient boolean includeAllSessionStats;
   private transient HashSet pendingStatusUpdates = new HashSet();

   /**
    * Inactivity cutoffs of 10 000 ms and 60 000 ms, compared with a strict greater-than in
    * refresh.
    */
   private long SESSION_INACTIVITY_THRESHOLD_1 = (10 * 1000L);
   private long SESSION_INACTIVITY_THRESHOLD_2 = (60 * 1000L);

   public ServerStats(JavaServer server)
   {
      this.name = server.getName();
      this.serverName = "localhost";
      this.port = server.getPortNumber();
      this.launchTime = System.currentTimeMillis();
      this.maxHeapSize = Runtime.getRuntime().maxMemory();
   }

   public void refresh(JavaServer server)
   {
      refreshTimestamp = System.currentTimeMillis();
      heapSize = Runtime.getRuntime().totalMemory();
      freeMemory = Runtime.getRuntime().freeMemory();

      ClientSession[] activeSessions = server.getActiveSessions();
      // Every per-session total below covers exactly the sessions in this array.
      numActiveSessions = activeSessions.length;
      numActiveThreads = 0;
      activeGCs = 0;
      activeErrors = 0;
      activeCtorCalls = 0;
      activeFieldReads = 0;
      activeFieldWrites = 0;
      activeMethodCalls = 0;
      activeCallDataBytes = 0;
      activeClassDataSent = 0;
      activeNumProxies = 0;
      activeTotalProxies = 0;

      // due to reuse, current updated ones could be left over
      focusedStats = null;
      // Cleared in place rather than replaced, so the set returned by getUpdatedSessionStats is
      // the same object across refreshes.
      updatedSessionStats.clear();

      // include the status updates recorded since the last refresh;
      // clear them after the copy
      updatedSessionStats.addAll(pendingStatusUpdates);
      pendingStatusUpdates.clear();

      int currentSession, length;
      InterProcessSession session;
      SessionStats stats;
      for (currentSession = 0, length = activeSessions.length;
           currentSession < length;
           currentSession++)
      {
         session = activeSessions[currentSession];
         stats = session.getSessionStats();
         // Reported without looking at inactivity: all sessions after refreshAllSessions, any
         // session flagged pending, and the focus session.
         if (includeAllSessionStats || stats.isPendingNotification()
             || (session.getSessionId() == focusSessionId))
         {
            updatedSessionStats.add(stats);
            // If no active session has the focus id, focusedStats stays null after this refresh.
            if (session.getSessionId() == focusSessionId)
            {
               focusedStats = stats;
            }
         }
         else
         {
            int statusCode = stats.getActivityStatus();
            int nextStatusCode = ACTIVITY_STATUS_ACTIVE;
            long sessionActivityTime = session.getLastActivityTime();
            // Example: a session last active 30 000 ms before the refresh is over 10 000 but not
            // over 60 000, so it becomes INACTIVE_1. At 90 000 ms it becomes INACTIVE_2. At
            // exactly 10 000 ms it stays ACTIVE.
            long timeDiff = (refreshTimestamp - sessionActivityTime);
            if (timeDiff > SESSION_INACTIVITY_THRESHOLD_2)
            {
               nextStatusCode = ACTIVITY_STATUS_INACTIVE_2;
            }
            else if (timeDiff > SESSION_INACTIVITY_THRESHOLD_1)
            {
               nextStatusCode = ACTIVITY_STATUS_INACTIVE_1;
            }
            // Only a change of level adds the stats, so a session that stays idle is reported once
            // for each change, not at every refresh.
            if (nextStatusCode != statusCode)
            {
               stats.setActivityStatus(nextStatusCode);
               updatedSessionStats.add(stats);
            }
         }

         // Cleared for every session, whether reported or not, so one pending flag leads to
         // exactly one report.
         stats.setPendingNotification(false);

         // Proxy counts are copied from the session into its stats before they are summed.
         stats.setNumProxies(session.getProxyCount());
         stats.setTotalProxies(session.getTotalProxyCount());

         activeGCs += stats.getNumGCs();
         activeErrors += stats.getNumErrors();
         activeCtorCalls += stats.getNumCtorCalls();
         activeFieldReads += stats.getNumFieldReads();
         activeFieldWrites += stats.getNumFieldWrites();
         activeMethodCalls += stats.getNumMethodCalls();
         activeCallDataBytes += stats.getNumCallDataBytes();
         activeClassDataSent += stats.getNumClassDataSent();
         activeNumProxies += stats.getNumProxies();
         activeTotalProxies += stats.getTotalProxies();
         // The maximum keeps this time from moving backwards when every session has been idle.
         lastActivityTime = Math.max(lastActivityTime, stats.getLastActivityTime());
         numActiveThreads += stats.getNumActiveThreads();
      }
      // The cast holds because the set is filled only with SessionStats from sessions and
      // RuntimeStats from addPendingStatusUpdate.
      for (Iterator iter = updatedSessionStats.iterator(); iter.hasNext(); )
      {
         RuntimeStats updated = (RuntimeStats) iter.next();
         updated.setRefreshTimestamp(refreshTimestamp);
      }
      // The effect of refreshAllSessions lasts for a single refresh.
      includeAllSessionStats = false;
   }

   //================================= event methods =================================

   public void addPendingStatusUpdate(RuntimeStats stats)
   {
      // Held until the next refresh copies it into updatedSessionStats. As a HashSet, it keeps
      // only one of several equal entries.
      pendingStatusUpdates.add(stats);
   }

   //================================= IRuntimeStats methods =================================

   public IRuntimeStats getParentStats()
   {
      return parentStats;
   }

   public void setParentStats(IRuntimeStats parentStats)
   {
      this.parentStats = parentStats;
   }

   /**
    * Level 1 is the server, above session stats at 2 and thread stats at 3.
    */
   public int getLevel()
   {
      return 1;
   }

   //================================= IServerStats methods =================================

   public String getName()
   {
      return name;
   }

   public int getPort()
   {
      return port;
   }

   public int getId()
   {
      return 0;
   }

   public String getServerName()
   {
      return serverName;
   }

   public int getServerPort()
   {
      return port;
   }

   public long getStartTime()
   {
      return launchTime;
   }

   /**
    * Server stats have no end time, so this is fixed at -1 and isTerminated is fixed at false.
    */
   public long getEndTime()
   {
      return -1;
   }

   public boolean isTerminated()
   {
      return false;
   }

   public long getLastActivityTime()
   {
      return lastActivityTime;
   }

   public void noteLastActivityTime()
   {
      this.lastActivityTime = System.currentTimeMillis();
   }

   public long getNumMethodCalls()
   {
      // Example: 5 calls from live sessions plus 20 from ended sessions gives 25. The same
      // active-plus-past rule holds for the other summed counters.
      return (activeMethodCalls + pastMethodCalls);
   }

   public long getNumCtorCalls()
   {
      return (activeCtorCalls + pastCtorCalls);
   }

   public long getNumFieldReads()
   {
      return (activeFieldReads + pastFieldReads);
   }

   public long getNumFieldWrites()
   {
      return (activeFieldWrites + pastFieldWrites);
   }

   public long getNumCallDataBytes()
   {
      return (activeCallDataBytes + pastCallDataBytes);
   }

   public long getNumClassDataSent()
   {
      return (activeClassDataSent + pastClassDataSent);
   }

   public long getGlobalGCs()
   {
      return globalGCs;
   }

   public void incrGlobalGCs()
   {
      globalGCs++;
   }

   public long getNumGCs()
   {
      return (activeGCs + pastGCs);
   }

   public long getNumErrors()
   {
      return (activeErrors + pastErrors);
   }

   /**
    * Active only, unlike the summed counters; past proxy values are read through
    * getPastNumProxies.
    */
   public long getNumProxies()
   {
      return activeNumProxies;
   }

   public long getTotalProxies()
   {
      return activeTotalProxies;
   }

   public int getActivityStatus()
   {
      return ACTIVITY_STATUS_ACTIVE; // never for server stats
   }

   public String getStatusString()
   {
      return "Running";
   }

   public long getRefreshTimestamp()
   {
      return refreshTimestamp;
   }

   public long getMaxHeapSize()
   {
      return maxHeapSize;
   }

   public long getHeapSize()
   {
      return heapSize;
   }

   public long getFreeMemory()
   {
      return freeMemory;
   }

   public long getNumActiveSessions()
   {
      return numActiveSessions;
   }

   public long getNumActiveThreads()
   {
      return numActiveThreads;
   }

   public long getNumKilledSessions()
   {
      return numKilledSessions;
   }

   public long getNumKilledThreads()
   {
      return numKilledThreads;
   }

   public void incrNumKilledSessions()
   {
      this.numKilledSessions++;
   }

   public void incrNumKilledThreads()
   {
      this.numKilledThreads++;
   }

   public long getLastConnectTime()
   {
      return lastConnectTime;
   }

   public void noteLastConnectTime()
   {
      this.lastConnectTime = System.currentTimeMillis();
   }

   /**
    * Live sessions counted at the last refresh plus sessions recorded through incrPastSessions.
    */
   public long getNumSessions()
   {
      return (numActiveSessions + pastSessions);
   }

   public long getActiveGCs()
   {
      return activeGCs;
   }

   public long getActiveErrors()
   {
      return activeErrors;
   }

   public long getActiveMethodCalls()
   {
      return activeMethodCalls;
   }

   public long getActiveCtorCalls()
   {
      return activeCtorCalls;
   }

   public long getActiveFieldReads()
   {
      return activeFieldReads;
   }

   public long getActiveFieldWrites()
   {
      return activeFieldWrites;
   }

   public long getActiveCallDataBytes()
   {
      return activeCallDataBytes;
   }

   public long getActiveClassDataSent()
   {
      return activeClassDataSent;
   }

   public long getActiveNumProxies()
   {
      return activeNumProxies;
   }

   public long getActiveTotalProxies()
   {
      return activeTotalProxies;
   }

   public long getPastSessions()
   {
      return pastSessions;
   }

   public void incrPastSessions()
   {
      pastSessions++;
   }

   public long getNumPastThreads()
   {
      return pastThreads;
   }

   public void incrPastThreads(long add)
   {
      pastThreads += add;
   }

   public long getPastGCs()
   {
      return pastGCs;
   }

   public void incrPastGCs(long add)
   {
      pastGCs += add;
   }

   public long getPastErrors()
   {
      return pastErrors;
   }

   public void incrPastErrors(long add)
   {
      pastErrors += add;
   }

   public long getPastMethodCalls()
   {
      return pastMethodCalls;
   }

   public void incrPastMethodCalls(long add)
   {
      pastMethodCalls += add;
   }

   public long getPastCtorCalls()
   {
      return pastCtorCalls;
   }

   public void incrPastCtorCalls(long add)
   {
      pastCtorCalls += add;
   }

   public long getPastFieldReads()
   {
      return pastFieldReads;
   }

   public void incrPastFieldReads(long add)
   {
      pastFieldReads += add;
   }

   public long getPastFieldWrites()
   {
      return pastFieldWrites;
   }

   public void incrPastFieldWrites(long add)
   {
      pastFieldWrites += add;
   }

   public long getPastCallDataBytes()
   {
      return pastCallDataBytes;
   }

   public void incrPastCallDataBytes(long add)
   {
      pastCallDataBytes += add;
   }

   public long getPastClassDataSent()
   {
      return pastClassDataSent;
   }

   public void incrPastClassDataSent(long add)
   {
      pastClassDataSent += add;
   }

   public long getPastNumProxies()
   {
      return pastNumProxies;
   }

   public void incrPastNumProxies(long add)
   {
      pastNumProxies += add;
   }

   public long getPastTotalProxies()
   {
      return pastTotalProxies;
   }

   public void incrPastTotalProxies(long add)
   {
      pastTotalProxies += add;
   }

   public int getFocusSessionId()
   {
      return focusSessionId;
   }

   public void setFocusSessionId(int focusSessionId)
   {
      this.focusSessionId = focusSessionId;
   }

   /**
    * Returns the set itself, not a copy, and the next refresh clears and refills it.
    */
   public HashSet getUpdatedSessionStats()
   {
      return updatedSessionStats;
   }

   public IRuntimeStats getFocusedStats()
   {
      return focusedStats;
   }

   /**
    * Only sets a flag; the next refresh reports every session and then clears the flag.
    */
   public void refreshAllSessions()
   {
      includeAllSessionStats = true;
   }

   //================================= Object methods =================================

   public String toString()
   {
      return ("<ServerStats name=" + name + " status=" + getStatusString() + ">");
   }

   public int hashCode()
   {
      // Uses the port alone, which agrees with equals, since equal objects must have equal ports.
      return port;
   }

   public boolean equals(Object other)
   {
      if (other instanceof ServerStats)
      {
         ServerStats stats = (ServerStats) other;
         return ((port == stats.port) && name.equals(stats.name));
      }
      else
      {
         return false;
      }
   }
}
