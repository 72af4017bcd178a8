/*
 * Reports whether an owner of a MessageQueue has terminated.
 */
package com.zendazo.server;

/** Interface for objects that own a MessageQueue instance
 * 
 */
public interface IMessageQueueOwner {
	
	public boolean isTerminated();
}
