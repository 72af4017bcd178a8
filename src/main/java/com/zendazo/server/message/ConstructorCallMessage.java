/*
 * Requests that the peer create an object by calling a constructor identified by ID. The caller
 * encodes the arguments with ObjectWriter into a buffer, sent as a length-prefixed blob after the
 * constructor ID. The receiver's decodeFromStream keeps only the raw bytes. processMessage then
 * decodes the arguments, resolves the ID through the session's MetadataMap and invokes the
 * constructor by reflection. It always replies with a ConstructorReturnMessage that carries either
 * the new object or the failure and the same thread IDs.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.MetadataMap;
import com.zendazo.server.ObjectReader;
import com.zendazo.server.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * Represents a remote constructor call instruction. Receiving
 * this message will result in the invocation of the constructor
 * with the given constructorId.
 *
 * @see ConstructorReturnMessage
 */
public class ConstructorCallMessage
    extends ThreadMessage
{
    InterProcessSession session;
    int constructorId;
    Object[] constructorArgs;
    /**
     * Passed to ObjectWriter.encodeObject for every argument; it starts as true.
     */
    boolean limitParameterCopying = true;
    /**
     * Raw encoded arguments, filled by decodeFromStream and decoded in processMessage.
     */
    byte[] callData;

    /** Default constructor. */
    public ConstructorCallMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /** Default constructor. */
    public ConstructorCallMessage(byte major, byte minor) {
        super(CONSTRUCTOR_CALL, major, minor);
    }

    /**
     * Constructs a ConstructorCallMessage.
     *
     * @param constructorId  the ID of the Constructor to call.
     * @param constructorArgs  the arguments to pass to the constructor when 
     *                      it is called.
     */
    public ConstructorCallMessage(InterProcessSession session,
                                  int threadId,
                                  long foreignThreadId,
                                  int constructorId,
                                  Object[] constructorArgs)
    {
        this(session,
             threadId,
             foreignThreadId,
             constructorId,
             constructorArgs,
             PROTOCOL_VERSION_MAJOR_1,
             PROTOCOL_VERSION_MINOR_0);
    }

    public ConstructorCallMessage(InterProcessSession session,
                                  int threadId,
                                  long foreignThreadId,
                                  int constructorId,
                                  Object[] constructorArgs,
                                  byte major,
                                  byte minor)
    {
        super(CONSTRUCTOR_CALL, threadId, foreignThreadId, major, minor);
        this.session = session;
        this.constructorId = constructorId;
        this.constructorArgs = constructorArgs;
    }

    public void processMessage(InterProcessSession session)
        throws IOException
    {
        MetadataMap metadataMap = session.getMetadataMap();
        Object returnValue = null;
        Throwable exception = null;

        // decode the constructor args, and save them where they can be
        // accessed by the invoked constructor

        ByteArrayInputStream byteStream = new ByteArrayInputStream(callData);
        ObjectReader reader = new ObjectReader(session, byteStream);

        // The argument count is the first value encodeToStream writes into the payload.
        int paramCount = reader.readInt();
        constructorArgs = new Object[paramCount];

        for (int i = 0; i < paramCount; i++) {
            // After a failed argument, parsing goes on with the rest; each failure is counted and
            // logged, and a later failure replaces an earlier one. For example, if arguments 1 and
            // 3 fail, the reply names argument 3.
            try {
                constructorArgs[i] = reader.readObjectWrapPrimitives();
            }
            catch (IllegalStateException ex) {
                exception = new IllegalStateException("parse problem in constructor argument " + i);
                exception.initCause(ex);
                session.incrNumErrors();
                session.getLogger().severe(exception.toString());
            }
        }

        // activate the constructor

        Constructor javaConstructor = metadataMap.getConstructorById(constructorId);
        session.incrNumCtorCalls();

        if (exception != null) {
            // the parse problem is sent back; the constructor is not called with incomplete arguments
        }
        else if (javaConstructor != null) {
            try {
                // Reflection wraps the constructor's own exceptions in InvocationTargetException,
                // so the next catch unwraps them to send the original throwable. Other reflection
                // failures, such as mismatched argument types, are sent as they are.
                returnValue = javaConstructor.newInstance(constructorArgs);
            }
            catch (InvocationTargetException ex) {
                exception = ex.getTargetException();
                session.incrNumErrors();
            }
            catch (Exception ex) {
                exception = ex;
                session.incrNumErrors();
            }
        }
        else {
            // An unknown constructor ID is answered with a NoSuchMethodError.
            returnValue = null;
            exception = new NoSuchMethodError("constructorId=" + constructorId);
            session.incrNumErrors();
        }

        // send the ConstructorReturnMessage
        ConstructorReturnMessage outMesg;
        outMesg = new ConstructorReturnMessage(session,
                                               threadId,
                                               foreignThreadId,
                                               returnValue,
                                               exception);

        session.checkGCWatcher();
        session.sendMessage(outMesg);
    }

    /** Reads this object from the given <var>stream</var>. */
    public void decodeFromStream(DataInputStream stream) throws IOException {
        decodeSharedFromStream(stream);
        threadId = stream.readInt();
        foreignThreadId = stream.readLong();
        // The constructor ID comes before the data size, in the order encodeToStream writes them.
        constructorId = stream.readInt();
        int dataSize = stream.readInt();
        callData = readData(stream, dataSize);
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
                byte[] larger = new byte[(int) Math.min((long) size, 2L * data.length)];
                System.arraycopy(data, 0, larger, 0, pos);
                data = larger;
            }
            stream.readFully(data, pos, data.length - pos);
            pos = data.length;
        }
        return data;
    }

    /** Writes this object to the given <var>stream</var>. */
    public void encodeToStream(DataOutputStream stream) throws IOException {
        // A new buffer is made on each call, unlike the per-thread buffer in
        // AbstractDataResponseMessage.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectWriter writer = new ObjectWriter(session, byteStream);

        // write all the parameters to the buffered data stream

        int paramCount = constructorArgs == null ? 0 : constructorArgs.length;
        writer.writeInt(paramCount);

        for (int i = 0; i < paramCount; i++) {
            writer.encodeObject(constructorArgs[i], limitParameterCopying);
        }

        stream.writeInt(messageType);
        encodeSharedToStream(stream);
        stream.writeInt(threadId);
        stream.writeLong(foreignThreadId);
        stream.writeInt(constructorId);
        // The byte length precedes the payload so that the reader knows how many bytes to take.
        stream.writeInt(byteStream.size());
        byteStream.writeTo(stream);
    }

    public boolean getLimitParameterCopying() {
        return limitParameterCopying;
    }

    public void setLimitParameterCopying(boolean limitParameterCopying) {
        this.limitParameterCopying = limitParameterCopying;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<ConstructorCall ");
        sb.append(" threadId=");
        sb.append(threadId);
        sb.append(" constructorId=0x");
        // Shown in hexadecimal, so 255 prints as 0xff.
        sb.append(Integer.toString(constructorId, 16));
        sb.append('>');
        return sb.toString();
    }

}
