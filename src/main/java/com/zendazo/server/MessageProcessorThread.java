/*
 * Base for threads that consume messages from their own MessageQueue: other threads call
 * addMessage, and run() takes each message in order and passes it to the subclass's
 * processMessage. The loop stops when shutDown() is called, when processMessage throws an
 * IOException, or when the queue returns null because its owner has terminated or the wait was
 * interrupted.
 */
package com.zendazo.server;

import java.io.IOException;

/**
 * Abstract base class for all message-processing threads.
 */
public abstract class MessageProcessorThread extends Thread {

   private MessageQueue messageQueue;

   /**
    * Volatile because shutDown() may set it from another thread while run() reads it on this one.
    */
   private volatile boolean shutDown;

   public MessageProcessorThread( String name, IMessageQueueOwner owner ) {
      super( name );
      messageQueue = new MessageQueue( owner );
   }

   public MessageProcessorThread( String name, ThreadGroup group, IMessageQueueOwner owner ) {
      super( group, name );
      messageQueue = new MessageQueue( owner );
   }

   /**
    * Called from another thread to add a message to our queue.
    */
   public void addMessage( Object msg ) {
      messageQueue.addMessage( msg );
   }

   /**
    * This method is called from the run() method of MessageProcessorThread. It
    * specifies how to handle a message. An IOException thrown here is caught
    * by the super class and shuts the thread down.
    */
   protected abstract void processMessage( Object msg ) throws IOException;

   /**
    * Called to shutDown the thread.
    */
   public final void shutDown() {
      shutDown = true;
      // Interrupting wakes the thread if it is waiting on an empty queue, which then returns null
      // and ends run().
      interrupt();
   }

   /**
    * Returns true if the thread has been shutDown.
    */
   protected final boolean isShutDown() {
      return shutDown;
   }

   /**
    * Repeatedly fetches a message from the message queue and calls processMessage to handle
    * it, until the thread is shut down or the queue returns no further message.
    */
   public void run() {
      while ( !shutDown ) {
         Object msg = getMessage();
         if ( msg == null ) {
            break;
         }

         try {
            processMessage( msg );
         }
         catch (IOException e) {
            // The failed message is dropped, and the loop exits at its next check.
            shutDown();
         }
      }
   }

   /**
    * Called by MessageProcessorThread.run(), this should not be used by any other code.
    * This blocks until a message is present on the queue and removes it. It returns null
    * if the queue yields no message, and marks the thread as shut down in that case.
    */
   private Object getMessage() {

      Object msg = messageQueue.getMessage();

      if ( msg == null ) {
         shutDown = true;
      }

      return msg;
   }

   /**
    * Called to return the message queue to check the number of messages on it.
    */
   protected MessageQueue getMessageQueue() {
      return messageQueue;
   }

}
