/*
 * Queued request that, when processed, invokes a RemoteMethod on a target with the given arguments
 * and logs its start and end at FINER level.
 */
package com.zendazo.server;

import com.zendazo.server.remote.RemoteMethod;

import java.io.IOException;
import java.util.logging.Level;

public class OutgoingRemoteCallRequest
    extends OutgoingRequest
{
    private InterProcessSession session;
    private RemoteMethod remoteMethod;
    private Object callTarget;
    private Object[] callArguments;
    
    public OutgoingRemoteCallRequest(InterProcessSession session,
                                     RemoteMethod remoteMethod, 
                                     Object callTarget, Object[] callArguments)
    {
        this.session = session;
        this.remoteMethod = remoteMethod;
        this.callTarget = callTarget;
        this.callArguments = callArguments;
    }
            
    /**
     * An IOException is treated as fatal to the link and closes the session with that cause. A
     * RemoteException is only logged as a warning, and processing continues. Any unchecked
     * exception escapes without the "Done processing" log entry.
     */
    public void processRequest()
    {
        if (session.getLogger().isLoggable(Level.FINER))
        {
            session.getLogger().finer("Start processing " + this);
        }
        try
        {
            remoteMethod.invoke(callTarget, callArguments);
        }
        catch (IOException ioe)
        {
            session.getLogger().log(Level.SEVERE,
                                    "ERROR while processing " + this,
                                    ioe);
            session.closeSession(ioe);
        }
        catch (RemoteException re)
        {
            session.getLogger().log(Level.WARNING, "Exception while processing " + this,
                                    re);
        }

        if (session.getLogger().isLoggable(Level.FINER))
        {
            session.getLogger().finer("Done processing " + this);
        }

    }

    public String toString()
    {
        return "<OutgoingRemoteCallRequest to " + remoteMethod + " >";
    }
}
