/*
 * First-in, first-out queue of OutgoingRequest objects that runs them one at a time on whichever
 * thread calls processNextRequest. Producers call addRequest. A consumer blocks in
 * getNextOutgoingRequest until a request is waiting and none is in progress, and processingRequest
 * stays set until the finally block clears it.
 */
package com.zendazo.server;

import java.util.LinkedList;

public final class OutgoingRequestQueue 
{                         
    private LinkedList requests;
    private IMessageQueueOwner owner;
    private boolean processingRequest;

    public OutgoingRequestQueue(IMessageQueueOwner owner)
    {
        this.owner = owner;
        this.requests = new LinkedList();
    }            

    public synchronized void addRequest(OutgoingRequest request)
    {
        requests.addLast(request);
        notify();
    }
            
    /**
     * Returns false only when no request was taken, which happens after termination or
     * interruption; the busy flag is always cleared, even if processRequest throws.
     */
    public boolean processNextRequest()
    {
        OutgoingRequest request = getNextOutgoingRequest();
        try
        {
            if (request != null)
            {
                request.processRequest();
            }
        }
        finally
        {
            if (request != null)
            {
                requestProcessingCompleted();
            }
        }
        return (request != null);
    }
                        
    private synchronized void requestProcessingCompleted()
    {
        processingRequest = false;
        notifyAll();
    }
            
    /**
     * Waits while the owner is running and either a request is in progress or the list is empty.
     * On interruption or termination every pending request is dropped, so the caller gets null.
     */
    private synchronized OutgoingRequest getNextOutgoingRequest()
    {
        boolean interrupted = false;
        while (!owner.isTerminated())
        {
            if (!processingRequest && requests.size() > 0)
            {
                break;
            }
            try
            {
                wait();
            } 
            catch (InterruptedException ie)
            {
                interrupted = true;
                break;
            }
        }
        if (interrupted || owner.isTerminated())
        {
            requests.clear();
        }
        if (requests.size() > 0)
        {
            processingRequest = true;
            return (OutgoingRequest) requests.removeFirst();
        }
        else
        {
            return null;
        }
    }

    public int getRequestCount()
    {
        return requests.size();
    }

}
