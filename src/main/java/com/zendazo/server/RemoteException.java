/*
 * Checked exception carrying an object that describes a failure on the other side; when that
 * object is a ThrowableProxy, its remote trace is printed after the local one.
 */
package com.zendazo.server;

import com.zendazo.server.proxy.ThrowableProxy;

import java.io.PrintStream;
import java.io.PrintWriter;

public class RemoteException
    extends Exception
{
    private final Object remoteExceptionObject;
    
    public RemoteException(String msg, Object remoteExceptionObject)
    {
        super(msg);
        this.remoteExceptionObject = remoteExceptionObject;
    }

    public Object getRemoteExceptionObject()
    {
        return this.remoteExceptionObject;
    }

    public void printStackTrace()
    {
        System.err.flush();
        printStackTrace(new PrintWriter(System.err));
    }

    public void printStackTrace(PrintStream ps)
    {
        ps.flush();
        printStackTrace(new PrintWriter(ps));
    }

    /**
     * The other two printStackTrace variants flush their stream and route here, so the output
     * order is the message, the local trace, then the remote trace under a "Caused by remote
     * exception:" line.
     */
    public void printStackTrace(PrintWriter pw)
    {
        pw.println(getMessage());
        super.printStackTrace(pw);
        if (remoteExceptionObject instanceof ThrowableProxy)
        {
            ThrowableProxy tp = (ThrowableProxy) remoteExceptionObject;
            pw.println("Caused by remote exception:");
            tp.printStackTrace(pw);
        }
        pw.flush();
    }
            


}
