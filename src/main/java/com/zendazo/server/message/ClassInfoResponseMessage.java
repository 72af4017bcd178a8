/*
 * Carries class metadata back to the requester. On the sending side it holds ClassInfo objects
 * from the local MetadataMap. encodeToStream expands them to every class, superclass and interface
 * not yet sent on this session, marks each one as sent and writes it as ID, name, superclass ID
 * and interface IDs. On the receiving side decodeFromStream rebuilds these as ImportedClassInfo
 * records, and processMessage registers each one in the session's RemoteMetadata. Encoding changes
 * session state: a class written once is left out of later messages on the same session.
 */
package com.zendazo.server.message;

import com.zendazo.server.ImportedClassInfo;
import com.zendazo.server.InterProcessSession;
import com.zendazo.server.MetadataMap;
import com.zendazo.server.MetadataMap.ClassInfo;
import com.zendazo.server.RemoteMetadata;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Information about a class that is the response to a
 * ClassInfoRequestMessage. 
 */
public class ClassInfoResponseMessage
    extends ThreadMessage
{
    /**
     * Sending side only; entries may be null and are skipped during collection.
     */
    private ClassInfo[] classInfoArray;
    /**
     * Receiving side only; null until decodeFromStream has run.
     */
    private ImportedClassInfo[] importedClassInfo;
    /**
     * Marked transient, so Java serialization leaves it out.
     */
    private transient InterProcessSession session;

    /** Default constructor. */
    public ClassInfoResponseMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /** Default constructor. */
    public ClassInfoResponseMessage(byte major, byte minor) {
        super(CLASS_INFO_RESPONSE, major, minor);
    }

    /** Constructs a ClassInfoResponseMessage. */
    public ClassInfoResponseMessage(InterProcessSession session,
                                    int threadId,
                                    long foreignThreadId,
                                    MetadataMap.ClassInfo[] classInfoArray)
    {
        this(session,
             threadId,
             foreignThreadId,
             classInfoArray,
             PROTOCOL_VERSION_MAJOR_1,
             PROTOCOL_VERSION_MINOR_0);
        this.session = session;
        this.classInfoArray = classInfoArray;
    }

    public ClassInfoResponseMessage(InterProcessSession session,
                                    int threadId,
                                    long foreignThreadId,
                                    MetadataMap.ClassInfo[] classInfoArray,
                                    byte major,
                                    byte minor)
    {
        super(CLASS_INFO_RESPONSE, threadId, foreignThreadId, major, minor);
        this.session = session;
        this.classInfoArray = classInfoArray;
    }

    public ImportedClassInfo[] getImportedClassInfo() {
        return importedClassInfo;
    }

    /** Writes this message to the given <var>stream</var>. */
    public void encodeToStream(DataOutputStream stream) throws IOException {
        stream.writeInt(messageType);
        encodeSharedToStream(stream);
        stream.writeInt(threadId);
        stream.writeLong(foreignThreadId);
        // What gets written is the expanded set of unsent classes, not classInfoArray itself, and
        // it comes out in HashSet iteration order rather than request order.
        ClassInfo[] classInfoArray = collectUnsentClassInfos(session);
        int count = classInfoArray.length;
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            encodeOneClassInfo(classInfoArray[i], stream);
        }
    }

    /** Reads this message from the given <var>stream</var>. */
    public void decodeFromStream(DataInputStream stream) throws IOException {
        decodeSharedFromStream(stream);
        threadId = stream.readInt();
        foreignThreadId = stream.readLong();
        int count = stream.readInt();
        // A negative count is rejected before anything is allocated.
        if (count < 0) {
            throw new IOException("Invalid class count: " + count);
        }
        ImportedClassInfo[] infos = new ImportedClassInfo[Math.min(count, 1024)];

        for (int i = 0; i < count; i++) {
            int classId = stream.readInt();
            // readUTF matches the writeUTF used for the class name in encodeOneClassInfo.
            String className = stream.readUTF();
            int superclassId = stream.readInt();
            int interfaceCount = stream.readInt();
            // Reads the interface IDs through readIds, which rejects a negative interface count.
            int[] interfaceIds = readIds(stream, interfaceCount);
            // The records array starts with at most 1024 slots and doubles, capped at count, only
            // once that many records have been read.
            if (i == infos.length) {
                ImportedClassInfo[] larger =
                    new ImportedClassInfo[(int) Math.min((long) count, 2L * infos.length)];
                System.arraycopy(infos, 0, larger, 0, i);
                infos = larger;
            }
            infos[i] = new ImportedClassInfo(classId, className, superclassId, interfaceIds);
        }
        importedClassInfo = infos;
    }

    /** Reads <var>count</var> IDs, enlarging the array only as data arrives. */
    private static int[] readIds(DataInputStream stream, int count) throws IOException {
        if (count < 0) {
            throw new IOException("Invalid interface count: " + count);
        }
        int[] ids = new int[Math.min(count, 1024)];
        for (int j = 0; j < count; j++) {
            if (j == ids.length) {
                int[] larger = new int[(int) Math.min((long) count, 2L * ids.length)];
                System.arraycopy(ids, 0, larger, 0, j);
                ids = larger;
            }
            ids[j] = stream.readInt();
        }
        return ids;
    }

    public void processMessage(InterProcessSession session) {
        RemoteMetadata remoteMetadata = session.getRemoteMetadata();
        // importedClassInfo must have been filled by decodeFromStream before this runs.
        for (int i = 0, count = importedClassInfo.length; i < count; i++) {
            ImportedClassInfo classInfo = importedClassInfo[i];
            remoteMetadata.recordClassInfo(classInfo.getClassName(),
                                           classInfo.getClassId(),
                                           classInfo.getSuperclassId(),
                                           classInfo.getInterfaceIds());
        }
    }

    /** Writes one ClassInfo element to the given stream. */
    private void encodeOneClassInfo(ClassInfo classInfo, DataOutputStream stream)
        throws IOException
    {
        // The field order (ID, name, superclass ID, interface count, interface IDs) must match
        // what decodeFromStream reads.
        stream.writeInt(classInfo.getClassId());
        stream.writeUTF(classInfo.getInfoClass().getName());
        ClassInfo superclassInfo = classInfo.getSuperclassInfo();
        // 0 is written when there is no superclass info, for example for java.lang.Object.
        stream.writeInt(superclassInfo == null ? 0 : superclassInfo.getClassId());
        ClassInfo[] interfacesInfo = classInfo.getInterfacesInfo();
        int count = interfacesInfo.length;
        stream.writeInt(count);
        for (int i = 0; i < count; i++) {
            stream.writeInt(interfacesInfo[i].getClassId());
        }
    }

    private ClassInfo[] collectUnsentClassInfos(InterProcessSession session) {
        // Gathers the classes to send. For example, if classes A and B both extend an unsent class
        // C, C is added during A's walk, and B's walk then finds C already recorded as sent and
        // skips it.
        HashSet set = new HashSet();
        for (int i = 0, length = classInfoArray.length; i < length; i++) {
            ClassInfo classInfo = classInfoArray[i];
            if (classInfo != null) {
                collectUnsentClassInfos(session, classInfo, set);
            }
        }
        // Counts only the classes newly sent in this message.
        session.incrNumClassDataSent(set.size());
        ClassInfo[] result = new ClassInfo[set.size()];
        set.toArray(result);
        return result;
    }

    /** Adds the class and its unsent superclasses and interfaces to the set. */
    private void collectUnsentClassInfos(InterProcessSession session,
                                         ClassInfo classInfo,
                                         HashSet set)
    {
        int classId = classInfo.getClassId();
        // The class is recorded as sent before recursing, so a shared ancestor is visited only
        // once. The walk stops at any class already recorded, without visiting that class's
        // supertypes.
        if (!session.wasClassInfoSent(classId)) {
            session.recordClassInfoSent(classId);
            set.add(classInfo);
            ClassInfo tmpInfo = classInfo.getSuperclassInfo();
            if (tmpInfo != null) {
                collectUnsentClassInfos(session, tmpInfo, set);
            }
            ClassInfo[] interfacesInfo = classInfo.getInterfacesInfo();
            for (int i = 0; i < interfacesInfo.length; i++) {
                collectUnsentClassInfos(session, interfacesInfo[i], set);
            }
        }
    }

    public String toString() {
        // Prefers the decoded records; the sending-side array is shown only when nothing has been
        // decoded.
        if (importedClassInfo != null) {
            return "<ClassInfoResponse threadId=" + threadId + " "
                + Arrays.asList(importedClassInfo) + '>';
        }
        else if (classInfoArray != null) {
            return "<ClassInfoResponse threadId=" + threadId + " "
                + Arrays.asList(classInfoArray) + '>';
        }
        else {
            return "<ClassInfoResponse>";
        }
    }

}
