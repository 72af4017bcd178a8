/*
 * Carries a request to set one field of an object held by the peer process, and on arrival applies
 * it and answers. The sender keeps target and value as objects, and encodeToStream serializes both
 * with an ObjectWriter into one length-prefixed block after the thread ids and field id. On the
 * receiving side decodeFromStream only stores that block raw in requestData. processMessage later
 * decodes it with an ObjectReader bound to the session, resolves the field through the session's
 * metadata map, sets it and sends a SetFieldResponseMessage with the old value or the error.
 * decodeFromStream must therefore run before processMessage, or requestData is still null.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.MetadataMap;
import com.zendazo.server.ObjectReader;
import com.zendazo.server.ObjectWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.lang.reflect.Field;

/* 
* request to set the value of a field on a remote object
*/
public class SetFieldRequestMessage extends ThreadMessage
{
    /**
     * Used only by encodeToStream to build the ObjectWriter; only the data constructors set it, so
     * an instance built for decoding leaves it null.
     */
    InterProcessSession session;
    int fieldId;
    Object target;
    Object value;
    /**
     * Every constructor starts this at true; in this class it is read and changed only through the
     * two accessors.
     */
    boolean limitCopying;
    /**
     * Raw encoded target followed by value, exactly as decodeFromStream read it; it is decoded
     * only when the message is processed.
     */
    byte[] requestData;

    
    /*
    * Constructor
    * uses default protocol version
    * @param session session
    * @param threadId thread id
    * @param foreignThreadId foreign thread id
    * @param fieldId field id
    * @param target object whose field is set
    * @param value object containing the value to be set
    */
     public SetFieldRequestMessage(InterProcessSession session, int threadId, long foreignThreadId, int fieldId,
                                  Object target, Object value)
    {
        // Fixes the protocol version at 1.0 and otherwise behaves like the full constructor.
        this(session, threadId, foreignThreadId, fieldId, target, value, PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }
    
    /*
    * Constructor
    * @param session session
    * @param threadId thread id
    * @param foreignThreadId foreign thread id
    * @param fieldId field id
    * @param target object whose field is set
    * @param value object containing the value to be set
    * @param major major version
    * @param minor minor version
    */
    public SetFieldRequestMessage(InterProcessSession session, int threadId, long foreignThreadId, int fieldId,
                                  Object target, Object value, byte major, byte minor)
    {
        super(SET_FIELD_REQUEST, threadId, foreignThreadId, major, minor);
        this.session = session;
        this.fieldId = fieldId;
        this.target = target;
        this.value = value;
        limitCopying = true;
    }

    
    /*
    * Constructor
    * uses default protocol version 
    */
    public SetFieldRequestMessage()
    {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }
    
    /*
    * Constructor
    * @param major major version
    * @param minor minor version
    */
    public SetFieldRequestMessage(byte major, byte minor)
    {
        super(SET_FIELD_REQUEST, major, minor);
        limitCopying = true;
    }
    
    /*
    * decodes target and value, sets the field and sends back
    * the previous value or the error in a SetFieldResponseMessage
    * @throws IOException
    * @param is the interprocess session
    */
    public void processMessage(InterProcessSession is)
         throws IOException
    {
        MetadataMap mmap = is.getMetadataMap();
        Object previous = null;
        Throwable thrown = null;
        // requestData must already be filled by decodeFromStream.
        ByteArrayInputStream bais = new ByteArrayInputStream(requestData);
        ObjectReader ois = new ObjectReader(is, bais);
        try
        {
            // Target is read before value because encodeToStream writes them in that order.
            target = ois.readObjectWrapPrimitives();
        }
        catch(IllegalStateException e)
        {
            thrown = new IllegalStateException("parse problem in target for set field request");
            thrown.initCause(e);
            is.getLogger().severe(thrown.toString());
        }
        // Value is still read after a target failure; if both fail, thrown holds the value's
        // error, so only the last parse problem is reported.
        try
        {
            value = ois.readObjectWrapPrimitives();
        }
        catch(IllegalStateException e)
        {
            thrown = new IllegalStateException("parse problem in value for set field request");
            thrown.initCause(e);
            is.getLogger().severe(thrown.toString());
        }
        // A null result means the session knows no field with this id.
        Field field = mmap.getFieldById(fieldId);
        // Counted on every path, including parse failures and unknown ids, before any outcome is
        // known.
        is.incrNumFieldWrites();
        if(thrown != null)
        {
            // the parse problem is sent back; the field is not set from an incomplete request
        }
        else if(field != null)
            try
            {
                // The old value is read first so the response can return it; any exception from
                // get or set is sent back instead of escaping, and previous stays null if get
                // itself failed.
                previous = field.get(target);
                field.set(target, value);
            }
            catch(Exception ex)
            {
                thrown = ex;
                is.incrNumErrors();
            }
        else
        {
            previous = null;
            // An unknown id is reported with the id in decimal, unlike toString, which prints it
            // in hex.
            thrown = new NoSuchFieldError("fieldId=" + fieldId);
            is.incrNumErrors();
        }
        // Reusing both thread ids lets the peer match the response to the waiting request;
        // previous is null and thrown is set whenever the write did not happen.
        Message response = new SetFieldResponseMessage(is, threadId, foreignThreadId, previous, thrown);
        is.sendMessage(response);
    }

    
    /*
    * for decoding inbound data 
    * @param the data input stream
    */
    public void decodeFromStream(DataInputStream dis)
        throws IOException
    {
        decodeSharedFromStream(dis);
        threadId = dis.readInt();
        foreignThreadId = dis.readLong();
        fieldId = dis.readInt();
        // Length of the encoded target-and-value block written by encodeToStream.
        int reqLen = dis.readInt();
        if(reqLen < 0)
            throw new IOException("invalid data size " + reqLen);
        // read as the data arrives, so a size past the message's end fails without a buffer of that size
        requestData = dis.readNBytes(reqLen);
        // readNBytes returns fewer bytes when the stream ends early, so a short block is reported
        // as end of stream.
        if(requestData.length < reqLen)
            throw new EOFException();
    }

    
    /*
    * for encoding outbound data
    * @param the data output stream
    */
    public void encodeToStream(DataOutputStream dos)
        throws IOException
    {
        // Target and value are encoded into a buffer first so their total size can be written
        // ahead of them; the field order below must match decodeFromStream, which begins after the
        // type int.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        ObjectWriter writer = new ObjectWriter(session, byteStream);
        writer.encodeObject(target);
        writer.encodeObject(value);
        dos.writeInt(messageType);
        encodeSharedToStream(dos);
        dos.writeInt(threadId);
        dos.writeLong(foreignThreadId);
        dos.writeInt(fieldId);
        dos.writeInt(byteStream.size());
        byteStream.writeTo(dos);
    }

    
    /*
    * used to check limits on copying
    */
    public boolean getLimitCopying()
    {
        return limitCopying;
    }

    /*
    * used to set limits on copying
    */
    public void setLimitCopying(boolean limit)
    {
        limitCopying = limit;
    }

    public String toString()
    {
        // The field id appears in hex, so an id of 255 prints as fieldId=0xff.
        return "<SetFieldRequest threadId=" + threadId + " fieldId=0x" + Integer.toString(fieldId, 16) + " value=" + value + ">";
    }
}
