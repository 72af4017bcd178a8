/*
 * Server-side session for one connected client, built on InterProcessSession. After construction
 * the client authenticates. initialize then binds the session to an application's configuration,
 * picks its class loader and encoding settings, and reports sign-on success. Worker threads are
 * created and destroyed by ID under the session lock, each registered with its own message queue.
 * closeSession folds the session's counters into the server totals, shuts down every worker and
 * tells the application config that the session ended, before the base class closes the
 * connection.
 */
package com.zendazo.server;

import com.zendazo.server.message.Message;
import com.zendazo.server.message.SignOnStatusMessage;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.logging.Level;
import java.util.logging.Logger;

/** Represents the session for a client and a server
 * 
 */
public class ClientSession extends InterProcessSession {
    
    String clientDisplayName;
    JavaServer javaServer;
    AppConfig appConfig;
    ClassLoader sessionClassLoader;
    LinkedList workerThreads;
    /**
     * IDs start at 1 so that 0 can signal failure from createWorkerThread.
     */
    int nextThreadId = 1;
    
    /**
     * Create a message session.
     * @param socket the socket the messages are received on
     */
    public ClientSession(JavaServer javaServer, Socket socket, Logger errorLogger,
    	boolean maintainStringObjectIdentity)
        throws IOException {
            
        super(javaServer, socket, errorLogger, maintainStringObjectIdentity);
        // Session stats report up to the server stats as their parent.
        getSessionStats().setParentStats(javaServer.getServerStats());
            
        this.javaServer = javaServer;
		workerThreads = new LinkedList();
    }
    
    public static ClientSession getClientSession() {
        Thread currentThread = Thread.currentThread();
        if (currentThread instanceof SessionWorkerThread) {
            return ((SessionWorkerThread) currentThread).getClientSession();
        }
        // Only worker threads carry a session; any other thread gets this exception.
        throw new IllegalStateException("getClientSession: not in a SessionWorkerThread");
    }

    public boolean authenticate(String clientSignOnName, String clientCredentials, String appName,
                                int authenticationType)
        throws IOException, SecurityException {

        // A closed session answers sign-on with a no-new-sessions status and returns false; any
        // open session is accepted.
        if (isClosed()) {
        	sendMessage(new SignOnStatusMessage(SignOnStatusMessage.STATUS_NO_NEW_SESSIONS));
        	return false;
        }
        	
        return true;
    }
    
    /** Initialize the session 
     * 
     */
    public void initialize(String clientDisplayName, String appName,
    					   int maxStringEncodeLength,
    					   int maxPrimArrayEncodeLength,
                           boolean maintainStringObjectIdentity,
                           boolean sendStringValueOnFirstRef,
                           boolean encodeAlignedData)
        throws IOException {
        
        if (logger.isLoggable(Level.INFO)) {
            logger.log(Level.INFO, "ClientSession.initialize: appName = "+appName);
        }
        
        if (clientDisplayName != null) {
            this.clientDisplayName = clientDisplayName;
            // For example, a session named S with display name client1 becomes S(client1).
            sessionName += "("+clientDisplayName+")";
        }
        
        appConfig = javaServer.getServerConfig().getAppConfig(appName);
        
        // A shared loader is reused by every session of the application; otherwise each session
        // gets its own fresh loader, so classes loaded from the app's jars are separate per
        // session.
        if (appConfig.getClassLoaderIsShared()) {
        	sessionClassLoader = appConfig.getSharedApplicationClassLoader();
        }
        else {
        	sessionClassLoader = appConfig.makeApplicationClassLoader();
        }        
        
        this.maxStringEncodeLength = maxStringEncodeLength;
        this.maxPrimArrayEncodeLength = maxPrimArrayEncodeLength;
        this.maintainStringObjectIdentity = maintainStringObjectIdentity;
        this.sendStringValueOnFirstRef = sendStringValueOnFirstRef;
        this.encodeAlignedData = encodeAlignedData;
        // Turns on the string lookup that ClientProxyTracker.addProxyReference consults.
        this.readStringValues = true;
        
        // Sign-on success is sent before the application config counts this session.
        sendMessage(new SignOnStatusMessage(SignOnStatusMessage.STATUS_OK, this));
        
        appConfig.sessionStarted(this);
        
        javaServer.getServerStats().addPendingStatusUpdate(getSessionStats());
    }

