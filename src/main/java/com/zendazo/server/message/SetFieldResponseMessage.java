/*
 * Reply to a SetFieldRequestMessage, carrying the field's previous value and any error raised
 * while setting it. This class only fixes the message type to SET_FIELD_RESPONSE and supplies the
 * default version; encoding, decoding and processing all come from AbstractDataResponseMessage.
 * The no-argument and version constructors build an empty instance for decoding. The session
 * constructors are what SetFieldRequestMessage.processMessage uses: there the value is null when
 * the write failed and the throwable is null when it succeeded.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

/*class which represents the response to a SetFieldRequestMessage
*/
public class SetFieldResponseMessage extends AbstractDataResponseMessage
{
    /*
    * Constructor
    * uses default protocol version
    */
    public SetFieldResponseMessage()
    {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /*
    * Constructor
    * @param major major version
    * @param minor minor version
    */
    public SetFieldResponseMessage(byte major, byte minor)
    {
        // Empty instance with only type and version, filled later by the inherited decoding.
        super(SET_FIELD_RESPONSE, major, minor);
    }

    /*
    * Constructor
    * @param session the interprocess session
    * @param threadId thread id of the message
    * @param foreignThreadId foreign thread id
    * @param value the previous value of the field
    * @param throwable the throwable, if any
    */
    public SetFieldResponseMessage(InterProcessSession session, int threadId, long foreignThreadId, Object value, 
                                   Object throwable)
    {
        // Fixes the protocol version at 1.0 for the reply built after a field write.
        this(session, threadId, foreignThreadId, value, throwable, PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /*
    * Constructor
    * @param session the interprocess session
    * @param threadId thread id of the message
    * @param foreignThreadId foreign thread id
    * @param value the previous value of the field
    * @param throwable the throwable, if any
    * @param major major version
    * @param minor minor version
    */
     public SetFieldResponseMessage(InterProcessSession session, int threadId, long foreignThreadId, Object value, Object throwable,
                           byte major, byte minor)
    {
        // Previous value and throwable are passed to the superclass unchanged, together with a
        // fixed true flag.
        super(SET_FIELD_RESPONSE, session, threadId, foreignThreadId, value, throwable, true, major, minor);
    }
}
