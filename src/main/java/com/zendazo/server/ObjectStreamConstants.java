/*
 * Shared constants for the tagged object stream: the type codes that head each value, and the
 * charset indexes used by ENCODED_STRING.
 */
package com.zendazo.server;

public interface ObjectStreamConstants
{
    /**
     * Every type code keeps its low three bits zero, because readers treat those bits as a padding
     * count.
     */
    byte PADDING = 0x00;
    byte BOOLEAN = (byte) 0xD0;
    byte BYTE    = (byte) 0x10;
    byte CHAR    = (byte) 0x18;
    byte DATE    = (byte) 0x38;
    byte DOUBLE  = (byte) 0x20;
    byte FLOAT   = (byte) 0x30;
    byte INT     = (byte) 0x48;
    byte INT_ZERO = (byte) 0x78;
    byte LONG    = (byte) 0x60;
    byte NULL    = (byte) 0xA8;
    byte PRIMARRAY   = (byte) 0x08;
    byte PROXY_EXPORT  = (byte) 0x80;
    byte PROXY_RETURN = (byte) 0x90;
    byte SHORT   = (byte) 0x98;
    byte STRING  = (byte) 0xA0;
    byte LONG_STRING = (byte) 0xB0;
    byte ENCODED_STRING = (byte) 0x58;
    byte NOVALUE_STRING = (byte) 0x70;
    byte EMPTY_STRING = (byte) 0x68;
    byte THROWABLE    = (byte) 0xC0;
    byte WRAPPER = (byte) 0xB8;

    /**
     * Positions in CHARSET_NAMES; MAX_CHARSET_CODE is the highest valid index.
     */
    int CHARSET_US_ASCII = 0;
    int CHARSET_ISO_8859_1 = 1;
    int CHARSET_UTF_8 = 2;
    int CHARSET_UTF_16BE = 3;
    int CHARSET_UTF_16LE = 4;
    int CHARSET_UTF_16 = 5;
    int MAX_CHARSET_CODE = CHARSET_UTF_16;

    String[] CHARSET_NAMES = {
        "US-ASCII", "ISO-8859-1", "UTF-8", "UTF-16BE", "UTF-16LE", "UTF-16"
    };

}
