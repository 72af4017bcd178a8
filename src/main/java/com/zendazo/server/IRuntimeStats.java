/*
 * Read-only view of the counters and timing for one monitored unit: its name and ID, server
 * identity, start and end times, activity, and counts of calls, field accesses, data, proxies,
 * GCs, errors and threads. getParentStats links these views into a chain, as ClientSession does
 * when it sets the server stats as its session stats' parent.
 */
package com.zendazo.server;

public interface IRuntimeStats {
	
	/**
	 * Activity status values returned by getActivityStatus.
	 */
	static public final int ACTIVITY_STATUS_ACTIVE = 0;
	static public final int ACTIVITY_STATUS_INACTIVE_1 = 1;
	static public final int ACTIVITY_STATUS_INACTIVE_2 = 2;

	public abstract String getName();
	
	public abstract int getId();
	
	public abstract String getServerName();
	
	public abstract int getServerPort();
			
	public abstract long getStartTime();
	
	public abstract long getEndTime();
	
	public abstract boolean isTerminated();
	
	public abstract long getRefreshTimestamp();
	
	public abstract long getLastActivityTime();
	
	public abstract long getNumMethodCalls();
	
	public abstract long getNumCtorCalls();
	
	public abstract long getNumFieldReads();
	
	public abstract long getNumFieldWrites();
	
	public abstract long getNumCallDataBytes();
	
	public abstract long getNumClassDataSent();
	
	public abstract long getNumGCs();
	
	public abstract long getNumErrors();
	
	public abstract long getNumProxies();
	
	public abstract long getTotalProxies();
	
	public abstract long getNumActiveThreads();
	
	public abstract long getNumPastThreads();
	
	public abstract int getActivityStatus();
	
	public abstract String getStatusString();
		
	public abstract IRuntimeStats getParentStats();
	
	public int getLevel();
}