	public MetadataMap getMetadataMap() {
        if (metadataMap == null) {
            // Fetched lazily for the session's loader; a call made before initialize passes a null
            // loader.
            metadataMap = javaServer.getMetadataMap(sessionClassLoader);
        }
        
        return metadataMap;
	}
	
	public ClassLoader getSessionClassLoader() {
	    return sessionClassLoader;
	}
    
    public synchronized int createWorkerThread(String threadName, ThreadGroup group, boolean isDaemon) {
        
        // appConfig is set only by initialize, so threads cannot be created before sign-on; the
        // client instead gets a not-authorized status and the ID 0.
        if (appConfig == null) {
        	sendMessage(new SignOnStatusMessage(SignOnStatusMessage.STATUS_NOT_AUTHORIZED));
        	return 0;
        }
        
        int threadId = nextThreadId++;
        // For example, the name Main becomes WorkerThreadFor_Main.
        String realThreadName = "WorkerThreadFor_"+threadName;
        SessionWorkerThread thread;
        if (group == null) {
            thread = new SessionWorkerThread(threadId, realThreadName, this);
        }
        else {
            thread = new SessionWorkerThread(threadId, realThreadName, group, this);
        }
		
		if (isDaemon) {
			thread.setDaemon(true);
		}
		
		// The queue is registered before the thread starts, so messages for this ID have a
		// destination from the thread's first moment.
		setThreadMessageQueue(threadId, thread.getMessageQueue());

        workerThreads.add(thread);
        
        thread.start();
        
        getSessionStats().incrNumActiveThreads();
        
        return threadId;
    }
    
    public synchronized void destroyWorkerThread(int threadId) {
        Iterator workerIter = workerThreads.iterator();
        while (workerIter.hasNext()) {
            SessionWorkerThread workerThread = (SessionWorkerThread) workerIter.next();
            // An unknown ID matches nothing and leaves everything unchanged.
            if (workerThread.getThreadId() == threadId) {
            	javaServer.getServerStats().incrPastThreads(1L);
                workerThread.shutDown();
                workerIter.remove();
                getSessionStats().decrNumActiveThreads();
                break;
            }
        }
    }
    
    public synchronized void closeSession(Throwable error) {
    	ServerStats serverStats = javaServer.getServerStats();
    	SessionStats sessionStats = getSessionStats();
    	
    	sessionStats.setEndTime(System.currentTimeMillis());
    	// The end time is set before the pending update is queued, so the update carries it.
    	serverStats.addPendingStatusUpdate(sessionStats);
    	
    	serverStats.incrPastSessions();
    	// Counts every remaining worker as past before the loop below removes them.
    	serverStats.incrPastThreads(workerThreads.size());
    	
    	serverStats.incrPastGCs(sessionStats.getNumGCs());
    	serverStats.incrPastErrors(sessionStats.getNumErrors());
    	serverStats.incrPastMethodCalls(sessionStats.getNumMethodCalls());
    	serverStats.incrPastCtorCalls(sessionStats.getNumCtorCalls());
    	serverStats.incrPastFieldReads(sessionStats.getNumFieldReads());
    	serverStats.incrPastFieldWrites(sessionStats.getNumFieldWrites());
    	serverStats.incrPastCallDataBytes(sessionStats.getNumCallDataBytes());
    	serverStats.incrPastClassDataSent(sessionStats.getNumClassDataSent());
    	serverStats.incrPastNumProxies(sessionStats.getNumProxies());
    	serverStats.incrPastTotalProxies(sessionStats.getTotalProxies());
        Iterator workerIter = workerThreads.iterator();
        while (workerIter.hasNext()) {
            SessionWorkerThread workerThread = (SessionWorkerThread) workerIter.next();
			workerThread.shutDown();
            workerIter.remove();
            
            getSessionStats().decrNumActiveThreads();
        }
        
		// Null when initialize never ran; otherwise this call may make the app config run its
		// handler's clean-up and release itself.
		if (appConfig != null) {
			appConfig.sessionEnded(this);
		}
		
		// The base close runs last, after the threads and the app bookkeeping are finished.
		super.closeSession(error);
    }
	
	protected synchronized SessionWorkerThread[] getWorkerThreads() {
		// Copied under the session lock, so callers iterate a snapshot while threads are created
		// or destroyed.
		SessionWorkerThread[] array = new SessionWorkerThread[workerThreads.size()];
		workerThreads.toArray(array);
		return array;
	}

    protected Message readMessage(DataInputStream input) throws IOException {
		//Check if we should do a GC
		javaServer.checkForGC();
        
        return super.readMessage(input);
    }
}
