/*
 * Tells the receiving side to close its session; the message has no body beyond the type and the
 * common header.
 */
package com.zendazo.server.message;

import com.zendazo.server.ClientSession;
import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SessionTerminatedMessage extends SessionMessage {

    public SessionTerminatedMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public SessionTerminatedMessage(byte protocolMajor, byte protocolMinor) {
        super(SESSION_TERMINATED, protocolMajor, protocolMinor);
    }

    /**
     * The session must be a ClientSession; otherwise the cast throws ClassCastException.
     */
    public void processMessage(InterProcessSession s) throws IOException {
        ((ClientSession) s).closeSession(null);
    }

    /**
     * Nothing follows the common header, so only the version bytes and the length are read.
     */
    public void decodeFromStream(DataInputStream data) throws IOException {
        decodeSharedFromStream(data);
    }

    public void encodeToStream(DataOutputStream data) throws IOException {
        data.writeInt(messageType);
        
        encodeSharedToStream(data);
    }

    public String toString() {
        return "<SessionTerminated>";
    }
}
