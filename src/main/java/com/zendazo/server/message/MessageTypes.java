/*
 * Integer codes for every message type, each written as the first int of an encoded message, plus
 * the version bytes that Message puts in its header. The codes must stay distinct, since the type
 * int is what identifies a message in the stream.
 */
package com.zendazo.server.message;

public interface MessageTypes {

    /**
     * Session Messages.
     */
    int SIGN_ON =               0x1;
    int SIGN_ON_STATUS =        0x2;
    int THREAD_ID_REQUEST =     0x3;
    int THREAD_ID_ASSIGNMENT =  0x4;
    int THREAD_TERMINATED =     0x5;
    int SESSION_TERMINATED =    0x6;
    int DROP_OBJECT_REFS =      0x7;

    /**
     * Class Metadata Messages.
     */
    int CLASS_INFO_REQUEST =    0xB;
    int CLASS_INFO_RESPONSE =   0xC;
    int MEMBER_IDS_REQUEST =    0xD;
    int MEMBER_IDS_ASSIGNMENT = 0xE;

    int METHOD_CALL =           0xF;
    int METHOD_RETURN =         0x10;
    int GET_FIELD_REQUEST =     0x11;
    int GET_FIELD_RESPONSE =    0x12;
    int SET_FIELD_REQUEST =     0x13;
    int SET_FIELD_RESPONSE =    0x14;
    int CONSTRUCTOR_CALL =      0x15;
    int CONSTRUCTOR_RETURN =    0x16;

    int STRING_CREATE =         0x17;
    int STRING_RETURN =         0x18;

    /**
     * Client interface messages.
     */
    int THREAD_INIT_SIGN_ON =   0X3E9;

    /* the version numbers written into the message header */
    byte PROTOCOL_VERSION_MAJOR_1 = 0x01;
    byte PROTOCOL_VERSION_MINOR_0 = 0x00;
}
