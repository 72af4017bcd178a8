/*
 * Unit of work that OutgoingRequestQueue hands to processRequest, one at a time.
 */
package com.zendazo.server;

public abstract class OutgoingRequest
{
    public abstract void processRequest();
}
