/*
 * Asks the other side for the ids of named members of one class. processMessage resolves them in
 * the local metadata map and always answers with a MemberIdsAssignmentMessage that echoes
 * threadId, foreignThreadId, className and the names. Class names are kept with dots: both the
 * constructor and decodeFromStream turn slashes into dots, so "java/lang/String" becomes
 * "java.lang.String". The wire body is threadId, foreignThreadId, a count, classId, className, and
 * then that many UTF strings.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.MetadataMap;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class MemberIdsRequestMessage extends ThreadMessage {

    private String className;
    private int classId;
    private String[] memberNamesAndSigs;

    public MemberIdsRequestMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public MemberIdsRequestMessage(byte protocolMajor, byte protocolMinor) {
        super(MEMBER_IDS_REQUEST,
              protocolMajor, protocolMinor);
    }

    public MemberIdsRequestMessage(int threadId,
                                   long foreignThreadId,
                                   String className,
                                   int classId,
                                   String[] memberNamesAndSigs) {
        this(threadId, foreignThreadId, className, classId, memberNamesAndSigs,
             PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /**
     * className must not be null, because replace is called on it directly.
     */
    public MemberIdsRequestMessage(int threadId,
                                   long foreignThreadId,
                                   String className,
                                   int classId,
                                   String[] memberNamesAndSigs,
                                   byte protocolMajor,
                                   byte protocolMinor) {
        super(MEMBER_IDS_REQUEST,
              threadId, foreignThreadId,
              protocolMajor, protocolMinor);

        // className always uses '.' as separator.
        this.className = className.replace('/', '.');
        this.classId = classId;
        this.memberNamesAndSigs = memberNamesAndSigs;
    }

    public void processMessage(InterProcessSession session) throws IOException {

        MetadataMap m = session.getMetadataMap();

        int[] memberIds = null;
        try {
            // A classId of 0 means the id is looked up from className; a nonzero id is used as
            // given, and className is not consulted.
            if (classId == 0) {
                // Stored back into the field, so the reply carries the resolved id.
                classId = m.getClassInfo(className).getClassId();
            }

            memberIds = m.getMemberIds(classId, memberNamesAndSigs);
        } catch (ClassNotFoundException e) {
            // An unknown class yields an array of zeros, one per requested name, so the reply
            // still has matching lengths. If getClassInfo threw, classId stays 0.
            memberIds = new int[memberNamesAndSigs.length];
        }

        session.sendMessage(new MemberIdsAssignmentMessage(threadId,
                                                           foreignThreadId,
                                                           className,
                                                           classId,
                                                           memberNamesAndSigs,
                                                           memberIds));
    }

    public void decodeFromStream(DataInputStream data) throws IOException {
        
        decodeSharedFromStream(data);
        
		// Reading starts after messageType, as in the other messages.
		threadId = data.readInt();
        foreignThreadId = data.readLong();

        // Here the count comes before classId and className, unlike in MemberIdsAssignmentMessage,
        // and it is checked only after className is read.
        int numMembers = data.readInt();
        classId = data.readInt();
        className = data.readUTF();

        // The classInfo string MUST have dots instead of slashes. An
        // incoming call could be using slashes, so transform it if
        // necessary.
        if (className != null) {
            className = className.replace('/', '.');
        }

        if (numMembers < 0) {
            throw new IOException("invalid member count " + numMembers);
        }

        // Same growth as in MemberIdsAssignmentMessage: at most 1024 slots at first, doubling as
        // names arrive, capped at the count.
        memberNamesAndSigs = new String[Math.min(numMembers, 1024)];
        for (int i = 0; i < numMembers; i++) {
            if (i == memberNamesAndSigs.length) {
                memberNamesAndSigs = Arrays.copyOf(memberNamesAndSigs,
                    (int) Math.min((long) numMembers,
                                   2L * memberNamesAndSigs.length));
            }
            memberNamesAndSigs[i] = data.readUTF();
        }
    }

    public void encodeToStream(DataOutputStream data) throws IOException {
        data.writeInt(messageType);
        
        encodeSharedToStream(data);
        
		data.writeInt(threadId);
        data.writeLong(foreignThreadId);
        
        // memberNamesAndSigs must be non-null here; only toString handles null.
        int numMembers = memberNamesAndSigs.length;
        data.writeInt(numMembers);
        data.writeInt(classId);
        data.writeUTF(className);

        for (int i = 0; i < numMembers; i++) {
            data.writeUTF(memberNamesAndSigs[i]);
        }
    }

    public String toString() {
        if (memberNamesAndSigs == null) {

            return "<MemberIdsRequest" +
                " threadId=" + threadId +
                " className=" + className +
                " classId=" + classId + ">";
        } else {

            return "<MemberIdsRequest" +
                " threadId=" + threadId +
                " className=" + className +
                " classId=" + classId +
                " members=" + Arrays.asList(memberNamesAndSigs) + ">";
        }
    }
}
