/*
 * Reply to GetFieldRequestMessage, carrying either the field value or the throwable raised while
 * reading it. All fields, encoding and decoding come from AbstractDataResponseMessage. This class
 * only fixes the message type to GET_FIELD_RESPONSE and fills in protocol version 1.0 when none is
 * given.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;

public class GetFieldResponseMessage extends AbstractDataResponseMessage {

    public GetFieldResponseMessage() {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    /**
     * Passes only the type and version to the superclass, with no session, value or throwable.
     */
    public GetFieldResponseMessage(byte protocolMajor, byte protocolMinor) {
        super(GET_FIELD_RESPONSE,
              protocolMajor, protocolMinor);
    }

    /**
     * GetFieldRequestMessage.processMessage passes its own threadId and foreignThreadId here, so
     * the reply carries the ids of the request.
     */
    public GetFieldResponseMessage(InterProcessSession session,
                                   int threadId,
                                   long ftid,
                                   Object value,
                                   Object throwable,
                                   boolean limitCopying) {
        this(session, threadId, ftid, value, throwable, limitCopying,
             PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public GetFieldResponseMessage(InterProcessSession session,
                                   int threadId,
                                   long ftid,
                                   Object value,
                                   Object throwable,
                                   boolean limitCopying,
                                   byte protocolMajor,
                                   byte protocolMinor) {
        super(GET_FIELD_RESPONSE,
              session, threadId, ftid, value, throwable, limitCopying,
              protocolMajor, protocolMinor);
    }

}
