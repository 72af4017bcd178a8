/*
 * Abstract base for session-level messages; it adds no fields and only passes the type and version
 * on to Message.
 */
package com.zendazo.server.message;

public abstract class SessionMessage extends Message {

    protected SessionMessage(int pMessageType) {
        this(pMessageType, PROTOCOL_VERSION_MAJOR_1,
             PROTOCOL_VERSION_MINOR_0);

    }

    protected SessionMessage(int pMessageType, byte pMajor, byte pMinor) {
        super(pMessageType, pMajor, pMinor);
    }
}
