/*
 * Reads one field of an object across a session: a local instance is built with the target and
 * encoded, and on the receiving side a decoded instance finds the field by id and replies.
 * encodeToStream first serializes the target through ObjectWriter into a buffer, so its byte count
 * can be written ahead of it. decodeFromStream keeps those bytes raw in requestData, and
 * processMessage turns them back into the target through ObjectReader before reading the field.
 * Every request that processMessage handles ends in exactly one GetFieldResponseMessage, carrying
 * either the value or the throwable.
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
import java.lang.reflect.Field;

public class GetFieldRequestMessage extends ThreadMessage {

    /**
     * Used only by encodeToStream; instances made by the no-argument constructors leave it null,
     * and processMessage works with the session passed to it instead.
     */
    InterProcessSession session;
    int classId;
    int fieldId;
    /**
     * Set directly by the full constructor, or during processMessage from requestData; it stays
     * null when the decoded data size was zero, so the field is then read with a null target.
     */
    Object target = null;
    /**
     * Read from and written to the wire, and passed on unchanged to the response.
     */
    boolean limitCopying = true;

    /**
     * Raw encoded target bytes from decodeFromStream; null when no bytes were sent or when the
     * message was built locally.
     */
    byte[] requestData = null;

    public GetFieldRequestMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public GetFieldRequestMessage(byte protocolMajor, byte protocolMinor) {
        super(GET_FIELD_REQUEST, protocolMajor, protocolMinor);
    }

    public GetFieldRequestMessage(InterProcessSession session,
                                  int threadId,
                                  long foreignThreadId,
                                  int classId,
                                  int fieldId,
                                  Object target) {
        this(session, threadId, foreignThreadId, classId, fieldId,
             target, PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public GetFieldRequestMessage(InterProcessSession session,
                                  int threadId,
                                  long foreignThreadId,
                                  int classId,
                                  int fieldId,
                                  Object target,
                                  byte protocolMajor,
                                  byte protocolMinor) {
        super(GET_FIELD_REQUEST,
              threadId,
              foreignThreadId,
              protocolMajor,
              protocolMinor);
        this.session = session;
        this.classId = classId;
        this.fieldId = fieldId;
        this.target = target;
    }

    public void processMessage(InterProcessSession session) throws IOException {

        MetadataMap m = session.getMetadataMap();

        Object value = null;
        Throwable throwable = null;

        // If the object is given in a byte[], do the steps for decoding now.
        if (requestData != null) {
            
            ByteArrayInputStream bais = new ByteArrayInputStream(requestData);
            ObjectReader objectReader = new ObjectReader(session, bais);

            try {
                // Only IllegalStateException is turned into a reply; any other exception thrown by
                // the reader leaves this method, and no response is sent.
                target = objectReader.readObjectWrapPrimitives();
            } catch (IllegalStateException e) {
                throwable = new IllegalStateException("parse problem " +
                                                      "in target for get " +
                                                      "field request");
                throwable.initCause(e);
                session.incrNumErrors();
                session.getLogger().severe(throwable.toString());
            }
        }

        // The lookup uses fieldId alone, against this side's metadata map.
        Field f = m.getFieldById(fieldId);

        // Counted for every request, including those that fail below.
        session.incrNumFieldReads();
        if (throwable != null) {
            // the parse problem is sent back; the field is not read from an incomplete target
        } else if (f != null) {

            try {
                // Field.get throws IllegalAccessException when access is denied,
                // IllegalArgumentException when target is not an instance of the declaring class,
                // and NullPointerException when target is null for an instance field; each is sent
                // back as the throwable.
                value = f.get(target);
            } catch (Exception e) {
                throwable = e;
                session.incrNumErrors();
            }
        } else {
            value = null;
            // An unknown id produces a NoSuchFieldError in the reply instead of an exception here,
            // so the remote caller always gets an answer.
            throwable = new NoSuchFieldError("fieldId="+ fieldId);
            session.incrNumErrors();
        }

        // Now send the response.
        session.sendMessage(new GetFieldResponseMessage(session,
                                                        threadId,
                                                        foreignThreadId,
                                                        value, throwable,
                                                        limitCopying));
    }

    public void decodeFromStream(DataInputStream data) throws IOException {
        // The messageType int that encodeToStream writes first is not read here; the stream must
        // already be past it.
        decodeSharedFromStream(data);

        threadId = data.readInt();
        foreignThreadId = data.readLong();
        limitCopying = data.readBoolean();

        // Skips the three zero bytes written after limitCopying; together with the 8-byte header,
        // threadId and foreignThreadId, they bring classId to byte 24 of the message.
        data.readByte();
        data.readByte();
        data.readByte();

        classId = data.readInt();
        fieldId = data.readInt();

        // Size of the object is given in a 4 byte int.
        int size = data.readInt();
        // A negative size can only come from a corrupt stream, and it is rejected before any
        // buffer is made.
        if (size < 0) {
            throw new IOException("invalid data size " + size);
        }
        // A size of zero leaves requestData null, so processMessage skips decoding and keeps
        // target as it is.
        if (size > 0) {

            requestData = readData(data, size);
        }
    }

    /**
     * Reads exactly size bytes in chunks of at most 8192 bytes. The buffer starts at no more than
     * 8192 bytes and grows only as data arrives, so a large declared size costs memory only when
     * the bytes really exist. For a size of 20000, the reads ask for 8192, 8192 and 3616 bytes,
     * and short reads simply loop again. If the stream ends before size bytes, EOFException is
     * thrown.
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
        
        // Encode the object being inspected.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectWriter ow = new ObjectWriter(session, baos);
        // The target is encoded before any header bytes are written, so its size is known for the
        // length prefix.
        ow.encodeObject(target);
        
        data.writeInt(messageType);
        encodeSharedToStream(data);

        data.writeInt(threadId);
        data.writeLong(foreignThreadId);
        data.writeBoolean(limitCopying);
        
        // Three zero bytes after the boolean, skipped again by decodeFromStream.
        data.writeByte(0);
        data.writeByte(0);
        data.writeByte(0);

        data.writeInt(classId);
        data.writeInt(fieldId);

        // The length prefix that decodeFromStream reads back as size.
        data.writeInt(baos.size());
        baos.writeTo(data);
    }

    public boolean getLimitCopying() {
        return limitCopying;
    }

    public void setLimitCopying(boolean limit) {
        limitCopying = limit;
    }

    public String toString() {
        // fieldId prints in hex, so 255 becomes 0xff.
        return "<GetFieldRequest" +
            " threadId=" + threadId +
            " fieldId=0x" + Integer.toString(fieldId, 16) + ">";
    }
}
