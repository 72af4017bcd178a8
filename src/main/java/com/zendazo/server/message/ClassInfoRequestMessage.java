/*
 * Asks the peer for class metadata by ID. The requester encodes a count followed by each ID. The
 * receiver decodes the list, looks up each ID in the session's MetadataMap and answers with one
 * ClassInfoResponseMessage. The reply carries the same thread IDs as the request.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.MetadataMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.logging.Level;

/**
 * A request from the client for information about one or more classes.
 * <p>
 * The server should respond with a {@link ClassInfoResponseMessage} that
 * contains the result of this request.
 */
public class ClassInfoRequestMessage
    extends ThreadMessage
{
    /**
     * Set by the sending constructors or by decodeFromStream.
     */
    private int[] classIds;

    /** Default constructor. */
    public ClassInfoRequestMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public ClassInfoRequestMessage(byte major, byte minor) {
        super(CLASS_INFO_REQUEST, major, minor);
    }

    /** Creates a <code>ClassInfoRequestMessage</code> for a single class. */
    public ClassInfoRequestMessage(int threadId, long foreignThreadId, int classId) {
        super(CLASS_INFO_REQUEST, threadId, foreignThreadId);
        this.classIds = new int[] { classId };
    }

    /** Creates a <code>ClassInfoRequestMessage</code> for an array of classes. */
    public ClassInfoRequestMessage(int threadId, long foreignThreadId, int[] classIds) {
        super(CLASS_INFO_REQUEST, threadId, foreignThreadId);
        // The caller's array is stored as passed, without a copy.
        this.classIds = classIds;
    }

    /** Returns the array of class IDs that this message is requesting info for. */
    public int[] getClassIds() {
        return classIds;
    }

    /** Writes this message to the given <var>stream</var>. */
    public void encodeToStream(DataOutputStream stream) throws IOException {
        stream.writeInt(messageType);
        encodeSharedToStream(stream);
        stream.writeInt(threadId);
        stream.writeLong(foreignThreadId);
        int count = classIds.length;
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            stream.writeInt(classIds[i]);
        }
    }

    /** Decodes this message from the given <var>stream</var>. */
    public void decodeFromStream(DataInputStream stream) throws IOException {
        decodeSharedFromStream(stream);
        threadId = stream.readInt();
        foreignThreadId = stream.readLong();
        int count = stream.readInt();
        // A negative count from the stream is rejected before any array is allocated.
        if (count < 0) {
            throw new IOException("Invalid class count: " + count);
        }
        // Starts with at most 1024 slots and doubles as IDs arrive, capped at count. For example,
        // a count of 3000 grows 1024, then 2048, then 3000.
        int[] ids = new int[Math.min(count, 1024)];
        for (int i = 0; i < count; i++) {
            if (i == ids.length) {
                int[] larger = new int[(int) Math.min((long) count, 2L * ids.length)];
                System.arraycopy(ids, 0, larger, 0, i);
                ids = larger;
            }
            ids[i] = stream.readInt();
        }
        classIds = ids;
    }

    public void processMessage(InterProcessSession session) throws IOException {
        // Collect the class infos and send them all at once

        int[] classIds = this.classIds;
        // Parallel to classIds: index i holds the lookup result for classIds[i].
        // ClassInfoResponseMessage skips null entries when it encodes them.
        MetadataMap.ClassInfo[] classInfoArray = new MetadataMap.ClassInfo[classIds.length];
        MetadataMap metadataMap = session.getMetadataMap();

        for (int i = 0, count = classIds.length; i < count; i++) {
            int classId = classIds[i];
            classInfoArray[i] = metadataMap.getClassInfoById(classId);
        }

        // The check avoids building the list string when INFO logging is off.
        if (session.getLogger().isLoggable(Level.INFO)) {
            session.getLogger().log(Level.INFO, "Sending class-info: "
                                    + Arrays.asList(classInfoArray));
        }

        // The following sends all the class info at once
        ClassInfoResponseMessage outMesg;
        // Reuses the request's threadId and foreignThreadId for the reply.
        outMesg = new ClassInfoResponseMessage(session,
                                               threadId,
                                               foreignThreadId,
                                               classInfoArray);
        session.sendMessage(outMesg);

        // Called after the response has been sent.
        session.checkGCWatcher();
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, count = classIds.length; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append("0x");
            // IDs are shown in hexadecimal, so 255 prints as 0xff.
            sb.append(Integer.toString(classIds[i], 16));
        }

        StringBuffer sb2 = new StringBuffer();
        sb2.append("<ClassInfoRequest");
        sb2.append(" threadId=");
        sb2.append(threadId);
        sb2.append(" classIds=[");
        sb2.append(sb.toString());
        sb2.append("]>");
        return sb2.toString();
    }

}
