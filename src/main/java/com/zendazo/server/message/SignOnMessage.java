/*
 * Sign-on message carrying the client's identity, credentials and the settings that shape how the
 * session copies and aligns data. The sender builds it with the full constructor and encodes it;
 * the receiver makes an empty instance, fills it with decodeFromStream and then calls
 * processMessage, which authenticates against a ClientSession and initializes that session only if
 * authentication succeeds. The protected constructors take a message type so that
 * ThreadInitSignOnMessage can reuse this layout under its own type and append data after it.
 * encodeToStream and decodeFromStream must keep the same field order.
 */
package com.zendazo.server.message;

import com.zendazo.server.ClientSession;
import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/*
* sign-on request that authenticates and initializes a client session
*/
public class SignOnMessage extends SessionMessage
{
      
	/**
	 * The four strings are written with writeUTF, so each must be non-null when encoding and no
	 * longer than 65535 bytes once encoded.
	 */
	protected String clientSignOnName;
    protected String clientCredentials;
    protected int authenticationType;
    protected String clientDisplayName;
    protected String serverAppName;
    /**
     * Both copy limits and the three flags below are passed to ClientSession.initialize unchanged.
     */
    protected int stringCopyLimit;
    protected int primArrayCopyLimit;
    protected boolean maintainStringObjectIdentity;
    protected boolean sendStringValueOnFirstRef;
    protected boolean alignDataForClient;

    
    /*
    * Constructor
    * uses default protocol version
    */
    public SignOnMessage()
    {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    
    /*
    * Constructor
    * @param major major version
    * @param minor minor version
    */
    public SignOnMessage(byte major, byte minor)
    {
        // Empty instance for decoding, typed as SIGN_ON.
        this(SIGN_ON, major, minor);
    }

    
    /*
    * Constructor
    * @param clientSignOnName client sign-on name
    * @param clientCredentials client credentials
    * @param authenticationType authentication type
    * @param clientDisplayName client display name
    * @param serverAppName server app name
    * @param stringCopyLimit string copy limit
    * @param primArrayCopyLimit primitive array copy limit
    */
    public SignOnMessage(String clientSignOnName, String clientCredentials, int authenticationType, String clientDisplayName,
                         String serverAppName, int stringCopyLimit, int primArrayCopyLimit, boolean maintainStringObjectIdentity,
                         boolean sendStringValueOnFirstRef, boolean alignDataForClient)
    {
        // Fixes the type to SIGN_ON; the version comes from the single-argument superclass
        // constructor, not from a parameter.
        this(SIGN_ON, clientSignOnName, clientCredentials, authenticationType, clientDisplayName, serverAppName, stringCopyLimit, primArrayCopyLimit, maintainStringObjectIdentity, sendStringValueOnFirstRef, alignDataForClient);
    }

    
    /*
    * Constructor
    * @param msgType
    * @param major
    * @param minor
    */
    protected SignOnMessage(int messageType, byte major, byte minor)
    {
        super(messageType, major, minor);
    }

    
    /*
    * Constructor
    * @param msgType
    * @param clientSignOnName client sign-on name
    * @param clientCredentials client credentials
    * @param authenticationType authentication type
    * @param clientDisplayName client display name
    * @param serverAppName server app name
    * @param stringCopyLimit string copy limit
    * @param primArrayCopyLimit primitive array copy limit
    */
    protected SignOnMessage(int messageType, String clientSignOnName, String clientCredentials, int authenticationType,
                            String clientDisplayName, String serverAppName, int stringCopyLimit, int primArrayCopyLimit, boolean maintainStringObjectIdentity,
                            boolean sendStringValueOnFirstRef, boolean alignDataForClient)
    {
        // This constructor takes no version, so the message carries whatever SessionMessage(int)
        // sets.
        super(messageType);
        this.clientSignOnName = clientSignOnName;
        this.clientCredentials = clientCredentials;
        this.authenticationType = authenticationType;
        this.clientDisplayName = clientDisplayName;
        this.serverAppName = serverAppName;
        this.stringCopyLimit = stringCopyLimit;
        this.primArrayCopyLimit = primArrayCopyLimit;
        this.maintainStringObjectIdentity = maintainStringObjectIdentity;
        this.sendStringValueOnFirstRef = sendStringValueOnFirstRef;
        this.alignDataForClient = alignDataForClient;
    }

    
    /*
    * processes the signon message at the client
    * @param the session of the message
    * @throws IOException
    */
    public void processMessage(InterProcessSession is)
        throws IOException
    {
        // The cast assumes this message is only processed by a ClientSession and throws
        // ClassCastException for any other session.
        ClientSession cs = (ClientSession)is;
        // On failed authentication nothing is initialized and this method sends nothing back.
        if(!cs.authenticate(clientSignOnName, clientCredentials, serverAppName, authenticationType))
            return;
        cs.initialize(clientDisplayName, serverAppName, stringCopyLimit, primArrayCopyLimit,
                      maintainStringObjectIdentity, sendStringValueOnFirstRef, alignDataForClient);
    }

    
    /*
    * decodes inbound signon informaton
    * @param the data input stream
    * @throws IOException if an error occurs
    */
    public void decodeFromStream(DataInputStream dis)
        throws IOException
    {
        decodeSharedFromStream(dis);
        // Eight-byte slot that is read and discarded; encodeToStream fills it with zero.
        dis.readLong();
        authenticationType = dis.readInt();
        stringCopyLimit = dis.readInt();
        primArrayCopyLimit = dis.readInt();
        // Any nonzero byte counts as true, although encodeToStream only writes 0 or 1.
        maintainStringObjectIdentity = dis.readByte() != 0;
        sendStringValueOnFirstRef = dis.readByte() != 0;
        alignDataForClient = dis.readByte() != 0;
        dis.readByte(); // unused byte
        // Strings are read in the same order encodeToStream writes them: sign-on name,
        // credentials, display name, app name.
        clientSignOnName = dis.readUTF();
        clientCredentials = dis.readUTF();
        clientDisplayName = dis.readUTF();
        serverAppName = dis.readUTF();
    }

    
    /* encodes the outbound signon message
    * @param the data stream to write to
    * @throws IOException if an error occurs
    */
    public void encodeToStream(DataOutputStream dos)
        throws IOException
    {
        dos.writeInt(messageType);
        encodeSharedToStream(dos);
        // Zero filler matching the long that decodeFromStream skips.
        dos.writeLong(0L);
        dos.writeInt(authenticationType);
        dos.writeInt(stringCopyLimit);
        dos.writeInt(primArrayCopyLimit);
        dos.writeByte(maintainStringObjectIdentity ? 1 : 0);
        dos.writeByte(sendStringValueOnFirstRef ? 1 : 0);
        dos.writeByte(alignDataForClient ? 1 : 0);
        dos.writeByte(0); // unused byte
        dos.writeUTF(clientSignOnName);
        dos.writeUTF(clientCredentials);
        dos.writeUTF(clientDisplayName);
        dos.writeUTF(serverAppName);
    }

    
    /*
    * credentials are masked so they don't end up in logs
    */
    public String toString()
    {
        // The credentials are printed as four asterisks when present and as null when absent, so
        // their value never reaches logs.
        return "<SignOnMessage major=" + major + " minor=" + minor + " clientSignOnName=" + clientSignOnName + " clientCredentials=" + (clientCredentials == null ? null : "****") + " authenticationType=" + authenticationType + " clientDisplayName=" + clientDisplayName + " serverAppName=" + serverAppName + ">";
    }
}
