package com.zendazo.server.remote;

import com.zendazo.server.ImportedClassInfo;
import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.message.ClassInfoRequestMessage;
import com.zendazo.server.message.ClassInfoResponseMessage;
import com.zendazo.server.message.Message;
import com.zendazo.server.message.ThreadMessage;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Represents a remote class information request.
 * This class encapsulates the protocol messages required to send a
 * request for class information through the session, and to return
 * the class information received in reply.
 */
public class RemoteClassInfoRequest {

	/** Constructor. */
	public RemoteClassInfoRequest(InterProcessSession session, int id) {
		// A single id is wrapped into a one-element list.
		this(session, new int[] {id});
	}

	/** Constructor. */
	public RemoteClassInfoRequest(InterProcessSession session, int[] ids) {
		// The array is stored without copying, so later changes made by the caller alter what gets
		// requested.
		this.classIds = ids;
		this.sessionRef = session.getWeakReference();
	}

	/** Retrieves imported class information. */
	public ImportedClassInfo[] getImportedClassInfo() throws RemoteException, IOException {
		InterProcessSession session = this.getSession();
		// The session is held only weakly and may already be gone.
		if (session == null) throw new IllegalStateException("session terminated");
		return getImportedClassInfo(session.getCurrentThreadId());
	}

	/**
	 * Retrieves imported class information on behalf of the given thread.
	 */
	public ImportedClassInfo[] getImportedClassInfo(int threadId)
		    throws RemoteException, IOException {
		InterProcessSession session = getSession();

		// Send a class info request message
		long foreignThreadId = session.getForeignThreadId(threadId);
		ClassInfoRequestMessage rmessage = new ClassInfoRequestMessage(threadId
                                             , foreignThreadId, classIds);
		session.sendMessage(rmessage);

		// Wait for the response
		Message message;
		for (;;) {
			// This blocks until the response arrives. Each thread message, including the response
			// itself, is processed before the loop tests for the end. Any other message aborts the
			// loop.
			message = session.getMessage();
			if (message instanceof ThreadMessage) {
				((ThreadMessage) message).processMessage(session);
			}
			else {
				throw new IllegalStateException("Unexpected message: " + message);
			}
			if (message instanceof ClassInfoResponseMessage) break;
		}

		// The loop only exits on a ClassInfoResponseMessage, so this cast always holds.
		return ((ClassInfoResponseMessage) message).getImportedClassInfo();
	}

	/** Retrieves a strong reference to the session. */
	private InterProcessSession getSession() {
		return (InterProcessSession) this.sessionRef.get();
	}

	// Member variables

	/** Weak reference to session. */
	protected WeakReference sessionRef;

	/** Id list of classes whose information is requested. */
	protected int[] classIds;
}
