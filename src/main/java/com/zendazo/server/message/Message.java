/*
 * Base of every protocol message: it holds the type code and protocol version, and writes and
 * reads the common header of a major byte, a minor byte and a two-byte length. Subclasses write
 * messageType as an int before calling encodeSharedToStream. decodeSharedFromStream, however,
 * starts at the version bytes, so the code that dispatches on the type must read that int first. A
 * message is either built and then encoded, or decoded and then processed.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public abstract class Message implements MessageTypes {

    public final int messageType;

    protected int length;
    protected byte major;
    protected byte minor;

    protected Message(int pMessageType) {
        this(pMessageType, PROTOCOL_VERSION_MAJOR_1,
             PROTOCOL_VERSION_MINOR_0);
    }

    protected Message(int pMessageType, byte pMajor, byte pMinor) {
        messageType = pMessageType;
        major = pMajor;
        minor = pMinor;
    }

    public abstract void processMessage(InterProcessSession s)
                                              throws IOException;

    public abstract void decodeFromStream(DataInputStream data)
                                              throws IOException;

    public abstract void encodeToStream(DataOutputStream data)
                                              throws IOException;

    protected void decodeSharedFromStream(DataInputStream data)
                                                    throws IOException {
        
        // Overwrites the version set by the constructor with the one from the stream.
        major = data.readByte();
        minor = data.readByte();
        // length is not needed
        data.readShort();
    }

    protected void encodeSharedToStream(DataOutputStream data)
                                                    throws IOException {
        data.writeByte(major);
        data.writeByte(minor);
        // The length is always written as zero.
        data.writeShort(0);
    }
}
