/*
 * Sign-on that also creates one worker thread per foreign thread id listed in the message. It
 * reuses SignOnMessage's fields and wire layout and appends a count followed by that many 8-byte
 * ids. processMessage authenticates and initializes exactly like the parent, and only then creates
 * non-daemon threads with no thread group, each named after its id in hex. The ids assigned to
 * these threads are not sent back to the peer.
 */
package com.zendazo.server.message;

import com.zendazo.server.ClientSession;
import com.zendazo.server.InterProcessSession;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class ThreadInitSignOnMessage extends SignOnMessage
{
    /**
     * A null array is encoded, processed and printed as an empty list.
     */
    protected long foreignThreadIds[];

    public ThreadInitSignOnMessage()
    {
        this(PROTOCOL_VERSION_MAJOR_1, PROTOCOL_VERSION_MINOR_0);
    }

    public ThreadInitSignOnMessage(byte major, byte minor)
    {
        // Empty instance for decoding, typed as THREAD_INIT_SIGN_ON.
        super(THREAD_INIT_SIGN_ON, major, minor);
    }

    public ThreadInitSignOnMessage(String clientSignOnName, String clientCredentials,
                                   int authenticationType, String clientDisplayName, String serverAppName,
                                   int stringCopyLimit, int primArrayCopyLimit,
                                   boolean maintainStringObjectIdentity, boolean sendStringValueOnFirstRef,
                                   boolean alignDataForClient, long foreignThreadIds[])
    {
        super(THREAD_INIT_SIGN_ON, clientSignOnName, clientCredentials, authenticationType, clientDisplayName,
              serverAppName, stringCopyLimit, primArrayCopyLimit, maintainStringObjectIdentity,
              sendStringValueOnFirstRef, alignDataForClient);
        // The caller's array is stored as given.
        this.foreignThreadIds = foreignThreadIds;
    }

    public void processMessage(InterProcessSession is)
        throws IOException
    {
        ClientSession cs = (ClientSession)is;
        // On failed authentication no session setup happens and no threads are created.
        if(!cs.authenticate(clientSignOnName, clientCredentials, serverAppName, authenticationType))
            return;
        cs.initialize(clientDisplayName, serverAppName, stringCopyLimit, primArrayCopyLimit,
                      maintainStringObjectIdentity, sendStringValueOnFirstRef, alignDataForClient);
        ThreadGroup tg = null;
        boolean daemon = false;
        int l = foreignThreadIds == null ? 0 : foreignThreadIds.length;
        for(int i = 0; i < l; i++)
        {
            long threadId = foreignThreadIds[i];
            // Foreign id 4096 gives a thread named Thread_x1000; the id returned by
            // createWorkerThread is discarded.
            cs.createWorkerThread("Thread_x" + Long.toString(threadId, 16), tg, daemon);
        }

    }

    public void decodeFromStream(DataInputStream dis)
        throws IOException
    {
        // The parent's fields come first on the wire, so the count follows its last string.
        super.decodeFromStream(dis);
        int l = dis.readInt();
        // The message is read into memory before it is decoded, so a count that its bytes cannot
        // hold is refused before the array is made.
        if(l < 0 || l > dis.available() / 8)
            throw new IOException("Invalid thread id count: " + l);
        // Each id takes 8 bytes, so with 80 bytes left a count of 10 passes the check above and 11
        // is refused.
        foreignThreadIds = new long[l];
        for(int i = 0; i < l; i++)
            foreignThreadIds[i] = dis.readLong();

    }

    public void encodeToStream(DataOutputStream dos)
        throws IOException
    {
        super.encodeToStream(dos);
        int l = foreignThreadIds == null ? 0 : foreignThreadIds.length;
        // The count is written first, 0 for a null array, then each id as a long.
        dos.writeInt(l);
        for(int i = 0; i < l; i++)
            dos.writeLong(foreignThreadIds[i]);

    }

    public String toString()
    {
        // Builds the ids as a hex list, so ids 31 and 10 print as [0x1f,0xa].
        StringBuffer sb = new StringBuffer();
        int l = foreignThreadIds == null ? 0 : foreignThreadIds.length;
        sb.append("[");
        for(int i = 0; i < l; i++)
        {
            if(i > 0)
                sb.append(",");
            sb.append("0x");
            sb.append(Long.toString(foreignThreadIds[i], 16));
        }

        sb.append("]");
        // As in SignOnMessage, credentials are masked and printed as null only when absent.
        return "<ThreadInitSignOnMessage clientSignOnName=" + clientSignOnName + " clientCredentials=" + (clientCredentials == null ? null : "****") + " authenticationType=" + authenticationType + " clientDisplayName=" + clientDisplayName + " serverAppName=" + serverAppName + " foreignThreadIds=" + sb + ">";
    }
}
