package com.zendazo.server.console;

import com.zendazo.server.IRuntimeStats;
import com.zendazo.server.IServerStats;
import com.zendazo.server.ServerStats;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Allows combination of one or more ServerStats objects.
 */
public class CombinedServerStats implements IServerStats
{

  /**
   * Equality and the hash code use this name alone, so it must not be null.
   */
  private String name;

  private HashMap statsMap;
  private ArrayList serverStatsList;
  /**
   * Snapshot of serverStatsList that every getter iterates. add and remove assign a new array
   * rather than resizing this one, so a loop that already read the length keeps its own array.
   */
  private ServerStats[] serverStatsArray;

  /**
   * Only ever this one set, created empty and never filled here; copy() gives the copy a new empty
   * set.
   */
  private HashSet updatedSessionStats = new HashSet();

  /**
   * @param statsMap Map for looking up updated
   * ServerStats instances.
   */
  public CombinedServerStats(String name, HashMap statsMap)
  {
    this.name = name;
    this.statsMap = statsMap;
    serverStatsList = new ArrayList();
    serverStatsArray = new ServerStats[0];
  }

  /**
   * Reload all ServerStats from map passed to
   * constructor.
   */
  public void refresh()
  {
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
    {
      ServerStats stats = serverStatsArray[n];
      // The held instance itself is the lookup key, so the map must be keyed by objects equal to
      // those held here. With no entry, or the same instance, the old entry stays.
      ServerStats newStats = (ServerStats)statsMap.get(stats);
      if (newStats != null && newStats != stats)
      {
        serverStatsArray[n] =  newStats;
        // The list is kept in step, as add and remove rebuild the array from it.
        serverStatsList.set(n, newStats);
      }
    }
  }

  public void addServerStats(ServerStats stats)
  {
    // The list allows duplicates, so stats added twice are summed twice by every counter below.
    serverStatsList.add(stats);
    ServerStats[] array = new ServerStats[serverStatsList.size()];
    serverStatsList.toArray(array);
    serverStatsArray = array;
  }

  public void removeServerStats(ServerStats stats)
  {
    // Removes only the first equal entry. Removing an absent one leaves the contents as they were
    // but still rebuilds the array.
    serverStatsList.remove(stats);
    ServerStats[] array = new ServerStats[serverStatsList.size()];
    serverStatsList.toArray(array);
    serverStatsArray = array;
  }

  /**
   * Get server name.
   */
  public String getName()
  {
    return name;
  }

  /**
   * Get server ID.
   */
  public int getId()
  {
    // There is no single server behind the combination, so id, host and port are 0, null and 0.
    return 0;
  }

  /**
   * Get host name for server.
   */
  public String getServerName()
  {
    return null;
  }

  /**
   * Get port for server.
   */
  public int getServerPort()
  {
    return 0;
  }

  /**
   * Get start time of earliest started server.
   */
  public long getStartTime()
  {
    // Starting from now makes an empty combination return the current time, and caps any later
    // value at now. Start times 1000 and 2000 with now at 5000 give 1000.
    long time = System.currentTimeMillis();
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      time = Math.min(time, serverStatsArray[n].getStartTime());
    return time;
  }

  /**
   * Get termination time.
   * @return Always -1, combined stats never terminate.
   */
  public long getEndTime()
  {
    return -1;
  }

  /**
   * Test server alive status.
   * @return Always false.
   */
  public boolean isTerminated()
  {
    return false;
  }

  /**
   * Get earliest refresh time of all servers.
   * @return Refresh time in milliseconds since Jan 1, 1970.
   */
  public long getRefreshTimestamp()
  {
    // Same as getStartTime: empty gives now, and values after now are ignored.
    long time = System.currentTimeMillis();
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      time = Math.min(time, serverStatsArray[n].getRefreshTimestamp());
    return time;
  }

  /**
   * Get earliest last activity time of all servers.
   * @return Activity time in milliseconds since Jan 1, 1970.
   */
  public long getLastActivityTime()
  {
    // Same capping at now as getStartTime.
    long time = System.currentTimeMillis();
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      time = Math.min(time, serverStatsArray[n].getLastActivityTime());
    return time;
  }

  /**
   * Get earliest last connect time of all servers.
   * @return Connection attempt time in milliseconds since Jan 1, 1970.
   */
  public long getLastConnectTime()
  {
    // Same capping at now as getStartTime.
    long time = System.currentTimeMillis();
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      time = Math.min(time, serverStatsArray[n].getLastConnectTime());
    return time;
  }

  /**
   * Get number of remote method calls.
   */
  public long getNumMethodCalls()
  {
    // This and the counters below sum over all servers and return 0 when there are none.
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumMethodCalls();
    return num;
  }

