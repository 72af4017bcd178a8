/*
 * Sign-on reply that reports whether sign-on succeeded, together with the sender's class ids for
 * six core classes and the major protocol version required when the protocol is refused. Every
 * constructor first sets the same defaults (status OK, the fixed javaVersion constant, every class
 * id 0xffffffff, required major 0) and then overrides what its arguments give. On the receiving
 * side decodeFromStream fills all fields, but processMessage passes only the status code to
 * ServerSession.processSignOnStatus; the class ids and versions are only carried on the wire in
 * this class.
 */
package com.zendazo.server.message;

import com.zendazo.server.InterProcessSession;
import com.zendazo.server.ServerSession;
import com.zendazo.server.remote.RemoteStringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
* SignOn status message 
* reports the result of a sign-on along with the ids of core classes
*/
public class SignOnStatusMessage extends SessionMessage
{
    /**
     * Status codes are sent as a plain int, so peers must agree on these values.
     */
    public static final int STATUS_OK = 0;
    public static final int STATUS_NO_NEW_SESSIONS = 1;
    public static final int STATUS_NOT_AUTHORIZED = 2;
    public static final int STATUS_SHUTTING_DOWN = 3;
    public static final int STATUS_UNSUPPORTED_PROTOCOL = 4;

    
    /*
    * this is the version of the JAVA used
    */
    private int javaVersion;
    
    /*
    * the status of this message
    */
    private int statusCode;
    
    /**
     * Class ids as the sending session numbers them; without a session they stay 0xffffffff, which
     * is -1 as an int.
     */
    private int clsRemoteStringUtils;
    private int clsObject;
    private int clsClass;
    private int clsString;
    private int clsThrowable;
    private int clsException;
    /**
     * Stays 0 except in the constructor taking a byte, which reports an unsupported protocol.
     */
    private byte requiredMajor;
    
    
    /*
    * Constructor
    */
     public SignOnStatusMessage()
    {
        super(SIGN_ON_STATUS);
        statusCode = STATUS_OK;
        javaVersion = 65540;
        clsRemoteStringUtils = 0xffffffff;
        clsObject = 0xffffffff;
        clsClass = 0xffffffff;
        clsString = 0xffffffff;
        clsThrowable = 0xffffffff;
        clsException = 0xffffffff;
        requiredMajor = 0;
    }

    
    /*
    * Constructor
    * @param statusCode which to represent the message
    */
    public SignOnStatusMessage(int statusCode)
    {
        super(SIGN_ON_STATUS);
        // Set to OK with the other defaults, then overwritten by the argument below.
        this.statusCode = STATUS_OK;
        javaVersion = 65540;
        clsRemoteStringUtils = 0xffffffff;
        clsObject = 0xffffffff;
        clsClass = 0xffffffff;
        clsString = 0xffffffff;
        clsThrowable = 0xffffffff;
        clsException = 0xffffffff;
        requiredMajor = 0;
        this.statusCode = statusCode;
    }

    
    /*
    * Constructor
    * @param statusCode which describes the message
    * @param the session used to look up the class ids
    */
     public SignOnStatusMessage(int statusCode, InterProcessSession session)
    {
        super(SIGN_ON_STATUS);
        this.statusCode = STATUS_OK;
        javaVersion = 65540;
        clsRemoteStringUtils = 0xffffffff;
        clsObject = 0xffffffff;
        clsClass = 0xffffffff;
        clsString = 0xffffffff;
        clsThrowable = 0xffffffff;
        clsException = 0xffffffff;
        requiredMajor = 0;
        this.statusCode = statusCode;
        // With a null session the class ids keep their 0xffffffff defaults and only the status is
        // set.
        if(session != null)
        {
            // The order of these lookups does not matter; the wire order in encodeToStream puts
            // Throwable and Exception before String.
            clsRemoteStringUtils = session.getClassId(RemoteStringUtils.class);
            clsObject = session.getClassId(Object.class);
            clsClass = session.getClassId(Class.class);
            clsThrowable = session.getClassId(Throwable.class);
            clsException = session.getClassId(Exception.class);
            clsString = session.getClassId(String.class);
        }
    }

    
    /*
    * Constructor
    * reports an unsupported protocol with the required major version
    */
    public SignOnStatusMessage(byte requiredMajor)
    {
        super(SIGN_ON_STATUS);
        statusCode = STATUS_OK;
        javaVersion = 65540;
        clsRemoteStringUtils = 0xffffffff;
        clsObject = 0xffffffff;
        clsClass = 0xffffffff;
        clsString = 0xffffffff;
        clsThrowable = 0xffffffff;
        clsException = 0xffffffff;
        this.requiredMajor = 0;
        // The status is forced to unsupported protocol whatever the defaults were, and
        // requiredMajor takes the caller's value.
        statusCode = STATUS_UNSUPPORTED_PROTOCOL;
        this.requiredMajor = requiredMajor;
    }

    
    /*
    * hands the status code to the server session
    * @param an interprocess session 
    */
    public void processMessage(InterProcessSession is)
        throws IOException
    {
        // The cast assumes this message is processed by a ServerSession and throws
        // ClassCastException otherwise.
        ServerSession ss = (ServerSession)is;
        ss.processSignOnStatus(statusCode);
    }

    
    /*
    * decode inbound data
    * @param data input stream
    * @throws IOException if reading fails
    */
    public void decodeFromStream(DataInputStream dis)
        throws IOException
    {
        decodeSharedFromStream(dis);
        // Read in the same order encodeToStream writes: status, version, four class ids with
        // String last, then the required major byte.
        statusCode = dis.readInt();
        javaVersion = dis.readInt();
        clsRemoteStringUtils = dis.readInt();
        clsObject = dis.readInt();
        clsClass = dis.readInt();
        clsThrowable = dis.readInt();
        clsException = dis.readInt();
        clsString = dis.readInt();
        requiredMajor = dis.readByte();
    }

    /*
    * write the objects contents 
    * @param the stream to write to
    * @throws IOException if writing fails
    */
    public void encodeToStream(DataOutputStream dos)
        throws IOException
    {
        dos.writeInt(messageType);
        encodeSharedToStream(dos);
        dos.writeInt(statusCode);
        dos.writeInt(javaVersion);
        dos.writeInt(clsRemoteStringUtils);
        dos.writeInt(clsObject);
        dos.writeInt(clsClass);
        dos.writeInt(clsThrowable);
        dos.writeInt(clsException);
        dos.writeInt(clsString);
        dos.writeByte(requiredMajor);
    }

    
    public String toString()
    {
        // Only status and javaVersion are shown; class ids and requiredMajor are left out.
        return "<SignOnStatus statusCode=" + statusCode + " javaVersion=" + javaVersion + ">";
    }

    
    /*
    *@returns the status code
    */
    public int getStatusCode()
    {
        return statusCode;
    }

    
    /*
    * sets the status code to the specified value
    * @param the new status code to set
    */
    public void setStatusCode(int statusCode)
    {
        // Changes only the status; class ids and requiredMajor keep the values set by the
        // constructor.
        this.statusCode = statusCode;
    }
    
    /*@returns the java version
    */
    public int getJavaVersion()
    {
        return javaVersion;
    }
    
	/*
    * @param Java version to set at the current SignOnStatusMessage
    */
    public void setJavaVersion(int javaVersion)
    {
        this.javaVersion = javaVersion;
    }
}
