/*
 * Declares the operations and attributes a JMX client can use on a JavaServer: reading its port
 * and shut-down state, changing the JMX log level, focusing or refreshing session statistics,
 * closing one session and shutting the server down. JavaServer implements it, and registerMBean
 * exposes these methods under the JavaServer object name.
 */
package com.zendazo.server;

import java.util.logging.Level;

public interface JavaServerMBean {

   /**
    * Returns the server port that we accept connections on.
    *
    * @return int port on which JavaServer instance is operating
    */
   public int getPortNumber();

   /**
    * Get the current shut down state of <b>this</b> {@code JavaServer}
    *
    * @return true if shut down
    */
   public boolean isShutDown();

   /**
    * Initiate a shutdown of {@code this} JavaServer and all spawned ClientSessions.
    *
    * @param throwable reason for shutdown
    */
   public void shutDown( Throwable throwable );

   /**
    * Set the new JMX logging level of {@code this} JavaServer
    *
    * @param level new logging level
    */
   public void setJmxLogLevel( Level level );

   /**
    * Retrieve the current JMX logging level of {@code this} JavaServer
    *
    * @return Level current JMX logging level
    */
   public Level getJmxLogLevel();

   /**
    * Activate a high-detail focus
    *
    * @param sessionId {@code ClientSession} id
    */
   public void setFocusSession( int sessionId );

   /**
    * Closes the specified {@code ClientSession} by sessionId
    *
    * @param sessionId
    */
   public void closeSession( int sessionId );

   /**
    * Refreshes all {@code ClientSession} objects
    */
   public void refreshAllSessions();
}
