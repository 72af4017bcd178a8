/*
 * Server-wide statistics, extending the per-unit view with connection and session counts, heap and
 * memory figures, killed sessions and threads, global GCs and the set of updated session stats.
 */
package com.zendazo.server;

import java.util.HashSet;

public interface IServerStats extends IRuntimeStats {

	
	public long getLastConnectTime();

	public long getNumActiveSessions();
	
	public long getNumSessions();
	
	public long getFreeMemory();
	
	public long getHeapSize();
	
	public long getMaxHeapSize();
	
	public long getNumKilledSessions();
	
	public long getNumKilledThreads();
	
	public long getGlobalGCs();
		
	public HashSet getUpdatedSessionStats();
}
