/*
 * Decodes values from a tagged binary stream, reading big-endian primitives through
 * DataInputStream and turning strings, dates, exported objects, non-primitive arrays and
 * throwables into proxies registered with the InterProcessSession. Each value starts with an
 * instruction byte whose high five bits are the type code and whose low three bits count padding
 * bytes to skip; a payload specific to that type follows. readObjectWrapPrimitives accepts any
 * type code and boxes primitives, while the decodeX methods demand one exact primitive code.
 * Proxies go through session.addProxyReference, and the session's readStringValues setting, copied
 * at construction, decides whether string proxies or their values are returned.
 */
package com.zendazo.server;

import com.zendazo.server.proxy.DateProxy;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.proxy.StringProxy;
import com.zendazo.server.proxy.ThrowableProxy;
import com.zendazo.util.LongUTF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.Date;

/**
 * Reads must follow the order in which the values were written: every read method consumes exactly
 * one instruction plus its payload, so a skipped or misordered call throws off every later read.
 */
public class ObjectReader
    extends DataInputStream
    implements ObjectStreamConstants
{
    InterProcessSession session;
    /**
     * Copied once from the session in the constructor; later changes to session.readStringValues
     * do not affect this reader.
     */
    boolean readStringValues;

    /**
     * Last value returned, or a marker during WRAPPER handling; in this class it is read only to
     * give context in the log entry for an unknown instruction.
     */
    Object previous = null;

    public ObjectReader(InterProcessSession session, InputStream in)
    {
        super(in);
        this.session = session;
        this.readStringValues = session.readStringValues;
    }

    /**
     * Reads one instruction and its payload. Primitives come back boxed (BOOLEAN yields the shared
     * Boolean constants, INT_ZERO the shared ZERO), primitive arrays come back as plain arrays,
     * and everything else comes back as whatever the session returns for the proxy. Every
     * successful path also stores the result in previous. An unrecognised type code throws
     * IllegalStateException, not an IOException.
     */
    public Object readObjectWrapPrimitives()
        throws IOException
    {
        byte typeCode = readInstruction();
        
        // The loop repeats only for WRAPPER, which swaps in the next instruction and decodes it
        // through the same switch; nested wrappers just loop again.
        while (true)
        {
            switch (typeCode)
            {
            case NULL:
                previous = null;
                return null;
                                    
            case BOOLEAN:
                return previous = (readByte() != 0) ? Boolean.TRUE : Boolean.FALSE;
                        
            case BYTE:
                return previous = new Byte(readByte());
        
            case CHAR:
                // Chars travel as two-byte values and the cast keeps all 16 bits, so a wire value
                // of -1 becomes char 65535.
                return previous = new Character((char) readShort());
                        
            case SHORT:
                return previous = new Short(readShort());
                        
            case INT:
                return previous = new Integer(readInt());
                        
            case LONG:
                return previous = new Long(readLong());
                        
            case FLOAT:
                return previous = new Float(readFloat());
                        
            case DOUBLE:
                return previous = new Double(readDouble());

            // Payload: proxy id, metadata id, then the time as a long of milliseconds handed to
            // java.util.Date.
            case DATE:
            {
                int proxyId = readInt();
                int metadataId = readInt();
                long dateValue = readLong();
                Proxy objProxy = new DateProxy(session, proxyId, metadataId, new Date(dateValue));
                return previous = session.addProxyReference(objProxy);
            }

            // Payload: proxy id, metadata id, charset index, byte length, then that many bytes.
            case ENCODED_STRING:
            {
                int proxyId = readInt();
                int metadataId = readInt();
                int charsetIndex = readInt();
                int byteLen = checkLength(readInt());
                byte[] byteArray = new byte[byteLen];
                readFully(byteArray, 0, byteLen);
                // Indexes 0 to MAX_CHARSET_CODE select a name from CHARSET_NAMES. Any other index,
                // such as -1 or 6, leaves the name null, so the bytes decode with the platform
                // default charset. A name the runtime does not support makes new String throw
                // UnsupportedEncodingException.
                String charsetName =
                    ((charsetIndex >= 0) && (charsetIndex <= MAX_CHARSET_CODE)) ? 
                    CHARSET_NAMES[charsetIndex] : null;
                String strValue = (charsetName == null) ?
                    new String(byteArray) :
                    new String(byteArray, charsetName);
                
                // A proxy id of 0 means the string is not registered with the session, and the
                // decoded String is returned directly whatever readStringValues says.
                if (proxyId != 0)
                {
                    StringProxy stringProxy = new StringProxy(session, proxyId, metadataId, strValue, readStringValues);
                    StringProxy resultProxy = (StringProxy) session.addProxyReference(stringProxy);
                    // When the session hands back a different, already registered proxy whose
                    // getValueNoFetch is null, the freshly decoded text is stored into it so the
                    // returned proxy carries the value.
                    if ((resultProxy != stringProxy) && (resultProxy.getValueNoFetch() == null))
                    {
                        resultProxy.setValue(strValue);
                    }
                    if (readStringValues)
                    {
                        return previous = resultProxy.getValue();
                    }
                    else
                    {
                        return previous = resultProxy;
                    }
                }
               
                return previous = strValue; 
            }

            // No string bytes follow the two ids. The proxy is built with a null value, and unlike
            // the other string cases, an existing proxy returned by the session is not given a
            // value here.
            case NOVALUE_STRING: /* stringProxyId, metadataId */
            {
                int proxyId = readInt();
                int metadataId = readInt();
                StringProxy stringProxy = new StringProxy(session, proxyId, metadataId, null, readStringValues);
                StringProxy resultProxy = (StringProxy) session.addProxyReference(stringProxy);
                if (readStringValues)
                {
                    return previous = resultProxy.getValue();
                }
                else
                {
                    return previous = resultProxy;
                }
            }
                        
            case EMPTY_STRING: /* stringProxyId, metadataId */
            {
                int proxyId = readInt();
                int metadataId = readInt();
                // Same as NOVALUE_STRING except that the new proxy starts with a zero-length
                // value; no length or bytes are sent.
                StringProxy stringProxy = new StringProxy(session, proxyId, metadataId, "", readStringValues);
                StringProxy resultProxy = (StringProxy) session.addProxyReference(stringProxy);
                if (readStringValues)
                {
                    return previous = resultProxy.getValue();
                }
                else
                {
                    return previous = resultProxy;
                }
            }
                
            case STRING: /* stringProxyId, metadataId, unused int, strValue */
            {
                int proxyId = readInt();
                int metadataId = readInt();
                // The int between the metadata id and the text is read and discarded so that
                // readUTF starts at the string's two-byte length prefix.
                readInt();
                String value = readUTF();
                StringProxy stringProxy = new StringProxy(session, proxyId, metadataId, value, readStringValues);
                StringProxy resultProxy = (StringProxy) session.addProxyReference(stringProxy);
                if ((resultProxy != stringProxy) && (resultProxy.getValueNoFetch() == null))
                {
                    resultProxy.setValue(value);
                }
                if (readStringValues)
                {
                    return previous = resultProxy.getValue();
                }
                else
                {
                    return previous = resultProxy;
                }
            }
                        
            case LONG_STRING: /* stringProxyId, metadataId, strValue */
            {
                int proxyId = readInt();
                int metadataId = readInt();
                // Text comes from LongUTF.decodeLongUTF8 reading straight from this stream instead
                // of from readUTF; the proxy handling then matches STRING.
                String value = LongUTF.decodeLongUTF8(this);
                StringProxy stringProxy = new StringProxy(session, proxyId, metadataId, value, readStringValues);
                StringProxy resultProxy = (StringProxy) session.addProxyReference(stringProxy);
                if ((resultProxy != stringProxy) && (resultProxy.getValueNoFetch() == null))
                {
                    resultProxy.setValue(value);
                }
                if (readStringValues)
                {
                    return previous = resultProxy.getValue();
                }
                else
                {
                    return previous = resultProxy;
                }
                        
            }
                            
            case PROXY_EXPORT: /* proxyId, metdataId, flags */
            {
                int proxyId = readInt();
                int metadataId = readInt();
                int proxyFlags = readInt();
                Proxy objProxy = new Proxy(session, proxyId, metadataId, proxyFlags);
                return previous = session.addProxyReference(objProxy);
            }
                            
            // Payload: element type instruction (with its own padding), proxy id, metadata id,
            // typeId and length; the ids are used only when the element code is not a primitive.
            case PRIMARRAY: /* elementTypeCode, proxyId, metadataId, typeId, len */
            {
                byte elementTypeCode = readInstruction();
                int proxyId = readInt();
                int metadataId = readInt();
                int typeId = readInt();
                int len = readInt();
                switch (elementTypeCode)
                {
                case BOOLEAN:
                    // checkLength turns a negative length into StreamCorruptedException before
                    // allocation; booleans arrive as one byte each, and any nonzero byte means
                    // true.
                    boolean[] boolArray = new boolean[checkLength(len)];
                    for (int i = 0; i < boolArray.length; i++)
                    {
                        boolArray[i] = (readByte() != 0);
                    }
                    return previous = boolArray;
                            
                case BYTE:
                    byte[] byteArray = new byte[checkLength(len)];
                    // readFully blocks until all len bytes arrive and throws EOFException if the
                    // stream ends first.
                    readFully(byteArray, 0, len);
                    return previous = byteArray;
                            
                case CHAR:
                    char[] charArray = new char[checkLength(len)];
                    for (int i = 0; i < charArray.length; i++)
                    {
                        charArray[i] = readChar();
                    }
                    return previous = charArray;
                   
                case SHORT:
                    short[] shortArray = new short[checkLength(len)];
                    for (int i = 0; i < shortArray.length; i++)
                    {
                        shortArray[i] = readShort();
                    }
                    return previous = shortArray;
                            
                case INT:
                    int[] intArray = new int[checkLength(len)];
                    for (int i = 0; i < intArray.length; i++)
                    {
                        intArray[i] = readInt();
                    }
                    return previous = intArray;
                            
                case LONG:
                    long[] longArray = new long[checkLength(len)];
                    for (int i = 0; i < longArray.length; i++)
                    {
                        longArray[i] = readLong();
                    }
                    return previous = longArray;
                            
                case FLOAT:
                    float[] floatArray = new float[checkLength(len)];
                    for (int i = 0; i < floatArray.length; i++)
                    {
                        floatArray[i] = readFloat();
                    }
                    return previous = floatArray;
                            
                case DOUBLE:
                    double[] doubleArray = new double[checkLength(len)];
                    for (int i = 0; i < doubleArray.length; i++)
                    {
                        doubleArray[i] = readDouble();
                    }
                    return previous = doubleArray;
                    
                // Any other element code yields a plain Proxy: typeId bytes are skipped, and len
                // is passed in the position where PROXY_EXPORT passes its flags.
                default:
                    skipBytes(typeId);
                    Proxy objProxy = new Proxy(session, proxyId, metadataId, len);
                    return previous = session.addProxyReference(objProxy);
                }
            }

            // Wire order for len chained entries: all len name-part counts, then all len trace
            // lengths, then for each entry its name parts, message and trace lines as readUTF
            // text. For example, len 2 with counts 3,1 and traces 4,0 reads four ints, then 3
            // names, a message and 4 lines, then 1 name and a message.
            case THROWABLE: /* { proxyId, metaId, len, { strings, trace } }*/
            {
                int proxyId = readInt();
                int metaId = readInt();
                int len = checkLength(readInt());
                String[][] classNameParts = new String[len][];
                String[] messages = new String[len];
                int[] traceLengths = new int[len];
                String[][] traces = new String[len][];
                int[] nameLengths = new int[len];

                for (int i = 0; i < len; i++)
                {
                    // All counts are read before any text so that each array can be sized up
                    // front; a negative count fails here before any string is consumed.
                    nameLengths[i] = checkLength(readInt());
                    classNameParts[i] = new String[nameLengths[i]];
                }
            
                for (int i = 0; i < len; i++)
                {
                    int traceLen = checkLength(readInt());
                    traceLengths[i] = traceLen;
                    traces[i] = new String[traceLen];
                }
              
                for (int i = 0; i < len; i++)
                {
                    for (int j = 0; j < nameLengths[i]; j++)
                    {
                        classNameParts[i][j] = readUTF();
                    }
                    messages[i] = readUTF();
                    String[] tracei = traces[i];
                    int lenTrace = traceLengths[i];
                    for (int j = 0; j < lenTrace; j++)
                    {
                        tracei[j] = readUTF();
                    }
                }
                
                ThrowableProxy objProxy = new ThrowableProxy(
                                                             session,
                                                             proxyId, metaId,
                                                             classNameParts,
                                                             messages,
                                                             traces);
                return previous = session.addProxyReference(objProxy);
            }
    
            // previous is set to a marker so that, if the wrapped instruction is unknown, the log
            // shows it came from inside a wrapper.
            case WRAPPER:
                typeCode = readInstruction();
                previous = "<WRAPPER>";
                continue;
                        
            // The id is resolved through session.getObjectById, and session.getObjectId is called
            // on the result with true before that object is returned.
            case PROXY_RETURN: /* objectId */
            {
                int objectId = readInt();
                Object result = session.getObjectById(objectId);
                session.getObjectId(result, true);
                return previous = result;
            }
            
            // Carries no payload; returns the shared ZERO instance.
            case INT_ZERO:
                return previous = ZERO;
                
            // Logs the previously decoded value for context before failing; the payload of the
            // unknown instruction, if any, is not consumed.
            default:
            {
                session.getLogger().severe("### Unexpected instruction in ObjectReader byte stream: " + typeCode +
                                           "\n" +
                                           "    Previously read object: " +
                                           previous);
                throw new IllegalStateException("Unexpected instruction in ObjectReader byte stream: " + typeCode);
            }
            }
        }
    }

    /**
     * The decodeX methods accept only their exact type code: WRAPPER, INT_ZERO or NULL in its
     * place raises StreamCorruptedException, and these methods leave previous untouched. For
     * example, decodeInt on an INT_ZERO instruction fails even though readObjectWrapPrimitives
     * would return 0.
     */
    public boolean decodeBoolean()
        throws IOException
    {
        checkCode(readInstruction(), BOOLEAN);
        return readByte() != 0;
    }

    public byte decodeByte()
        throws IOException
    {
        checkCode(readInstruction(), BYTE);
        return readByte();
    }

    /**
     * Reads two bytes and keeps them as a 16-bit char, the same encoding readObjectWrapPrimitives
     * uses for CHAR.
     */
    public char decodeChar()
        throws IOException
    {
        checkCode(readInstruction(), CHAR);
        return (char) readShort();
    }

    public short decodeShort()
        throws IOException
    {
        checkCode(readInstruction(), SHORT);
        return readShort();
    }

    public int decodeInt()
        throws IOException
    {
        checkCode(readInstruction(), INT);
        return readInt();
    }

    public long decodeLong()
        throws IOException
    {
        checkCode(readInstruction(), LONG);
        return readLong();
    }

    public float decodeFloat()
        throws IOException
    {
        checkCode(readInstruction(), FLOAT);
        return readFloat();
    }

    public double decodeDouble()
        throws IOException
    {
        checkCode(readInstruction(), DOUBLE);
        return readDouble();
    }

    /**
     * Splits the instruction byte: the low three bits count padding bytes to skip, and the high
     * five bits are the type code. For example, 0x4A skips 2 bytes and returns 0x48 (INT). Every
     * type code in ObjectStreamConstants has its low three bits clear, so it matches after
     * masking.
     */
    private byte readInstruction()
        throws IOException
    {
        byte instruction = readByte();
        int pad = (instruction & 0x07);
        byte typeCode = (byte) (instruction & 0xf8);
        if (pad > 0)
        {
            skipBytes(pad);
        }

        return typeCode;
    }

    /**
     * Rejects only negative lengths; zero is allowed and yields an empty array or a loop that
     * reads nothing.
     */
    private int checkLength(int len)
        throws IOException
    {
        if (len < 0)
        {
            throw new StreamCorruptedException("Invalid length in ObjectReader byte stream: " + len);
        }
        return len;
    }

    /**
     * instruction & 0xf8 yields an unsigned int (BOOLEAN, which is -48 as a byte, becomes 208), so
     * the expected code is masked with 0xff to compare in the same range. The error text still
     * prints the signed byte values.
     */
    private void checkCode(byte instruction, byte desiredTypeCode)
        throws IOException
    {
        if ((instruction & 0xf8) != (desiredTypeCode & 0xff))
        {
            throw new StreamCorruptedException("Expected type-code " + desiredTypeCode +
                                               " but got " + instruction);
        }
    }

    /**
     * Shared boxed zero returned for every INT_ZERO, so all of those results are the same Integer
     * instance.
     */
    static Integer ZERO = new Integer(0);

}
