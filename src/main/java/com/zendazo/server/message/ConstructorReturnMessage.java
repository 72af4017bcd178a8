/*
 * Reply to a ConstructorCallMessage, sent under the CONSTRUCTOR_RETURN type and carrying the
 * created object or the thrown exception. All encoding, decoding and processing come from
 * AbstractDataResponseMessage: the sender serializes both objects, and the receiver decodes them
 * in processMessage.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

/**
 * A message sent by the server that contains the return value from
 * a ConstructorCallMessage request. 
 *
 * @see ConstructorCallMessage
 */
public class ConstructorReturnMessage
    extends AbstractDataResponseMessage
{
    /** Default constructor. */
    public ConstructorReturnMessage() {
        // The byte-level constructors leave session and values unset; decodeFromStream fills them
        // from the stream.
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /** Default constructor. */
    public ConstructorReturnMessage(byte major, byte minor) {
        super(CONSTRUCTOR_RETURN, major, minor);
    }

    /**
     * Constructs a ConstructorReturnMessage.
     */
    public ConstructorReturnMessage(InterProcessSession session,
                                    int threadId,
                                    long foreignThreadId,
                                    Object returnValue,
                                    Object exception)
    {
        this(session,
             threadId,
             foreignThreadId,
             returnValue,
             exception,
             PROTOCOL_VERSION_MAJOR_1,
             PROTOCOL_VERSION_MINOR_0);
    }

    public ConstructorReturnMessage(InterProcessSession session,
                                    int threadId,
                                    long foreignThreadId,
                                    Object returnValue,
                                    Object exception,
                                    byte major,
                                    byte minor)
    {
        // limitCopying is always true for constructor returns.
        super(CONSTRUCTOR_RETURN,
              session,
              threadId,
              foreignThreadId,
              returnValue,
              exception,
              true,
              major,
              minor);
    }

}
