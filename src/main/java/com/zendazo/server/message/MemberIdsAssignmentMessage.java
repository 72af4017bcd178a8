/*
 * Carries the ids assigned to a class's members back to the requester.
 * MemberIdsRequestMessage.processMessage builds it from the names in the request and the ids found
 * in its metadata map. On receipt, processMessage hands className, the names and the ids to the
 * session's remote metadata, which pairs names with ids by index. The wire body is threadId,
 * foreignThreadId, classId, a count, that many ints, className, and then that many UTF strings.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MemberIdsAssignmentMessage extends ThreadMessage {

    private String className;
    private int classId;
    /**
     * Entry i of this array matches entry i of memberIds.
     */
    private String[] memberNamesAndSigs;
    private int[] memberIds;

    public MemberIdsAssignmentMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public MemberIdsAssignmentMessage(byte protocolMajor, byte protocolMinor) {
        super(MEMBER_IDS_ASSIGNMENT, protocolMajor, protocolMinor);
    }

    public MemberIdsAssignmentMessage(int threadId,
                                      long foreignThreadId,
                                      String className,
                                      int classId,
                                      String[] memberNamesAndSigs,
                                      int[] ids) {
        this(threadId, foreignThreadId, className, classId, memberNamesAndSigs, ids,
             PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public MemberIdsAssignmentMessage(int threadId,
                                      long foreignThreadId,
                                      String className,
                                      int classId,
                                      String[] memberNamesAndSigs,
                                      int[] ids,
                                      byte protocolMajor,
                                      byte protocolMinor) {
        super(MEMBER_IDS_ASSIGNMENT,
              threadId,
              foreignThreadId,
              protocolMajor,
              protocolMinor);
        this.className = className;
        this.classId = classId;
        this.memberNamesAndSigs = memberNamesAndSigs;
        this.memberIds = ids;
    }

    public void processMessage(InterProcessSession session) throws IOException {

        // Only className, the names and the ids are passed on.
        session.getRemoteMetadata().registerMembers(className,
                                                    memberNamesAndSigs,
                                                    memberIds);
    }

    public void decodeFromStream(DataInputStream data) throws IOException {

        decodeSharedFromStream(data);

		// As in the other messages, reading starts after the messageType int.
		threadId = data.readInt();
        foreignThreadId = data.readLong();
        classId = data.readInt();

        int numMemberIds = data.readInt();
        // Negative counts are rejected before any array is made.
        if (numMemberIds < 0) {
            throw new IOException("invalid member count " + numMemberIds);
        }

        // The array starts with at most 1024 slots and doubles only when full, so memory follows
        // the ints actually read. A count of 3000 grows it from 1024 to 2048 to 3000. The long
        // arithmetic keeps 2 * length from overflowing before min caps it at the count.
        memberIds = new int[Math.min(numMemberIds, 1024)];
        for (int i = 0; i < numMemberIds; i++) {
            if (i == memberIds.length) {
                memberIds = Arrays.copyOf(memberIds,
                    (int) Math.min((long) numMemberIds, 2L * memberIds.length));
            }
            memberIds[i] = data.readInt();
        }

        className = data.readUTF();

        memberNamesAndSigs = new String[numMemberIds];
        for (int i = 0; i < numMemberIds; i++) {
            memberNamesAndSigs[i] = data.readUTF();
        }
    }

    public void encodeToStream(DataOutputStream data) throws IOException {
        data.writeInt(messageType);
        
        encodeSharedToStream(data);
        
		data.writeInt(threadId);
        data.writeLong(foreignThreadId);
        data.writeInt(classId);

        // The count comes from the names, so memberIds must have at least as many entries, or the
        // loop below throws ArrayIndexOutOfBoundsException.
        int numMembers = memberNamesAndSigs.length;

        data.writeInt(numMembers);
        
        for (int i = 0; i < numMembers; i++) {
            data.writeInt(memberIds[i]);
        }

        // className sits between the ids and the names, and decodeFromStream reads it in the same
        // place.
        data.writeUTF(className);

        for (int i = 0; i < numMembers; i++) {
            data.writeUTF(memberNamesAndSigs[i]);
        }
    }

    public String toString() {
        // With no members, only threadId and className are shown.
        if (memberNamesAndSigs == null || memberNamesAndSigs.length == 0) {

            return "<MemberIdsAssignment" +
                " threadId=" + threadId +
                " className=" + className + ">";
        } else {

            return "<MemberIdsAssignment" +
                " threadId=" + threadId +
                " className=" + className +
                " members=" + Arrays.asList(memberNamesAndSigs) +
                " ids=" + toHexString(memberIds) + ">";
        }
    }

    /**
     * Joins the ints as hex, separated by a comma and a space, so {10, 255} gives "0xa, 0xff"; an
     * empty array gives an empty string.
     */
    private String toHexString(int[] ints) {

        StringBuffer buf = new StringBuffer();
        int num = ints.length;
        for (int i = 0; i < num; i++) {
            if (i > 0) {
                buf.append(", ");
            }
            buf.append("0x").append(Integer.toString(ints[i], 16));
        }

        return buf.toString();
    }
}