  /**
   * Get number of remote constructor calls.
   */
  public long getNumCtorCalls()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumCtorCalls();
    return num;
  }

  /**
   * Get number of remote field reads.
   */
  public long getNumFieldReads()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumFieldReads();
    return num;
  }

  /**
   * Get number of remote field writes.
   */
  public long getNumFieldWrites()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumFieldWrites();
    return num;
  }

  /**
   * Get total of byte lengths of all individual call data.
   */
  public long getNumCallDataBytes()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumCallDataBytes();
    return num;
  }

  /**
   * Get total of byte lengths of all class data sent.
   */
  public long getNumClassDataSent()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumClassDataSent();
    return num;
  }

  /**
   * Get number of garbage collections.
   */
  public long getNumGCs()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumGCs();
    return num;
  }

  /**
   * Get number of global garbage collections.
   */
  public long getGlobalGCs()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getGlobalGCs();
    return num;
  }

  /**
   * Get number of server errors.
   */
  public long getNumErrors()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumErrors();
    return num;
  }

  /**
   * Get the number of currently active remote object proxies.
   */
  public long getNumProxies()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumProxies();
    return num;
  }

  /**
   * Get the total number of (past and present) remote object proxies.
   */
  public long getTotalProxies()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getTotalProxies();
    return num;
  }

  /**
   * Get current number of active threads.
   */
  public long getNumActiveThreads()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumActiveThreads();
    return num;
  }

  /**
   * Get current number of active sessions.
   */
  public long getNumActiveSessions()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumActiveSessions();
    return num;
  }

  /**
   * Get total number of sessions.
   */
  public long getNumSessions()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumSessions();
    return num;
  }

  /**
   * Get number of past threads.
   */
  public long getNumPastThreads()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumPastThreads();
    return num;
  }

  /**
   * Get free memory in bytes.
   */
  public long getFreeMemory()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getFreeMemory();
    return num;
  }

  /**
   * Get heap size in bytes.
   */
  public long getHeapSize()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getHeapSize();
    return num;
  }

  /**
   * Get maximum heap size in bytes.
   */
  public long getMaxHeapSize()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getMaxHeapSize();
    return num;
  }

  /**
   * Get number of killed sessions.
   * @return Number of killed sessions.
   */
  public long getNumKilledSessions()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumKilledSessions();
    return num;
  }

  /**
   * Get number of killed threads.
   * @return Number of killed threads.
   */
  public long getNumKilledThreads()
  {
    long num = 0;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      num += serverStatsArray[n].getNumKilledThreads();
    return num;
  }

  /**
   * Get server status.
   * @return Lowest activity status of all servers, at most 2.
   */
  public int getActivityStatus()
  {
    // Starting at 2 means an empty combination reports 2, and no server can raise the result above
    // 2.
    int status = ACTIVITY_STATUS_INACTIVE_2;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
      status = Math.min(status, serverStatsArray[n].getActivityStatus());
    return status;
  }

  /**
   * Get status string of the server with the lowest activity status.
   * @see #getActivityStatus
   */
  public String getStatusString()
  {
    int status = ACTIVITY_STATUS_INACTIVE_2;
    int index = -1;
    int len = serverStatsArray.length;
    for (int n = 0; n < len; n++)
    {
      // With "<=", the last server holding the lowest status wins a tie. A status above 2 is never
      // picked, so if every server is above 2 the index stays -1.
      if (serverStatsArray[n].getActivityStatus() <= status)
      {
        status = serverStatsArray[n].getActivityStatus();
        index = n;
      }
    }

    if (index >= 0)
      return serverStatsArray[index].getStatusString();

    // Returned when there are no servers or none has a status of 2 or less.
    return "";
  }

  public IRuntimeStats getParentStats()
  {
    return null;
  }

  /**
   * Get level of object in hierarchy with top-level objects being level zero.
   */
  public int getLevel()
  {
    return 0;
  }

  /**
   * Get set of updated SessionStats instances.
   */
  public HashSet getUpdatedSessionStats()
  {
    return updatedSessionStats;
  }

  public CombinedServerStats copy()
  {
    // Shares statsMap and the ServerStats instances with this object. Only the list and array
    // containers are new, so later add or remove on either side does not affect the other.
    CombinedServerStats newStats = new CombinedServerStats(name, statsMap);
    newStats.serverStatsList.addAll(serverStatsList);
    newStats.serverStatsArray = serverStatsArray.clone();
    return newStats;
  }

  public boolean equals(Object o)
  {
    if (o instanceof CombinedServerStats)
    {
      CombinedServerStats stats = (CombinedServerStats)o;
      return name.equals(stats.name);
    }
    else
      return false;
  }

  public int hashCode()
  {
    return name.hashCode();
  }

}
