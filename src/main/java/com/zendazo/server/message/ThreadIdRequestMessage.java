/*
 * Asks the client session to create a worker thread for a thread in the peer process and to report
 * the id it gets. processMessage has the ClientSession create the thread. When the returned id is
 * nonzero it sends back a ThreadIdAssignmentMessage keyed by the temporary id and the foreign id.
 * It then records the global thread id for the thread running processMessage. The thread group is
 * never encoded, so a decoded request always creates its thread with a null group. Every path
 * falls back to a name derived from the foreign id when no name is given.
 */
package com.zendazo.server.message;

import com.zendazo.server.ClientSession;
import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
* requests a new worker thread and the assignment of its id
*/
public class ThreadIdRequestMessage extends SessionMessage
{
    
	/*
    * the name to be associated with the thread
    */
    private String threadName;
    /**
     * Not written to the stream; it only matters when this object is processed without being
     * decoded, and anything that is not a ThreadGroup is ignored.
     */
    private Object threadGroupOrProxy;
    /**
     * Sent as an empty string when null and turned back into null on decoding.
     */
    private String globalThreadId;
    /*
    * the temporary id of the thread used until an id is assigned
    */
    private int fakeThreadId;
    /**
     * Also the source of the default thread name when none is supplied.
     */
    private long foreignThreadId;
    private boolean isDaemon;

    
    /*
    * Constructor
    * uses default protocol version
    */
    public ThreadIdRequestMessage()
    {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /*
    * Constructor
    * @param major major version
    * @param minor minor version
    */
    public ThreadIdRequestMessage(byte major, byte minor)
    {
        super(THREAD_ID_REQUEST, major, minor);
    }

    /*
    * Constructor
    * @param name of the thread
    * @param thread group or its proxy
    * @param the global thread id of the thread
    * @param the fake thread id
    * @param the foreign thread id
    */
     public ThreadIdRequestMessage(String threadName, Object threadGroupOrProxy, String globalThreadId,
                                   int fakeThreadId, long foreignThreadId)
    {
        // Delegates with daemon set to false.
        this(threadName, threadGroupOrProxy, globalThreadId, fakeThreadId, 
			foreignThreadId, false);
    }

    /*
    * Constructor
    * @param name of the thread
    * @param thread group or its proxy
    * @param globalThreadId
    * @param fakeThreadId 
    * @param foreignThreadId
    * @param isDaemon
    */
     public ThreadIdRequestMessage(String threadName, Object threadGroupOrProxy, String globalThreadId,
                                   int fakeThreadId, long foreignThreadId, boolean daemon)
    {
        super(THREAD_ID_REQUEST);
        this.threadGroupOrProxy = threadGroupOrProxy;
        this.globalThreadId = globalThreadId;
        this.fakeThreadId = fakeThreadId;
        this.foreignThreadId = foreignThreadId;
        isDaemon = daemon;
        // A missing name falls back to the foreign id in hex, so foreign id 255 gives Thread_xff.
        this.threadName = threadName != null ? threadName : "Thread_x" + Long.toString(foreignThreadId, 16);
    }

     /*
    * Constructor
    * @param name of the thread
    * @param thread group or its proxy
    * @param globalThreadId
    * @param fakeThreadId 
    * @param foreignThreadId
    * @param isDaemon
    * @param major
    * @param minor
    */
     public ThreadIdRequestMessage(String threadName, Object threadGroupOrProxy, String globalThreadId,
                                   int fakeThreadId, long foreignThreadId, boolean daemon,
                                   byte major, byte minor)
    {
        super(THREAD_ID_REQUEST, major, minor);
        this.threadGroupOrProxy = threadGroupOrProxy;
        this.globalThreadId = globalThreadId;
        this.fakeThreadId = fakeThreadId;
        this.foreignThreadId = foreignThreadId;
        isDaemon = daemon;
        this.threadName = threadName != null ? threadName : "Thread_x" + Long.toString(foreignThreadId, 16);
    }

    
	/*
    * creates the worker thread, reports its assigned id and records the global thread id
    * @param the interprocess session 
    */
    public void processMessage(InterProcessSession is)
        throws IOException
    {
        ClientSession cs = (ClientSession)is;
        // A proxy object or null both result in a null thread group.
        ThreadGroup tg = (threadGroupOrProxy instanceof ThreadGroup) ? (ThreadGroup)threadGroupOrProxy : null;
        int assignedThreadId = cs.createWorkerThread(threadName, tg, isDaemon);
        // A result of 0 means no id was assigned, and then no reply is sent.
        if(assignedThreadId != 0)
        {
            Message response = new ThreadIdAssignmentMessage(fakeThreadId, foreignThreadId,
                                                             assignedThreadId);
            cs.sendMessage(response);
        }
        // Runs whether or not a thread was created and applies to the thread executing this
        // method.
        cs.setGlobalThreadIdOfCurrentThread(globalThreadId);
    }

    
	/*
    * decodes the inbound data
    * @param dis the data input stream 
	* @throws IOException if reading fails
    */
    public void decodeFromStream(DataInputStream dis)
        throws IOException
    {
        decodeSharedFromStream(dis);
        fakeThreadId = dis.readInt();
        foreignThreadId = dis.readLong();
        // Four-byte slot that is skipped, matching the zero written by encodeToStream.
        dis.readInt();//unused int
        threadName = dis.readUTF();
        // readUTF never returns null, so only an empty name reaches the fallback to the hex
        // foreign-id name.
        if(threadName == null || threadName.length() == 0)
            threadName = "Thread_x" + Long.toString(foreignThreadId, 16);
        isDaemon = dis.readByte() != 0;
        globalThreadId = dis.readUTF();
        // Reverses encodeToStream, which sends null as an empty string.
        if(globalThreadId.length() == 0)
            globalThreadId = null;
    }

    /*
    * writes the message to the output stream 
    */
    public void encodeToStream(DataOutputStream dos)
        throws IOException
    {
        dos.writeInt(messageType);
        encodeSharedToStream(dos);
        dos.writeInt(fakeThreadId);
        dos.writeLong(foreignThreadId);
        dos.writeInt(0);//unused int
        // The data constructors always set a name, so only an instance that was never decoded
        // could pass null here.
        dos.writeUTF(threadName);
        dos.writeByte(isDaemon ? 1 : 0);
        // An empty string stands for a missing global id.
        dos.writeUTF(globalThreadId == null ? "" : globalThreadId);
    }

    public String toString()
    {
        return "<ThreadIdRequest threadName=" + threadName + " fakeThreadId=" + fakeThreadId + ">";
    }
}
