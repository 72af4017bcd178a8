/*
 * Reply to MethodCallMessage, carrying the invoked method's result or the throwable from the call.
 * Fields, encoding and decoding are all inherited from AbstractDataResponseMessage. This class
 * only fixes the type to METHOD_RETURN and defaults the protocol version to 1.0.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

public class MethodReturnMessage extends AbstractDataResponseMessage {

    public MethodReturnMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public MethodReturnMessage(byte protocolMajor, byte protocolMinor) {
        super(METHOD_RETURN, protocolMajor, protocolMinor);
    }

	/**
	 * MethodCallMessage.processMessage passes its own threadId and foreignThreadId here, so the
	 * reply carries the ids of the call.
	 */
	public MethodReturnMessage(InterProcessSession session,
							   int threadId,
							   long ftid,
							   Object value,
							   Object throwable,
							   boolean limitReturnValueCopying) {
		this (session, threadId, ftid, value, throwable, limitReturnValueCopying,
			  PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
	}

	public MethodReturnMessage(InterProcessSession session,
							   int threadId,
							   long ftid,
							   Object value,
							   Object throwable,
							   boolean limitReturnValueCopying,
  							   byte protocolMajor,
							   byte protocolMinor) {
		super(METHOD_RETURN, session, threadId, ftid, value,
			  throwable, limitReturnValueCopying, 
			  protocolMajor, protocolMinor);
	}

}
