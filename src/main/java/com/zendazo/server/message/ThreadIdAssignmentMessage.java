/*
 * Reply to a ThreadIdRequestMessage, sent after the client session has created the worker thread.
 * threadId carries the temporary id the request used, foreignThreadId is echoed unchanged, and
 * assignedThreadId holds the real id, so the receiver can tell which pending request is answered.
 * processMessage does nothing; the assigned id is read through getAssignedThreadId. The wire
 * layout is the type, the shared header, then threadId, foreignThreadId and assignedThreadId, in
 * the same order in both directions.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
* message carrying the thread id assigned for a requested worker thread
*/
public class ThreadIdAssignmentMessage extends ThreadMessage
{
    /*
    * the assigned thread id
    */
    private int assignedThreadId;

    /*
    * Constructor
    */
    public ThreadIdAssignmentMessage()
    {
        // Empty instance for decoding; all ids stay 0 until decodeFromStream fills them.
        super(THREAD_ID_ASSIGNMENT);
    }

    /*
    * Constructor
    * @param the fake thread id used in the request
    * @param the foreign thread id
    * @param the assigned thread id
    */
    public ThreadIdAssignmentMessage(int threadId, long foreignThreadId, int assignedThreadId)
    {
        // Fixes the protocol version at 1.0; ThreadIdRequestMessage.processMessage builds its
        // reply through this constructor.
        this(threadId, foreignThreadId, assignedThreadId, PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /*
    * Constructor
    * @param the fake thread id used in the request
    * @param the foreign thread id
    * @param the assigned thread id
    * @param major version
    * @param minor version
    */
    public ThreadIdAssignmentMessage(int threadId, long foreignThreadId, int assignedThreadId,
                                     byte major, byte minor)
    {
        super(THREAD_ID_ASSIGNMENT, threadId, foreignThreadId, major, minor);
        this.assignedThreadId = assignedThreadId;
    }

    /*
    * nothing to do on receipt
    * @param the interprocess session
    */
    public void processMessage(InterProcessSession session)
        throws IOException
    {
    }

    /*
    * decodes the inbound data
    * @param the data input stream 
    */
    public void decodeFromStream(DataInputStream dis)
        throws IOException
    {
        decodeSharedFromStream(dis);
        // Both thread ids are read here, not by ThreadMessage, so this order has to match
        // encodeToStream.
        threadId = dis.readInt();
        foreignThreadId = dis.readLong();
        assignedThreadId = dis.readInt();
    }

    
    /*
    * encodes the data to be sent over an outbound stream
    * @param the outbound stream
    * @throws IOException if writing fails
    */
    public void encodeToStream(DataOutputStream dos)
        throws IOException
    {
        dos.writeInt(messageType);
        encodeSharedToStream(dos);
        dos.writeInt(threadId);
        dos.writeLong(foreignThreadId);
        dos.writeInt(assignedThreadId);
    }

    /*
    * 
    * @returns the assigned thread id
    */
    public int getAssignedThreadId()
    {
        return assignedThreadId;
    }


     public String toString()
    {
        // Labels the temporary id as fake-id, so a temporary id of 5 answered with 12 prints
        // fake-id=5 assigned-id=12.
        return "<ThreadIdAssignment fake-id=" + threadId + " assigned-id=" + assignedThreadId + ">";
    }
}
