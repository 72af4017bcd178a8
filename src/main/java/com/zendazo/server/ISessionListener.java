/*
 * Callback for objects that are told when an InterProcessSession has ended.
 */
package com.zendazo.server;

/** Interface for objects that want to receive session ended notifications
 * 
 */
public interface ISessionListener {
    public void sessionEnded(InterProcessSession session);
}
