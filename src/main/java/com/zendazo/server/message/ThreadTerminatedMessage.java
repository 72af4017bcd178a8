/*
 * Tells the client session that a thread has ended so it can destroy the matching worker thread.
 * processMessage casts the session to ClientSession and destroys the worker by threadId. The
 * global thread id is carried on the wire and shown in toString but plays no part in processing.
 * The layout is the type, the shared header, then threadId and the global id as a UTF string. This
 * class keeps its own threadId because it extends SessionMessage, not ThreadMessage.
 */
package com.zendazo.server.message;

import com.zendazo.server.ClientSession;
import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
* notifies the client session that a thread has terminated so its worker thread is destroyed
*/
public class ThreadTerminatedMessage extends SessionMessage
{
    
	/*
    * id of the terminated thread
    */
    private int threadId;
    /**
     * Written with writeUTF, so it must be non-null when encoding; an instance built with the
     * no-argument constructor only gets it from decodeFromStream.
     */
    private String globalThreadId;
    
	/*
    * default 
    */
    public ThreadTerminatedMessage()
    {
        super(THREAD_TERMINATED);
    }


    /*
    * Constructor
    * @param the thread id of the terminated thread 
    * @param the global id of the terminated thread
    */
     public ThreadTerminatedMessage(int threadId, String globalThreadId)
    {
        super(THREAD_TERMINATED);
        this.threadId = threadId;
        this.globalThreadId = globalThreadId;
    }


    /*
    * Process Message
    * 
    * @param the interprocess session
    * @throws IOException
    */
    public void processMessage(InterProcessSession is)
        throws IOException
    {
        ((ClientSession)is).destroyWorkerThread(threadId);
    }


    /*
    * decodes the message from the data input stream
    * @param datainputstream dis
    * @throw IOException 
    */
    public void decodeFromStream(DataInputStream dis)
        throws IOException
    {
        decodeSharedFromStream(dis);
        // Read in the order encodeToStream writes them, after the shared header.
        threadId = dis.readInt();
        globalThreadId = dis.readUTF();
    }


    /*
    * encodes the message
    * @param the outbound dataoutputstream
    * @throws IOException
    */
    public void encodeToStream(DataOutputStream dos)
        throws IOException
    {
        dos.writeInt(messageType);
        encodeSharedToStream(dos);
        dos.writeInt(threadId);
        dos.writeUTF(globalThreadId);
    }


    public String toString()
    {
        return "<ThreadTerminated threadId=" + threadId + " globalThreadId=" + globalThreadId + ">";
    }
}
