/*
 * Unbounded FIFO queue, synchronized on itself, whose producers never block and whose getMessage
 * waits for a message.
 */
package com.zendazo.server;

import java.util.LinkedList;

public class MessageQueue {

   private LinkedList messages = new LinkedList();

   private IMessageQueueOwner owner;

   public MessageQueue( IMessageQueueOwner owner ) {
      this.owner = owner;
   }

   /**
    * Called by other threads to add a message to the end of the queue.
    */
   public synchronized void addMessage( Object msg ) {
      messages.addLast( msg );
      notify();
   }

   public synchronized Object getMessage() {
      // Waits while empty unless the owner has terminated, and an interrupt also ends the wait; a
      // terminated owner discards pending messages, and null is returned whenever nothing is left.
      while ( messages.size() == 0 && !owner.isTerminated() ) {
         try {
            wait();
         }
         catch (InterruptedException handleBelow) {
            break;
         }
      }

      if ( owner.isTerminated() ) {
         messages.clear();
      }

      return (messages.size() > 0) ? messages.removeFirst() : null;
   }


   /**
    * Returns the number of messages in the queue.
    */
   public synchronized int getMessageCount() {
      return messages.size();
   }
}
