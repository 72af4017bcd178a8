/*
 * Runs one side of a framed, message-based connection over a socket, where each message is an int
 * type code and a body, sent as a 4-byte length plus a payload padded to a multiple of 4. A sender
 * thread encodes and writes queued messages, and a reader thread reads frames and decodes them
 * through readMessage. Thread-bound replies go into the per-thread MessageQueue that a waiting
 * caller blocks on, and session-wide messages are handled on the reader thread itself. Ordinary
 * threads get a thread id through a request and reply with the remote side, keyed first by a
 * temporary negative id. The session also tracks object and class ids, statistics, and garbage
 * collections sensed through a weak reference.
 */
package com.zendazo.server;

import com.zendazo.server.message.ClassInfoRequestMessage;
import com.zendazo.server.message.ClassInfoResponseMessage;
import com.zendazo.server.message.ConstructorCallMessage;
import com.zendazo.server.message.ConstructorReturnMessage;
import com.zendazo.server.message.DropObjectRefsMessage;
import com.zendazo.server.message.GetFieldRequestMessage;
import com.zendazo.server.message.GetFieldResponseMessage;
import com.zendazo.server.message.MemberIdsAssignmentMessage;
import com.zendazo.server.message.MemberIdsRequestMessage;
import com.zendazo.server.message.Message;
import com.zendazo.server.message.MessageTypes;
import com.zendazo.server.message.MethodCallMessage;
import com.zendazo.server.message.MethodReturnMessage;
import com.zendazo.server.message.SessionMessage;
import com.zendazo.server.message.SessionTerminatedMessage;
import com.zendazo.server.message.SetFieldRequestMessage;
import com.zendazo.server.message.SetFieldResponseMessage;
import com.zendazo.server.message.SignOnMessage;
import com.zendazo.server.message.SignOnStatusMessage;
import com.zendazo.server.message.ThreadIdAssignmentMessage;
import com.zendazo.server.message.ThreadIdRequestMessage;
import com.zendazo.server.message.ThreadInitSignOnMessage;
import com.zendazo.server.message.ThreadMessage;
import com.zendazo.server.message.ThreadTerminatedMessage;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.util.IExpire;
import com.zendazo.util.IntHashMap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class InterProcessSession
implements IMessageQueueOwner, IExpire {

	/**
	 * Class-wide counter that gives sessions the ids 1, 2, 3 and so on, in the order they are
	 * constructed.
	 */
	private static int nextSessionId = 1;
	// shared by all the threads of the session, which each lock only their own thread object
	private Map threadToIdMap = Collections.synchronizedMap(new WeakHashMap());
	/**
	 * Static per-thread slot, so a thread keeps one global id string across every session it
	 * touches, and the first session to ask on that thread fixes the string.
	 */
	private static ThreadLocal GLOBAL_THREAD_ID = new ThreadLocal();
	/**
	 * Fake ids come from decrementAndGet, so the first is -2 and the next -3. The value -1 is
	 * never issued, which is why getThreadIdOfCurrentThread can use it to mean no mapping.
	 */
	private AtomicInteger nextFakeThreadId = new AtomicInteger(-1);
	private AtomicInteger nextGlobalThreadIdCounter = new AtomicInteger(1);

	String sessionName;
	int sessionId;
	ObjectIdMap objectIdMap;
	boolean closed;
	Socket connection;
	DataInputStream input;
	DataOutputStream output;
	MessageReaderThread messageReaderThread;
	MessageSenderThread messageSenderThread;
	IntHashMap threadToQueueMap;
	IntHashMap threadToOutgoingRequestQueueMap;
	IntHashMap foreignThreadIdMap;
	HashSet threadQueues, outgoingRequestQueues;
	MetadataMap metadataMap;
	RemoteMetadata remoteMetadata;
	/**
	 * One bit per class id, set by recordClassInfoSent and read by wasClassInfoSent, so each
	 * class's info need only be sent once per session.
	 */
	BitSet sentClassInfo;
	int maxStringEncodeLength, maxPrimArrayEncodeLength;
	boolean maintainStringObjectIdentity, sendStringValueOnFirstRef, readStringValues;
	ClientProxyTracker proxyTracker;
	Logger logger;
	ISessionListener sessionListener;
	IdGenerator idGen;
	boolean encodeAlignedData;
	SessionStats sessionStats;
	/**
	 * weakSelfReference lets other code refer to the session without keeping it alive. gcWatcher
	 * only ever refers to a throwaway object and is used to sense garbage collections.
	 */
	WeakReference gcWatcher, weakSelfReference;

	
	public InterProcessSession(ISessionListener sessionListener, Socket connection, Logger logger,
			boolean maintainStringObjectIdentity) throws IOException {

		weakSelfReference = new WeakReference(this);
		sessionId = nextSessionId++;
		// The 8192 passed here is the same offset that getTotalProxyCount subtracts.
		idGen = new IdGenerator.SimpleIdGenerator(8192);

		this.connection = connection;
		this.logger = logger;
		this.sessionListener = sessionListener;

		objectIdMap = new ObjectIdMap(idGen);
		remoteMetadata = new RemoteMetadata();
		this.maintainStringObjectIdentity = maintainStringObjectIdentity;

		encodeAlignedData = true;
		sendStringValueOnFirstRef = false;
		readStringValues = false;
		// Default limits of 64 for encoding strings and primitive arrays; the setters below change
		// them.
		maxStringEncodeLength = 64;
		maxPrimArrayEncodeLength = 64;

		// The name uses the identity hash in base 32, e.g. a hash of 1000 (31*32+8) gives
		// "Session-v8".
		sessionName = "Session-" + Integer.toString(System.identityHashCode(this), 32);
		// Both streams wrap the socket once. In this code only the reader thread reads input and
		// only the sender thread writes output.
		input = new DataInputStream(connection.getInputStream());
		output = new DataOutputStream(connection.getOutputStream());
		// The threads are only constructed here; nothing is read or written until start() runs
		// them.
		messageReaderThread = new MessageReaderThread(this, sessionName);
		messageSenderThread = new MessageSenderThread(this, this, sessionName);
		threadQueues = new HashSet();
		outgoingRequestQueues = new HashSet();
		sentClassInfo = new BitSet();
		threadToQueueMap = new IntHashMap();
		foreignThreadIdMap = new IntHashMap();
		threadToOutgoingRequestQueueMap = new IntHashMap();
		sessionStats = new SessionStats(this);
		proxyTracker = null;
	}

	public void start() {

		messageSenderThread.start();
		messageReaderThread.start();
	}

	public void sendMessage(Message message) {
		// Only enqueues the message. Encoding and writing happen later on the sender thread, so an
		// encoding failure closes the session there instead of throwing here.
		messageSenderThread.addMessage(message);
	}

	public String getSessionName() {
		return sessionName;
	}

	public int getSessionId() {
		return sessionId;
	}

	public boolean getEncodeAlignedData() {
		return encodeAlignedData;
	}

	public void closeSession(Throwable t) {

		// closed is set first because the reader's and sender's error handlers check it. Failures
		// caused by this shutdown, such as the read broken by closing the socket, therefore don't
		// call closeSession again.
		closed = true;
		// A null cause means a normal close, logged at INFO; otherwise the cause is logged at
		// WARNING.
		if (t != null) {
			logger.log(Level.WARNING, "closing ClientSession " + sessionName, t);
		}
		else if (logger.isLoggable(Level.INFO)) {
			logger.info("closing ClientSession " + sessionName);
		}
		messageReaderThread.interrupt();
		messageSenderThread.shutDown();
		try {
			// Closing the socket unblocks the reader's pending read. Errors from close are ignored
			// because the session is ending anyway.
			connection.close();
		} catch (IOException ex) {
		}
		// Wakes any thread waiting on the monitor of a message queue or outgoing request queue, so
		// none stays parked on a session that has closed.
		for (Iterator it = threadQueues.iterator(); it.hasNext();) {
			MessageQueue msgQueue = (MessageQueue) it.next();
			synchronized (msgQueue) {
				msgQueue.notifyAll();
			}
		}
		for (Iterator it = outgoingRequestQueues.iterator(); it.hasNext();) {
			OutgoingRequestQueue queue = (OutgoingRequestQueue) it.next();
			synchronized (queue) {
				queue.notifyAll();
			}
		}
		// The listener is told last, after the threads have been stopped and the socket closed.
		if (sessionListener != null) {
			sessionListener.sessionEnded(this);
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * isClosed, isTerminated and isExpired all report the same flag, so the session counts as
	 * expired exactly when it is closed.
	 */
	public boolean isTerminated() {
		return closed;
	}

	public boolean isExpired() {
		return closed;
	}

	protected Socket getSocket() {
		return connection;
	}

	private ClientProxyTracker getProxyTracker() {
		// Created lazily on first use.
		if (proxyTracker == null) {
			proxyTracker = new ClientProxyTracker(this);
		}
		return proxyTracker;
	}

	public synchronized Proxy addProxyReference(Proxy proxy) {
		return getProxyTracker().addProxyReference(proxy, true);
	}

	public Proxy addProxyReference(Proxy proxy, boolean isClientProxy) {
		return getProxyTracker().addProxyReference(proxy, isClientProxy);
	}

	public Proxy getStringProxy(String strVal) {
		return getProxyTracker().getStringProxy(strVal);
	}

	/**
	 * Returns its argument unchanged.
	 */
	public static String getStringValue(String str) {
		return str;
	}

	public synchronized void processDroppedProxyReferences() {
		getProxyTracker().processDroppedProxyReferences();
	}

	protected Message readMessage(DataInputStream dataIn) throws IOException {

		Message message = null;

		// Every message body starts with an int type code, and the switch uses it to pick the
		// message class to decode.
		int code = dataIn.readInt();
		if (logger.isLoggable(Level.FINEST)) {
			logger.finest("reading message in " + sessionName);
		}
		switch (code) {

			case MessageTypes.SIGN_ON:
				message = new SignOnMessage();
				break;
			case MessageTypes.SIGN_ON_STATUS:
				message = new SignOnStatusMessage();
				break;
			case MessageTypes.THREAD_ID_REQUEST:
				message = new ThreadIdRequestMessage();
				break;
			case MessageTypes.THREAD_ID_ASSIGNMENT:
				message = new ThreadIdAssignmentMessage();
				break;
			case MessageTypes.THREAD_TERMINATED:
				message = new ThreadTerminatedMessage();
				break;
			case MessageTypes.SESSION_TERMINATED:
				message = new SessionTerminatedMessage();
				break;
			case MessageTypes.DROP_OBJECT_REFS:
				message = new DropObjectRefsMessage();
				break;
			case MessageTypes.CLASS_INFO_REQUEST:
				message = new ClassInfoRequestMessage();
				break;
			case MessageTypes.CLASS_INFO_RESPONSE:
				message = new ClassInfoResponseMessage();
				break;
			case MessageTypes.MEMBER_IDS_REQUEST:
				message = new MemberIdsRequestMessage();
				break;
			case MessageTypes.MEMBER_IDS_ASSIGNMENT:
				message = new MemberIdsAssignmentMessage();
				break;
			case MessageTypes.METHOD_CALL:
				message = new MethodCallMessage();
				break;
			case MessageTypes.METHOD_RETURN:
				message = new MethodReturnMessage();
				break;
			case MessageTypes.GET_FIELD_REQUEST:
				message = new GetFieldRequestMessage();
				break;
			case MessageTypes.GET_FIELD_RESPONSE:
				message = new GetFieldResponseMessage();
				break;
			case MessageTypes.SET_FIELD_REQUEST:
				message = new SetFieldRequestMessage();
				break;
			case MessageTypes.SET_FIELD_RESPONSE:
				message = new SetFieldResponseMessage();
				break;
			case MessageTypes.CONSTRUCTOR_CALL:
				message = new ConstructorCallMessage();
				break;
			case MessageTypes.CONSTRUCTOR_RETURN:
				message = new ConstructorReturnMessage();
				break;
			case MessageTypes.THREAD_INIT_SIGN_ON:
				message = new ThreadInitSignOnMessage();
				break;

			// An unknown code yields null and its body is not decoded; the reader thread skips
			// null messages.
			default:
				logger.severe("readMessage: Unknown message type: " + code);
		}

		if (message != null) {

			message.decodeFromStream(dataIn);
			if (logger.isLoggable(Level.FINER)) {
				logger.finer("Read message: " + message);
			}
		}

		// update timestamp & GCWatcher
		setLastActivityTime();
		// Activity time and the GC watcher are updated on every read, even for unknown codes. The
		// result of resetGCWatcher is ignored here, so a collection first noticed by this call is
		// never counted by checkGCWatcher.
		resetGCWatcher();

		return message;
	}

	private OutgoingRequestQueue getOutgoingRequestQueue(int threadId, boolean autoCreate) {

		OutgoingRequestQueue queue = (OutgoingRequestQueue) threadToOutgoingRequestQueueMap.get(threadId);
		// Created lazily per thread id and also added to outgoingRequestQueues, so closeSession
		// can wake whoever waits on it.
		if (queue == null && autoCreate) {

			queue = new OutgoingRequestQueue(this);
			threadToOutgoingRequestQueueMap.put(threadId, queue);
			outgoingRequestQueues.add(queue);
		}
		return queue;
	}

	public void addPendingOutgoingRequest(OutgoingRequest request, int threadId) {
		getOutgoingRequestQueue(threadId, true).addRequest(request);
	}

	public boolean processNextOutgoingRequest(int threadId) {
		return getOutgoingRequestQueue(threadId, true).processNextRequest();
	}

	protected MessageQueue getMessageQueue(int threadId) {
		// The threadToQueueMap monitor guards both the map and the threadQueues set.
		synchronized (threadToQueueMap) {
			return (MessageQueue) threadToQueueMap.get(threadId);
		}
	}

	protected void setThreadMessageQueue(int threadId, MessageQueue msgQueue) {

		synchronized (threadToQueueMap) {
			threadToQueueMap.put(threadId, msgQueue);
			threadQueues.add(msgQueue);
		}
	}

	protected void unsetThreadMessageQueue(int threadId) {

		synchronized (threadToQueueMap) {
			// The nested lock on the same monitor is reentrant. The queue is fetched before
			// removal so it can also be dropped from threadQueues.
			MessageQueue msgQueue = getMessageQueue(threadId);
			threadToQueueMap.remove(threadId);
			if (msgQueue != null) {
				threadQueues.remove(msgQueue);
			}
		}
	}

	public int getProxyCount() {
		return objectIdMap.size();
	}

	public int getTotalProxyCount() {
		// Subtracts the 8192 the constructor gives the id generator, e.g. a highest id of 8200
		// gives 8.
		return objectIdMap.getHighestObjectId() - 8192;
	}

	public synchronized int getObjectId(Object obj) {
		return getObjectId(obj, true);
	}

	public synchronized int getObjectId(Object obj, boolean createIfNone) {
		return objectIdMap.getObjectId(obj, createIfNone);
	}

	public synchronized int getObjectIdRefCount(int objectId) {
		return objectIdMap.getObjectIdRefCount(objectId);
	}

	public synchronized int getClassId(Class clazz) {
		return getMetadataMap().getClassInfo(clazz).getClassId();
	}

	public synchronized Object getObjectById(int objectId) {

		// Object ids and class ids are looked up through one call: if no object has the id, it is
		// tried as a class id.
		Object obj = objectIdMap.getObjectById(objectId);
		if (obj == null) {
			obj = getMetadataMap().getClassById(objectId);
		}
		return obj;
	}

	public synchronized void dropObjectRefs(int[] ids, int[] refCounts) {

		// The arrays are parallel, with ids[i] paired with refCounts[i]. Lengths are checked
		// before delegating, so a mismatch changes nothing.
		if (ids.length != refCounts.length) {
			throw new IllegalArgumentException("different number of objects and ref-counts");
		}
		objectIdMap.dropObjectRefs(ids, refCounts);
	}

	public MetadataMap getMetadataMap() {

		if (metadataMap == null) {
			// Built on first call, using the class loader of the concrete subclass.
			metadataMap = new MetadataMap(getClass().getClassLoader(), logger);
		}
		return metadataMap;
	}

	public RemoteMetadata getRemoteMetadata() {
		return remoteMetadata;
	}

	public int getRemoteMemberId(String className, String memberName) {
		return remoteMetadata.getMemberId(className, memberName);
	}

	public void setupRemoteMemberIds(String className, String[] memberNames) {
		setupRemoteMemberIds(className, memberNames, 0);
	}

	public void setupRemoteMemberIds(String className, String[] memberNames, int threadId) {

		// The names are registered locally first, and only those the remote side has not yet
		// assigned ids for are requested.
		remoteMetadata.preregisterMembers(className, memberNames);
		String[] regMem = remoteMetadata.getUnregisteredMembers(className);
		// A threadId of 0 means the current thread. Resolving it may itself block for a thread-id
		// round trip on that thread's first call.
		if (threadId == 0) {
			threadId = getCurrentThreadId();
		}
		sendMessage(new MemberIdsRequestMessage(threadId, getForeignThreadId(threadId), className, 0, regMem));

		// Blocks on this thread's queue for the reply, whose processing records the ids. An
		// IOException there is logged, not thrown, so callers cannot assume the ids were assigned.
		MemberIdsAssignmentMessage memMsg = (MemberIdsAssignmentMessage) getMessage(threadId);
		if (memMsg != null) {
			try {
				memMsg.processMessage(this);
			} catch (IOException ioe) {
				logger.log(Level.WARNING, "## Unable to get member-ids for class " + className, ioe);
			}
		}
	}

	public Message getMessage() {
		// Uses the current thread's mapped id without requesting one. A thread with no mapping
		// gives -1, which has no queue, so getMessage throws IllegalStateException.
		return getMessage(getThreadIdOfCurrentThread());
	}

	public Message getMessage(int threadId) {

		MessageQueue queue = getMessageQueue(threadId);
		if (queue == null) {
			IllegalStateException ex = new IllegalStateException("No MessageQueue for thread " + threadId + " in " + this);
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			throw ex;
		}
		return (Message) queue.getMessage();
	}

	public int getCurrentThreadId() {
		return getAssignedThreadId(Thread.currentThread());
	}

	public long getForeignThreadId(int threadId) {

		Long foreignId = (Long) foreignThreadIdMap.get(threadId);
		// 0 when no foreign id was recorded for the thread.
		return foreignId == null ? 0L : foreignId.longValue();
	}

	public int getAssignedThreadId(Thread thread) {

		int threadId;
		// These threads cannot wait here: a blocked reader would wait for a reply only it can
		// deliver, and a blocked sender could not send the request.
		if (thread == messageSenderThread || thread == messageReaderThread) {
			throw new IllegalThreadStateException("ERROR: Cannot get assigned thread-id for the internal message-processing threads");
		}

		// Worker threads carry their own id, so there is no map lookup, locking or round trip.
		if (thread instanceof SessionWorkerThread) {
			return ((SessionWorkerThread) thread).getThreadId();
		}

		// Locking the thread object rather than the session keeps concurrent calls for the same
		// thread from sending two requests, while different threads can request ids in parallel.
		synchronized (thread) {

			Integer threadIdObj = (Integer) threadToIdMap.get(thread);

			MessageQueue msgQueue = null;
			if (threadIdObj == null) {

				if (logger.isLoggable(Level.CONFIG)) {
					logger.config("Setting up to get thread-id for " + thread.getName());
				}
				// assign temporary fake thread-id (-ve) and setup MsgQueue
				msgQueue = new MessageQueue(this);
				// The queue registered under the negative fake id is where the waiting thread
				// takes its reply from while its real id is still unknown.
				threadId = nextFakeThreadId.decrementAndGet();
				threadIdObj = new Integer(threadId);
				threadToIdMap.put(thread, threadIdObj);
				setThreadMessageQueue(threadId, msgQueue);
			}
			// else we already asked remote side for thread-id

			threadId = threadIdObj.intValue();

			// When the thread was already mapped, reuse the queue registered under that id.
			if (msgQueue == null) { // true only if entry already in threadToIdMap (i.e., already requested)
				msgQueue =  getMessageQueue(threadId);
			}

			// Example of a plain thread's first call: it gets fake id -2, sends the request with
			// -2 and waits on its queue. The queue is then moved from -2 to the assigned id, say
			// 7, and the map now holds 7, so later calls skip this block.
			if (threadId < 0) { // ...fake or unassigned yet?

				// send ThreadIdRequestMessage to remote side
				String globThreadId = getGlobalThreadIdOfCurrentThread();
				// The request carries the thread's name, its global id and its fake id.
				sendMessage(new ThreadIdRequestMessage(thread.getName(), null, globThreadId, threadId, 0L));
				ThreadIdAssignmentMessage assignMsg = (ThreadIdAssignmentMessage) msgQueue.getMessage();
				// The queue is re-keyed: it is removed under the fake id and, once the map holds
				// the assigned id, added again under that id, so later messages for that id reach
				// the same queue.
				unsetThreadMessageQueue(threadId);

				threadId = assignMsg.getAssignedThreadId();
				// Kept so outgoing requests can quote it through getForeignThreadId.
				foreignThreadIdMap.put(threadId, new Long(assignMsg.getForeignThreadId()));
				threadIdObj = new Integer(threadId);
				threadToIdMap.put(thread, threadIdObj);
				setThreadMessageQueue(threadId, msgQueue);
				if (logger.isLoggable(Level.CONFIG)) {
					logger.config("Assigning thread-id " + thread.getName() + "=" + threadId);
				}
			}
		}
		return threadId;
	}

	public int getThreadIdOfCurrentThread() {

		// A plain map read that never contacts the remote side; -1 when the thread has no id.
		Integer threadIdObj = (Integer) threadToIdMap.get(Thread.currentThread());
		return threadIdObj == null ? -1 : threadIdObj.intValue();
	}

	public void setThreadIdOfCurrentThread(int threadId) {
		// Overwrites the mapping without touching message queues; a queue must be registered for
		// the id separately if messages are to arrive for it.
		threadToIdMap.put(Thread.currentThread(), new Integer(threadId));
	}

	public String getGlobalThreadIdOfCurrentThread() {

		String globId = (String) GLOBAL_THREAD_ID.get();
		// Built once per thread and cached in the static ThreadLocal. It joins the local address,
		// port, session name, session id and this session's counter, which then advances.
		if (globId == null) {

			globId = connection.getLocalAddress() + ":" + connection.getLocalPort() + ":" + sessionName + ":" + sessionId + ":" + nextGlobalThreadIdCounter.getAndIncrement();
			GLOBAL_THREAD_ID.set(globId);
		}
		return globId;
	}

	public void setGlobalThreadIdOfCurrentThread(String globThreadId) {
		GLOBAL_THREAD_ID.set(globThreadId);
	}

	public Logger getLogger() {
		return logger;
	}

	public IdGenerator getIdGenerator() {
		return idGen;
	}

	public boolean wasClassInfoSent(int clsId) {
		// A class id never recorded returns false.
		return sentClassInfo.get(clsId);
	}

	public void recordClassInfoSent(int clsId) {
		sentClassInfo.set(clsId);
	}

	public SessionStats getSessionStats() {
		return sessionStats;
	}

	public long getLastActivityTime() {
		return sessionStats.getLastActivityTime();
	}

	public void setLastActivityTime() {
		sessionStats.setLastActivityTime();
	}

	public long getNumGCs() {
		return sessionStats.getNumGCs();
	}

	public void incrNumGCs() {
		sessionStats.incrNumGCs();
	}

	public long getNumErrors() {
		return sessionStats.getNumErrors();
	}

	public void incrNumErrors() {
		sessionStats.incrNumErrors();
	}

	public long getNumMethodCalls() {
		return sessionStats.getNumMethodCalls();
	}

	public void incrNumMethodCalls() {
		sessionStats.incrNumMethodCalls();
	}

	public long getNumCtorCalls() {
		return sessionStats.getNumCtorCalls();
	}

	public void incrNumCtorCalls() {
		sessionStats.incrNumCtorCalls();
	}

	public long getNumFieldReads() {
		return sessionStats.getNumFieldReads();
	}

	public void incrNumFieldReads() {
		sessionStats.incrNumFieldReads();
	}

	public long getNumFieldWrites() {
		return sessionStats.getNumFieldWrites();
	}

	public void incrNumFieldWrites() {
		sessionStats.incrNumFieldWrites();
	}

	public long getNumCallDataBytes() {
		return sessionStats.getNumCallDataBytes();
	}

	public void incrNumCallDataBytes(int num) {
		sessionStats.incrNumCallDataBytes(num);
	}

	public long getNumClassDataSent() {
		return sessionStats.getNumClassDataSent();
	}

	public void incrNumClassDataSent(int num) {
		sessionStats.incrNumClassDataSent(num);
	}

	public long getNumProxies() {
		return sessionStats.getNumProxies();
	}

	public void setNumProxies(int num) {
		sessionStats.setNumProxies(num);
	}

	public long getTotalProxies() {
		return sessionStats.getTotalProxies();
	}

	public void setTotalProxies(int num) {
		sessionStats.setTotalProxies(num);
	}

	// returns true if GCWatcher gc'ed (or not yet created)
	public boolean resetGCWatcher() {

		// A WeakReference to an object nothing else refers to is cleared once the collector runs.
		// Finding it cleared therefore means at least one collection since the last reset, but
		// several collections still count as one.
		if (gcWatcher == null || gcWatcher.get() == null) {
			gcWatcher = new WeakReference(new Object());
			return true;
		}
		return false;
	}

	public void checkGCWatcher() {
		// Counts a collection only when the watcher was found cleared, or had never been created,
		// so the first call also counts.
		if (resetGCWatcher()) {
			incrNumGCs();
		}
	}

	public WeakReference getWeakReference() {
		return weakSelfReference;
	}

	public int getMaxStringEncodeLength() {
		return maxStringEncodeLength;
	}

	public void setMaxStringEncodeLength(int maxStrLen) {
		maxStringEncodeLength = maxStrLen;
	}

	public int getMaxPrimitiveArrayEncodeLength() {
		return maxPrimArrayEncodeLength;
	}

	public void setMaxPrimitiveArrayEncodeLength(int maxPrimArrayLen) {
		maxPrimArrayEncodeLength = maxPrimArrayLen;
	}

	// inner class and util methods

	static class MessageReaderThread extends Thread {

		/**
		 * One buffer is reused for every message and only replaced when a frame is larger. The
		 * stream wrappers are rebuilt with it because they are bound to the array.
		 */
		byte[] msgBuf;
		ByteArrayInputStream messageBufferInput;
		DataInputStream messageDataInput;
		private final InterProcessSession session;

		MessageReaderThread(InterProcessSession session, String sessionName) {

			super(sessionName + ".MessageReaderThread");
			this.session = session;
			msgBuf = new byte[1024];
			messageBufferInput = new ByteArrayInputStream(msgBuf);
			messageDataInput = new DataInputStream(messageBufferInput);
			setPriority(NORM_PRIORITY + 1);
		}

		public void run() {

			// Each frame is a 4-byte length followed by that many bytes, read until the session
			// closes.
			while (!session.closed) {
				int msgSize = -1;
				try {

					msgSize = session.input.readInt();
					if (msgSize < 0) {
						throw new IOException("Invalid message size: " + msgSize);
					}
					if (msgSize > msgBuf.length) {

						// Grows by doubling until the frame fits, e.g. 1024 with msgSize 3000
						// becomes 2048, then 4096. Once the size passes Integer.MAX_VALUE / 2 it
						// jumps straight to msgSize so the doubling cannot overflow.
						int sz = msgBuf.length > Integer.MAX_VALUE / 2 ? msgSize : msgBuf.length * 2;
						while (sz < msgSize) {
							sz = sz > Integer.MAX_VALUE / 2 ? msgSize : sz * 2;
						}
						msgBuf = new byte[sz];
						messageBufferInput = new ByteArrayInputStream(msgBuf);
						messageDataInput = new DataInputStream(messageBufferInput);
					}

					// readFully blocks until the whole frame has arrived or the stream ends.
					session.input.readFully(msgBuf, 0, msgSize);
					if ((session.logger != null) && (session.logger.isLoggable(Level.FINEST))) {
						logMessageBuffer(session.logger, msgBuf, msgSize);
					}
					// The reset moves the buffer stream back to its mark, which is 0 by default,
					// so each message is decoded from offset 0.
					messageBufferInput.reset();

					Message message = session.readMessage(messageDataInput);

					if (message != null) {
						processMessage(message);
					}
				} catch (InterruptedIOException sio) {

					if (session.closed == false) {
						session.closeSession(sio);
					}
					break;
				} catch (IOException ioe) {

					// msgSize still being -1 means the failure came while reading the length, e.g.
					// the peer closed between frames, so the close is logged without a cause. A
					// failure mid-frame passes the exception as the cause.
					if (session.closed == false) {
						session.closeSession(msgSize == -1 ? null : ioe);
					}
					break;
				}
			}
		}

		/**
		 * Dumps 16 bytes per row: the offset, the bytes as characters, then two-digit hex.
		 * Negative bytes are mapped to 0–255, e.g. -1 becomes 255 and prints "ff", while 10 prints
		 * "0a".
		 */
		private void logMessageBuffer(Logger logger, byte[] msgBuf, int len) {

			String eol = System.getProperty("line.separator");
			StringBuffer msgBuffer = new StringBuffer(len * 4);
			msgBuffer.append("Message of length " + len + eol);
			for (int i = 0; i < len; i += 16) {
				msgBuffer.append(i + ": ");
				int j;
				for (j = 0; j < 16; j++) {
					if ((i + j) < len) {
						msgBuffer.append((char) (msgBuf[i + j] >= 0 ? msgBuf[i + j] : (256 + msgBuf[i + j])));
					} else {
						msgBuffer.append(" ");
					}
				}
				msgBuffer.append("  ");
				for (j = 0; j < 16; j++) {

					if ((i + j) < len) {

						int bval = msgBuf[i + j] >= 0 ? msgBuf[i + j] : (256 + msgBuf[i + j]);
						if (bval < 16) {
							msgBuffer.append("0");
						}
						msgBuffer.append(Integer.toString(bval, 16));
						msgBuffer.append(" ");
					} else {
						msgBuffer.append("   ");
					}
				}
				msgBuffer.append(eol);
			}
			msgBuffer.append(eol);
			logger.finest(msgBuffer.toString());
		}

		void processMessage(Message message) throws IOException {

			// Thread messages are queued for the thread waiting on that id. Session messages are
			// handled right here on the reader thread, so a slow handler delays every incoming
			// message.
			if (message instanceof ThreadMessage) {

				ThreadMessage threadMsg = (ThreadMessage) message;
				int threadId = threadMsg.getThreadId();
				MessageQueue msgQueue = session.getMessageQueue(threadId);
				if (msgQueue != null) {
					msgQueue.addMessage(threadMsg);
				} else {
					// With no queue for the id, the message is dropped after logging.
					session.logger.severe("###### No Message-Queue for Thread-Id " + threadId);
				}
			} else if (message instanceof SessionMessage) {
				((SessionMessage) message).processMessage(session);
			} else {
				session.logger.severe("Unknown message type: " + message.getClass());
			}
		}
	}

	/**
	 * Drains the session's outgoing messages on its own thread, writing one framed message at a
	 * time.
	 */
	static class MessageSenderThread extends MessageProcessorThread {

		private ByteArrayOutputStream encodingCollector;
		private DataOutputStream encodingStream;
		private byte[] paddingBytes;
		private final InterProcessSession session;

		MessageSenderThread(InterProcessSession session, InterProcessSession ctrlSession, String sessionName) {

			super(sessionName + ".MessageSenderThread", ctrlSession);
			this.session = session;
			setPriority(NORM_PRIORITY + 1);
			encodingCollector = new ByteArrayOutputStream();
			encodingStream = new DataOutputStream(encodingCollector);
			// Zero bytes for padding. Since 4 - rem is 1 to 3, at most three are ever written.
			paddingBytes = new byte[4]; // assume max padding 3 bytes (0, 1, 2 or 3)
		}

		protected void processMessage(Object messageObj) {

			Message message = (Message) messageObj;
			if (session.logger.isLoggable(Level.FINE)) {
				session.logger.fine("sending message from " + session.sessionName + ": " + message);
			}
			try {

				// The collector is reused, so it is reset before each message.
				encodingCollector.reset();
				message.encodeToStream(encodingStream);
				encodingStream.flush();
				// Pads to a multiple of 4, e.g. a 10-byte encoding has rem 2 and gets 2 zero
				// bytes, giving 12. The length prefix written next includes the padding.
				int rem = encodingCollector.size() % 4;
				if (rem > 0) {
					encodingCollector.write(paddingBytes, 0, 4 - rem);
				}

				session.output.writeInt(encodingCollector.size());
				encodingCollector.writeTo(session.output);
				session.output.flush();
			} catch (IOException ioe) {

				// Any I/O or runtime failure closes the session unless it is already closed, so
				// one message that fails to send ends the whole session.
				if (session.closed == false) {
					if (session.logger.isLoggable(Level.WARNING)) {
						session.logger.log(Level.WARNING, "Error sending " + message, ioe);
					}
					session.closeSession(ioe);
				}
			} catch (RuntimeException re) {

				if (session.closed == false) {
					if (session.logger.isLoggable(Level.WARNING)) {
						session.logger.log(Level.WARNING, "Error sending " + message, re);
					}
					session.closeSession(re);
				}
			}

		}
	}
}
