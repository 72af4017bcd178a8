/*
 * Base for messages tied to a thread: it holds the local threadId and the foreignThreadId, which
 * subclasses write and read themselves in their own encode and decode methods. Constructors
 * without ids leave both at 0 for instances built to be decoded. The id constructors without a
 * version fall back to protocol 1.0. getThreadId is final, while the foreign id can still be
 * replaced after construction.
 */
package com.zendazo.server.message;

/*
* base class for messages bound to a thread
*/
public abstract class ThreadMessage extends Message
{
    
	
	/*
    * thread id of the message
    */
    protected int threadId;
    
	/*
    * the foreign thread id
    */
    protected long foreignThreadId;

    
	/*
    * @param msgType
    */
     protected ThreadMessage(int messageType)
    {
        // Ids stay 0; used for instances that decodeFromStream fills in later.
        super(messageType);
    }


    /*
    * @param msgType
    * @param major version
    * @param minor version
    */
    protected ThreadMessage(int messageType, byte major, byte minor)
    {
        super(messageType, major, minor);
    }


    /*
    * @param msgType
    * @param id of a thread
    * @param foreign thread id
    */
    protected ThreadMessage(int messageType, int threadId, 
							long foreignThreadId)
    {
        // Fixes the protocol version at 1.0.
        this(messageType, threadId, 
			foreignThreadId, PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }


    /*
    * @param msgType
    * @param id of a thread
    * @param foreign thread id
    * @param major version
    * @param minor version
    */
    protected ThreadMessage(int messageType, int threadId, 
							long foreignThreadId, byte major, byte minor)
    {
        super(messageType, major, minor);
        this.threadId = threadId;
        this.foreignThreadId = foreignThreadId;
    }


    /*
    * @returns thread id of the message
    */
    public final int getThreadId()
    {
        return threadId;
    }


    /*
    * @returns foreign thread id
    */
    public long getForeignThreadId()
    {
        return foreignThreadId;
    }


    /*
    * @param new foreign thread id that has to be set on the message
    */
    public void setForeignThreadId(long foreignThreadId)
    {
        // Changes only the foreign id; the local threadId cannot be changed through this class.
        this.foreignThreadId = foreignThreadId;
    }
}
