/*
 * Invokes a method on a remote object: a local instance is built with a method id, a target and
 * arguments and then encoded, and the receiving side decodes it and calls the method by
 * reflection. encodeToStream packs the argument count, the target and the arguments through
 * ObjectWriter into a per-thread buffer, so the byte count can be written ahead of them.
 * decodeFromStream keeps those bytes raw in callData, and processMessage reads them back with
 * ObjectReader in the same order. Each call that processMessage handles is answered by exactly one
 * MethodReturnMessage, carrying either the result or a throwable.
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
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Level;

public class MethodCallMessage extends ThreadMessage {

    /**
     * Holds one ByteArrayOutputStream per thread for reuse by encodeToStream; it keeps the
     * capacity of the largest message that thread has encoded.
     */
    static ThreadLocal BAOS_TLocal = new ThreadLocal();

    /**
     * Used only by encodeToStream; processMessage uses the session it is given.
     */
    InterProcessSession session;
    int methodId;
    Object target;
    Object[] methodArgs;
    /**
     * Applies only to encoding the arguments and is not sent, so decoded messages keep the default
     * of true.
     */
    boolean limitParameterCopying = true;
    /**
     * Sent on the wire and passed on to the MethodReturnMessage.
     */
    boolean limitReturnValueCopying = true;

    /**
     * Set by decodeFromStream and never null after it, even when the size is zero.
     */
    byte[] callData;

    public MethodCallMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public MethodCallMessage(byte protocolMajor, byte protocolMinor) {
        super(METHOD_CALL, protocolMajor, protocolMinor);
    }

    public MethodCallMessage(InterProcessSession session,
                             int threadId,
                             long ftid,
                             int methodId,
                             Object target,
                             Object[] args) {
        this(session, threadId, ftid, methodId, target, args,
			 PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public MethodCallMessage(InterProcessSession session,
                             int threadId,
                             long ftid,
                             int methodId,
                             Object target,
                             Object[] args,
                             byte protocolMajor,
                             byte protocolMinor) {
        super(METHOD_CALL, threadId, ftid, protocolMajor, protocolMinor);

        this.session = session;
        this.methodId = methodId;
        this.target = target;
        this.methodArgs = args;
    }

    public void processMessage(InterProcessSession session)
        throws IOException {
        MetadataMap m = session.getMetadataMap();

        Object result = null;
        Throwable throwable = null;

        // processMessage needs callData, so it only works on decoded messages; a locally built one
        // has a null callData here.
        session.incrNumCallDataBytes(callData.length);

        ByteArrayInputStream bais = new ByteArrayInputStream(callData);
        ObjectReader objectReader = new ObjectReader(session, bais);

        // The body order is the count, the target, then each argument, matching encodeToStream.
        int numParms = objectReader.readInt();
        methodArgs = new Object[numParms];

        try {
            target = objectReader.readObjectWrapPrimitives();
        } catch (IllegalStateException e) {
            throwable = new IllegalStateException("parse problem " +
                                                  "in target for get " +
                                                  "method call");
            throwable.initCause(e);
            session.incrNumErrors();
            session.getLogger().severe(throwable.toString());
        }

        // Reading continues after a failure, so every bad argument is counted and logged; the
        // throwable sent back is the last one set.
        for (int i = 0; i < numParms; i++) {
            try {
                methodArgs[i] = objectReader.readObjectWrapPrimitives();
            } catch (IllegalStateException e) {
                throwable = new IllegalStateException("parse problem " +
                                                      "in nethod argument " +
                                                      i);
                throwable.initCause(e);
                session.incrNumErrors();
                session.getLogger().severe(throwable.toString());
            }
        }

        Method method = m.getMethodById(methodId);
        if (session.getLogger().isLoggable(Level.FINER)) {
            session.getLogger().finer("Processing call: " + this +
                                      ", method=" + method);
        }
        // Counted for every call, whether or not the method is invoked.
        session.incrNumMethodCalls();

        if (throwable != null) {
            // the parse problem is sent back; the method is not called with incomplete arguments
        } else if (method != null) {
            try {
                // For a static method the target is ignored. If the number of arguments does not
                // match the parameters, invoke throws IllegalArgumentException, which is returned
                // like any other failure.
                result = method.invoke(target, methodArgs);
            } catch (InvocationTargetException e) {
                // Unwrapped so the caller gets the exception the method itself threw, rather than
                // the reflection wrapper.
                throwable = e.getTargetException();
                session.incrNumErrors();
            } catch (Exception e) {
                throwable = e;
                session.incrNumErrors();
            } 
        } else {
            result = null;
            // An unknown id gives a NoSuchMethodError in the reply rather than failing here.
            throwable = new NoSuchMethodError("methodId=" + methodId);
            session.incrNumErrors();
        }

        // Runs after every call, successful or not, before the reply is sent.
        session.checkGCWatcher();

        session.sendMessage(new MethodReturnMessage(session,
                                                    threadId,
                                                    foreignThreadId,
                                                    result,
                                                    throwable,
                                                    limitReturnValueCopying));
    }

    public void decodeFromStream(DataInputStream data) throws IOException {
        decodeSharedFromStream(data);

        threadId = data.readInt();
        foreignThreadId = data.readLong();

        methodId = data.readInt();
        limitReturnValueCopying = data.readBoolean();

        // Three zero bytes follow the boolean; with the 8-byte header, threadId, foreignThreadId
        // and methodId, they place the size int at byte 28.
        data.readByte();
        data.readByte();
        data.readByte();

        // get the size of data.
        int size = data.readInt();
        if (size < 0) {
            throw new IOException("invalid data size " + size);
        }

        // Always sets callData, to an empty array when the size is zero.
        callData = readData(data, size);
    }

    /**
     * Same chunked read as in GetFieldRequestMessage: reads of at most 8192 bytes into a buffer
     * that grows only as bytes arrive, and EOFException if the stream ends early.
     */
    private static byte[] readData(DataInputStream data, int size)
                                                    throws IOException {
        ByteArrayOutputStream buf =
            new ByteArrayOutputStream(Math.min(size, 8192));
        byte[] chunk = new byte[8192];
        int remaining = size;
        while (remaining > 0) {
            int n = data.read(chunk, 0, Math.min(remaining, chunk.length));
            if (n < 0) {
                throw new EOFException();
            }
            buf.write(chunk, 0, n);
            remaining -= n;
        }
        return buf.toByteArray();
    }

    public void encodeToStream(DataOutputStream data) throws IOException {

        // we encode data first into a data array so we know its size
        ByteArrayOutputStream baos = getByteArrayOutputStream();
        ObjectWriter ow = new ObjectWriter(session, baos);

        // A null argument array is sent as zero arguments.
        int numParms = (methodArgs == null ? 0 : methodArgs.length);

        ow.writeInt(numParms);

        // The target is encoded without the limit flag; only the arguments use
        // limitParameterCopying.
        ow.encodeObject(target);

        for (int i = 0; i < numParms; i++) {
            ow.encodeObject(methodArgs[i], limitParameterCopying);
        }

        // Now write the header information, then the data itself
        data.writeInt(messageType);
        
        encodeSharedToStream(data);

        data.writeInt(threadId);
        data.writeLong(foreignThreadId);
        data.writeInt(methodId);
        data.writeBoolean(limitReturnValueCopying);

        data.writeByte(0);
        data.writeByte(0);
        data.writeByte(0);
        
        // The length prefix that decodeFromStream reads back as size.
        data.writeInt(baos.size());
        baos.writeTo(data);
    }

    public boolean getLimitParameterCopying() {
        return limitParameterCopying;
    }

    public void setLimitParameterCopying(boolean limit) {
        limitParameterCopying = limit;
    }

    public boolean getLimitReturnValueCopying() {
        return limitReturnValueCopying;
    }

    public void setLimitReturnValueCopying(boolean limit) {
        limitReturnValueCopying = limit;
    }

    public String toString() {
		// A nonzero methodId is shown in hex, so 31 shows as 0x1f. With id 0, the call data length
		// is shown instead, or -1 when callData is still null.
		if (methodId != 0) {
			return "<MethodCall" +
				" threadId=" + threadId +
				" methodId=0x" + Integer.toString(methodId, 16) + ">";
		}
		int len = callData == null ? -1 : callData.length;
		return "<MethodCall" +
			" threadId=" + threadId +
			" callDataLen=" + len + ">";
    }

    /**
     * Returns the thread's buffer, creating it on first use; reset empties it but keeps its
     * capacity.
     */
    private ByteArrayOutputStream getByteArrayOutputStream() {
        ByteArrayOutputStream baos =
            (ByteArrayOutputStream) BAOS_TLocal.get();

        if (baos == null) {
            baos = new ByteArrayOutputStream();
            BAOS_TLocal.set(baos);
        }
        baos.reset();             // allow baos to be reused

        return baos;
    }
}
