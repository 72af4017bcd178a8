/*
 * Serializable record of a process's lifetime and activity: start, end and last-activity times;
 * call, field, error and byte counters; and proxy totals. An optional parent supplies the server
 * name and port. An endTime of -1 marks a running process, so isTerminated and getStatusString
 * depend on setEndTime. Equality uses the concrete class, id and name.
 */
package com.zendazo.server;

import java.io.Serializable;

public abstract class RuntimeStats
    implements IRuntimeStats, Serializable
{

    /**
     * May be null, in which case the server name and port getters return null and 0.
     */
    private IRuntimeStats parentStats;              /* parent runtime stats */

    private final String name;                      /* process name */
    private final int id;                           /* process ID */

    private int activityStatus;                     /* activity status */
    private long startTime;                         /* process start time */
    private long endTime;                           /* process end time */
    private long lastActivityTime;                  /* timestamp of most recent activity */
    private long numGCs;                            /* # garbage collection calls */
    private long numMethodCalls;                    /* # method calls target class */
    private long numCtorCalls;                      /* # constructor calls */
    private long numFieldReads;                     /* # remote field reads */
    private long numFieldWrites;                    /* # remote field writes */
                
    private long numErrors;                         /* # remote method errors */
    private long numCallDataBytes;                  /* # bytes of call data */
    private long numClassDataSent;                  /* # bytes class data sent */
    
    private long numProxies;                        /* # current proxies */
    private long totalProxies;                      /* # total proxies */

    private long refreshTimestamp;
    
    /**
     * Transient, so it is not serialized and reads back as false after deserialization.
     */
    private transient boolean pendingNotification;

    
    /* constructors */
    protected RuntimeStats(String name, int id)
    {
        this(name, id, null);
    }

    /**
     * Start and last-activity times share one clock reading, the status starts as
     * ACTIVITY_STATUS_ACTIVE, and an endTime of -1 means not yet terminated.
     */
    protected RuntimeStats(String name, int id, IRuntimeStats parentStats)
    {
        this.name = name;
        this.id = id;
        this.parentStats = parentStats;
        this.startTime = System.currentTimeMillis();
        this.lastActivityTime = this.startTime;
        this.activityStatus = ACTIVITY_STATUS_ACTIVE;
        this.endTime = -1;
    }
    

    /* IRuntimeStats methods */
    public String getName() { return name; }
    public int getId() { return id; }
    public String getServerName() { return (parentStats != null) ? parentStats.getServerName() : null; }
    public int getServerPort() { return (parentStats != null) ? parentStats.getServerPort() : 0; }
    public long getStartTime() { return startTime; }
    public void setStartTime(long startTime) { this.startTime = startTime; }
    public long getEndTime() { return endTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    /**
     * Because -1 is the running marker, setEndTime(-1) makes a stopped process report as running
     * again.
     */
    public boolean isTerminated() { return (endTime != -1); }
    public long getLastActivityTime() { return lastActivityTime; }
    /**
     * Takes no value; stamps the current wall-clock time.
     */
    public void setLastActivityTime() { this.lastActivityTime = System.currentTimeMillis(); }
    public long getNumMethodCalls() { return numMethodCalls; }
    public void incrNumMethodCalls() { numMethodCalls++; }
    public long getNumCtorCalls() { return numCtorCalls; }
    public void incrNumCtorCalls() { numCtorCalls++; }
    public long getNumFieldReads() { return numFieldReads; }
    public void incrNumFieldReads() { numFieldReads++; }
    public long getNumFieldWrites() { return numFieldWrites; }
    public void incrNumFieldWrites() { numFieldWrites++; }
    public long getNumCallDataBytes() { return numCallDataBytes; }
    /**
     * Adds an int count to a long total, so the sum does not wrap at the int range.
     */
    public void incrNumCallDataBytes(int count) { numCallDataBytes += count; }
    public long getNumClassDataSent() { return numClassDataSent; }
    public void incrNumClassDataSent(int count) { numClassDataSent += count; }
    public long getNumGCs() { return numGCs; }
    public void incrNumGCs() { numGCs++; }
    public long getNumErrors() { return numErrors; }
    public void incrNumErrors() { numErrors++; }
    public long getNumProxies() { return numProxies; }
    public void setNumProxies(long numProxies) { this.numProxies = numProxies; }
    public long getTotalProxies() { return totalProxies; }
    public void setTotalProxies(long totalProxies) { this.totalProxies = totalProxies; }
    public IRuntimeStats getParentStats() { return this.parentStats; }

    public void setParentStats(IRuntimeStats parentStats)
    {
        this.parentStats = parentStats;
    }

    public boolean isPendingNotification()
    {
        return pendingNotification;
    }
    
    public void setPendingNotification(boolean pendingNotification)
    {
        this.pendingNotification = pendingNotification;
    }
    
    public int getActivityStatus()
    {
        return activityStatus;
    }

    public void setActivityStatus(int activityStatus)
    {
        this.activityStatus = activityStatus;
    }

    public long getRefreshTimestamp()
    {
        return refreshTimestamp;
    }

    public void setRefreshTimestamp(long refreshTimestamp)
    {
        this.refreshTimestamp = refreshTimestamp;
    }

    /**
     * Termination wins over activity status. ACTIVITY_STATUS_INACTIVE_2 is tested before
     * ACTIVITY_STATUS_INACTIVE_1, and any other status value reads as Active. For example, a
     * process with endTime set and status ACTIVITY_STATUS_INACTIVE_2 reports Terminated.
     */
    public String getStatusString()
    {
        return isTerminated() ? "Terminated" :
            ((activityStatus == ACTIVITY_STATUS_INACTIVE_2) ? "Inactive > 60 seconds" :
             ((activityStatus == ACTIVITY_STATUS_INACTIVE_1) ? "Inactive > 10 seconds" :
              "Active"));
    }
    
    public String toString()
    {
        return "<" + getClass().getName() + " name="
            + name
            + " id=" + id
            + " status=" + getStatusString()
            + ">";
    }

    /**
     * Hashes the name only, which stays consistent with equals because equal objects always share
     * a name.
     */
    public int hashCode()
    {
        return name.hashCode();
    }

    /**
     * Requires the exact same runtime class, so instances of two different subclasses with the
     * same id and name are not equal; counters and times are ignored.
     */
    public boolean equals(Object object)
    {
        if (object != null && this.getClass() == object.getClass())
        {
            RuntimeStats rts = (RuntimeStats) object;
            return ((this.id == rts.id) &&
                    (this.name.equals(rts.name)));
        }
        else
        {
            return false;
        }
    }
    
}
