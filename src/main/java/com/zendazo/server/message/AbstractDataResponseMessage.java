/*
 * Base for response messages that carry a return value and an exception between sessions. On the
 * sending side, encodeToStream serializes both objects with ObjectWriter into a per-thread buffer,
 * then writes the header (type, shared fields, thread IDs) and a length-prefixed blob. On the
 * receiving side, decodeFromStream only stores the raw bytes; getReturnValue and getException give
 * decoded objects only after processMessage has run decodeReturnData with an ObjectReader bound to
 * the session. The value must be read first and the exception second, in the order they were
 * written.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.ObjectReader;
import com.zendazo.server.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Provides a base implementation for messages that contain encoded return
 * value data, such as the return from a constructor or method.
 */
public abstract class AbstractDataResponseMessage
    extends ThreadMessage
{
    /**
     * Holds one ByteArrayOutputStream per thread, so each sending thread reuses a single buffer
     * instead of allocating one per message.
     */
    static ThreadLocal BAOS_TLocal = new ThreadLocal();

    /**
     * Used only on the sending side, by encodeToStream for the ObjectWriter and for byte counting;
     * it stays null in instances built by the decoding constructors.
     */
    InterProcessSession session;
    Object returnValue;
    Object exception;
    /**
     * Passed unchanged to ObjectWriter.encodeObject for both the return value and the exception.
     */
    boolean limitCopying;
    /**
     * Filled by decodeFromStream and read by decodeReturnData; it stays null in an instance that
     * was built to be sent.
     */
    byte[] returnData;

    /** Default constructor. */
    protected AbstractDataResponseMessage(int messageType) {
        this(messageType, PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    protected AbstractDataResponseMessage(int messageType,
                                          byte major,
                                          byte minor)
    {
        super(messageType, major, minor);
    }

    /**
     * Creates an AbstractDataResponseMessage.
     */
    public AbstractDataResponseMessage(int messageType,
                                       InterProcessSession session,
                                       int threadId,
                                       long foreignThreadId,
                                       Object returnValue,
                                       Object exception)
    {
        // Defaults limitCopying to true and the protocol version to 1.0.
        this(messageType,
             session,
             threadId,
             foreignThreadId,
             returnValue,
             exception,
             true /*limitCopying*/,
             PROTOCOL_VERSION_MAJOR_1,
             PROTOCOL_VERSION_MINOR_0);
    }

    /**
     * @param limitCopying   Limit copying when encoding, same as
     *                       <code>ObjectWriter.encodeObject()</code>.
     */
    public AbstractDataResponseMessage(int messageType,
                                       InterProcessSession session,
                                       int threadId,
                                       long foreignThreadId,
                                       Object returnValue,
                                       Object exception,
                                       boolean limitCopying)
    {
        this(messageType,
             session,
             threadId,
             foreignThreadId,
             returnValue,
             exception,
             limitCopying,
             PROTOCOL_VERSION_MAJOR_1,
             PROTOCOL_VERSION_MINOR_0);
    }

    /**
     * @param limitCopying   Limit copying when encoding, same as
     *                       <code>ObjectWriter.encodeObject()</code>.
     */
    public AbstractDataResponseMessage(int messageType,
                                       InterProcessSession session,
                                       int threadId,
                                       long foreignThreadId,
                                       Object returnValue,
                                       Object exception,
                                       boolean limitCopying,
                                       byte major,
                                       byte minor)
    {
        super(messageType, threadId, foreignThreadId, major, minor);
        this.session = session;
        this.returnValue = returnValue;
        this.exception = exception;
        this.limitCopying = limitCopying;
    }

    /**
     * Decodes with the session passed in, not the session field, which is null on the receiving
     * side.
     */
    public void processMessage(InterProcessSession session) throws IOException {
        // decode the return data, and save it where it can be accessed
        // by the client

        decodeReturnData(session);
    }

    public Object getReturnValue() {
        return returnValue;
    }

    public Object getException() {
        return exception;
    }

    /** Decodes this object from the given <var>stream</var>. */
    public void decodeFromStream(DataInputStream stream) throws IOException {
        // The message type that encodeToStream writes first is not read here; reading starts with
        // the shared fields.
        decodeSharedFromStream(stream);
        threadId = stream.readInt();
        foreignThreadId = stream.readLong();
        // A negative size is rejected by readData with an IOException.
        int dataSize = stream.readInt();
        returnData = readData(stream, dataSize);
    }

    /** Reads <var>size</var> bytes, enlarging the buffer only as data arrives. */
    private static byte[] readData(DataInputStream stream, int size) throws IOException {
        if (size < 0) {
            throw new IOException("Invalid data size: " + size);
        }
        byte[] data = new byte[Math.min(size, 8192)];
        int pos = 0;
        while (pos < size) {
            if (pos == data.length) {
                // The doubling is done in long arithmetic so that it cannot overflow int; the cap
                // at size means the buffer never grows longer than the declared size.
                byte[] larger = new byte[(int) Math.min((long) size, 2L * data.length)];
                System.arraycopy(data, 0, larger, 0, pos);
                data = larger;
            }
            // Fills the rest of the current buffer. Because the buffer length never exceeds size,
            // no bytes past the declared size are read.
            stream.readFully(data, pos, data.length - pos);
            pos = data.length;
        }
        return data;
    }

    /** Writes this object to the given <var>stream</var>. */
    public void encodeToStream(DataOutputStream stream) throws IOException {
        // getByteArrayOutputStream empties the buffer; its contents are copied into stream before
        // this method returns, so the next call on the same thread can reuse it.
        ByteArrayOutputStream byteStream = getByteArrayOutputStream();
        ObjectWriter writer = new ObjectWriter(session, byteStream);

        // Value first, then exception, the order decodeReturnData reads them in.
        writer.encodeObject(returnValue, limitCopying);
        writer.encodeObject(exception, limitCopying);

        stream.writeInt(messageType);
        encodeSharedToStream(stream);
        stream.writeInt(threadId);
        stream.writeLong(foreignThreadId);

        // The payload is encoded before the header is written so that its length is known and can
        // precede it.
        int dataSize = byteStream.size();
        stream.writeInt(dataSize);
        byteStream.writeTo(stream);

        // Only the payload bytes are counted, not the header.
        session.incrNumCallDataBytes(dataSize);
    }

    public void decodeReturnData(InterProcessSession session) throws IOException {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(returnData);
        ObjectReader reader = new ObjectReader(session, byteStream);

        // Must mirror encodeToStream: the first object read is the return value, the second the
        // exception.
        returnValue = reader.readObjectWrapPrimitives();
        exception = reader.readObjectWrapPrimitives();
    }

    /** Returns a string representation of this message. */
    public String toString() {
        String className = getClass().getName();
        String returnValueStr = "null";
        String exceptionStr = "null";
        // lastIndexOf gives -1 for a class in the default package, and substring(0) then keeps the
        // whole name.
        int pos = className.lastIndexOf('.');

        // Calling toString on a null field throws NullPointerException, which is caught, so the
        // text stays "null"; a RuntimeException thrown by a value's own toString is handled the
        // same way.
        try { returnValueStr = returnValue.toString(); } catch (RuntimeException ex) { }
        try { exceptionStr = exception.toString(); } catch (RuntimeException ex) { }
        
        StringBuffer sb = new StringBuffer();
        sb.append('<');
        sb.append(className.substring(pos + 1));
        sb.append(" threadId=");
        sb.append(threadId);
        sb.append(" returnData=");
        // Appends the array's default identity string, not its bytes, or "null" on the sending
        // side.
        sb.append(returnData);
        sb.append(" value=");
        sb.append(returnValueStr);
        sb.append(" exception=");
        sb.append(exceptionStr);
        sb.append('>');
        return sb.toString();
    }

    /** Returns this thread's reusable output buffer, emptied. */
    private ByteArrayOutputStream getByteArrayOutputStream() {
        // get returns null the first time a thread asks, so a buffer is created and stored for
        // that thread.
        ByteArrayOutputStream result = (ByteArrayOutputStream)BAOS_TLocal.get();
        if (result == null) {
            result = new ByteArrayOutputStream();
            BAOS_TLocal.set(result);
        }
        result.reset();
        return result;
    }

}
