package com.zendazo.server.remote;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.RemoteException;
import com.zendazo.server.message.ConstructorCallMessage;
import com.zendazo.server.message.ConstructorReturnMessage;
import com.zendazo.server.message.Message;
import com.zendazo.server.message.ThreadMessage;

import java.io.IOException;

/**
 * Constructs objects through the remote session.
 */
public class RemoteConstructor extends RemoteMember {

	/** Constructor. */
	public RemoteConstructor(InterProcessSession session, String className, String[] parameters) {
		// The signature has no return type. Two parameters give "(" followed by each toJVM form,
		// then ")".
		super(session, className, makeSignature(parameters));
	}

	/** Constructs an object. */
	public Object invoke(Object[] args) throws RemoteException, IOException {
		// First check that the constructor is valid
		if (!isValid()) {
			// The class name and signature identify which constructor was rejected.
			throw new RemoteException("constructor not valid: " + className + signature, null);
		}

		// Send a constructor call message
		InterProcessSession session = getSession();
		int localId = session.getCurrentThreadId();
		// The call is sent on the peer thread paired with the calling thread.
		long foreignId = session.getForeignThreadId(localId);
		ConstructorCallMessage rmessage = new ConstructorCallMessage(session, localId,
                                            foreignId, memberId, args);
		// The copying flag is read per call, so changing it affects only later invocations.
		rmessage.setLimitParameterCopying(limitParameterCopying);
		session.sendMessage(rmessage);

		// Wait for the return message
		Message message;
		for (;;) {
			// This blocks until the return message arrives. Intervening thread messages are
			// processed here, and anything else aborts.
			message = session.getMessage();
			if (message instanceof ThreadMessage) {
				((ThreadMessage) message).processMessage(session);
			}
			else {
				throw new IllegalStateException("Unexpected message: " + message);
			}
			if (message instanceof ConstructorReturnMessage) break;
		}

		// Check for an exception
		ConstructorReturnMessage rmsg = (ConstructorReturnMessage) message;
		Object exception = rmsg.getException();
		// An exception raised on the remote side is rethrown locally, tagged with the constructor
		// that raised it.
		if (exception != null) {
			java.lang.String location = "In call to " + className + signature;
			throw new RemoteException(location, exception);
		}

		// Return the new object
		return rmsg.getReturnValue();
	}

	/** Constructs a JVM type signature. */
	static String makeSignature(String[] params) {
		TypeNameConverter conv = TypeNameConverter.getInstance();
		StringBuffer buffer = new StringBuffer();
		buffer.append("(");
		// An empty parameter list yields "()".
		for (int i = 0, n = params.length; i < n; ++i) {
			buffer.append(conv.toJVM(params[i]));
		}
		buffer.append(")");
		return buffer.toString();
	}

	/** Determines whether call parameters should avoid full data copying. */
	public boolean getLimitParameterCopying() {
		return limitParameterCopying;
	}

	/** Specifies whether call parameters should avoid full data copying. */
	public void setLimitParameterCopying(boolean flag) {
		this.limitParameterCopying = flag;
	}

	/** True iff constructor call parameters should avoid full data copying. */
	boolean limitParameterCopying = true;
}
