/*
 * Tells the peer to release references to objects it holds on behalf of the sender's proxies. The
 * payload is two parallel arrays, object IDs and per-object reference counts, written as a count
 * followed by ID/count pairs. processMessage passes both arrays to the session's dropObjectRefs.
 * The threadId is encoded and shown in toString but not passed to dropObjectRefs.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Tells the server to drop references to Java objects on the server
 * that are accessed through client proxies.
 */
public class DropObjectRefsMessage
    extends SessionMessage
{
    private int threadId;
    /**
     * Parallel to refCounts: refCounts[i] goes with objectIds[i].
     */
    private int[] objectIds;
    private int[] refCounts;

    /** Default constructor. */
    public DropObjectRefsMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /** Default constructor. */
    public DropObjectRefsMessage(byte major, byte minor) {
        super(DROP_OBJECT_REFS, major, minor);
    }

    public DropObjectRefsMessage(int threadId, int[] objectIds, int[] refCounts) {
        this(threadId, objectIds, refCounts, PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public DropObjectRefsMessage(int threadId,
                                 int[] objectIds,
                                 int[] refCounts,
                                 byte major,
                                 byte minor)
    {
        super(DROP_OBJECT_REFS, major, minor);
        this.threadId = threadId;
        this.objectIds = objectIds;
        this.refCounts = refCounts;
    }

    public void processMessage(InterProcessSession session) throws IOException {
        session.dropObjectRefs(objectIds, refCounts);
    }

    /** Decodes this message from the given <var>stream</var>. */
    public void decodeFromStream(DataInputStream stream) throws IOException {
        decodeSharedFromStream(stream);
        threadId = stream.readInt();
        // This is the number of ID/count pairs, not a reference count.
        int refCount = stream.readInt();
        if (refCount < 0) {
            // A negative pair count is rejected before allocation.
            throw new IOException("Invalid reference count: " + refCount);
        }
        // Both arrays start at min(count, 1024) and grow together, so their indexes stay aligned.
        // For example, 1500 pairs grow both arrays from 1024 to 1500.
        int capacity = Math.min(refCount, 1024);
        int[] ids = new int[capacity];
        int[] counts = new int[capacity];
        for (int i = 0; i < refCount; i++) {
            if (i == ids.length) {
                int newLength = (int) Math.min((long) refCount, 2L * ids.length);
                int[] largerIds = new int[newLength];
                int[] largerCounts = new int[newLength];
                System.arraycopy(ids, 0, largerIds, 0, i);
                System.arraycopy(counts, 0, largerCounts, 0, i);
                ids = largerIds;
                counts = largerCounts;
            }
            // Within each pair the ID comes before the count, as encodeToStream writes them.
            ids[i] = stream.readInt();
            counts[i] = stream.readInt();
        }
        objectIds = ids;
        refCounts = counts;
    }

    /** Writes this message to the given <var>stream</var>. */
    public void encodeToStream(DataOutputStream stream) throws IOException {
        stream.writeInt(messageType);
        encodeSharedToStream(stream);
        stream.writeInt(threadId);
        // The pair count comes from objectIds; refCounts must be at least that long.
        int refCount = objectIds.length;
        stream.writeInt(refCount);
        for (int i = 0; i < refCount; i++) {
            stream.writeInt(objectIds[i]);
            stream.writeInt(refCounts[i]);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0, count = objectIds.length; i < count; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append('#');
            // Each entry prints as a hexadecimal ID with its count, so ID 26 with count 2 shows as
            // #1a(2).
            sb.append(Integer.toString(objectIds[i], 16));
            sb.append('(');
            sb.append(refCounts[i]);
            sb.append(')');
        }

        StringBuffer sb2 = new StringBuffer();
        sb2.append("<DropObjectRefs");
        sb2.append(" threadId=");
        sb2.append(threadId);
        sb2.append(" objectIds=[");
        sb2.append(sb.toString());
        sb2.append("]>");
        return sb2.toString();
    }

}
