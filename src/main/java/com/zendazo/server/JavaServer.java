/*
 * Runs one connection-accepting server per port, each on its own thread, and exposes every
 * instance through JMX. The constructor opens the listening socket, records the instance in a
 * static port map, attaches a JMX log handler, registers itself and a statistics timer with a new
 * MBean server, and starts an RMI connector on sockets limited to this host. start() then runs the
 * accept loop, which wraps each accepted socket in a ClientSession that reports its end through
 * sessionEnded. The timer periodically drives GC counting and a statistics refresh, and shutDown
 * closes the socket and sessions and exits the VM once no server remains in the port map.
 */
package com.zendazo.server;

import com.zendazo.server.management.JmxLogHandler;
import com.zendazo.util.Base64Translator;
import com.zendazo.util.FindClass;
import com.zendazo.util.IntHashMap;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMIServerSocketFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.InstanceAlreadyExistsException;
import javax.management.ListenerNotFoundException;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MBeanServerFactory;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.NotificationEmitter;
import javax.management.NotificationFilter;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;
import javax.management.timer.Timer;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * Accepts client connections on a server socket and creates a
 * <code>ClientSession</code> for each of them. Every instance is also
 * registered as an MBean and made reachable, from this host only, through a JMX RMI connector.
 *
 * <p>
 * {@code JavaServer} takes command line options of the form:
 * </p>
 *
 * <p>
 *   <code>java com.zendazo.server.JavaServer <i>root-dir</i> <i>port</i> <i>jmxport</i> ...</code>
 * </p>
 *
 * <p>
 * Each JMX port specified is used to activate an RMI connection via JMX.
 * </p>
 */
public class JavaServer
   extends Thread
   implements JavaServerMBean, ISessionListener, NotificationEmitter {

   /**
    * Name of the Logger that main obtains and passes to every server it creates.
    */
   public static final String LOGGER_SUBSYSTEM = "com.zendazo.JavaServer";

   /**
    * MBean Domain as {@code java.lang.String}
    */
   public static final String JMX_ZENDAZO_DOMAIN_NAME = "com.zendazo.javaserver";

   /**
    * MBean ObjectName as {@code java.lang.String}
    */
   public static final String JMX_JAVA_SERVER_OBJECT_NAME = JMX_ZENDAZO_DOMAIN_NAME + ":type=JavaServer";

   /**
    * Object name under which the statistics Timer is registered, next to this server's own MBean
    * name.
    */
   public static final String JMX_SERVER_STATS_TIMER_NAME = JMX_ZENDAZO_DOMAIN_NAME + ":type=StatsTimer";

   /**
    * Maps server ports to the JavaServer instances running in this VM.
    */
   private static IntHashMap portToServerMap = new IntHashMap();

   /**
    * Looks up the server started on a port in this VM; returns null for a port with no running
    * server, including after shutDown has removed it.
    */
   public static JavaServer getJavaServer(int port) {
      return (JavaServer) portToServerMap.get(port);
   }

   /**
    * Socket on which we accept connections.
    */
   private ServerSocket serverSocket;

   /**
    * Server configuration.
    */
   private ServerConfig serverConfig;

   /**
    * Collects statistics; it is attached as user data to every timer notification and refreshed by
    * the ServerStatsRefresher.
    */
   private ServerStats serverStats;

   /**
    * Listening port, and also the key of this instance in portToServerMap.
    */
   private int portNumber;
   private int jmxPortNumber;
   private int maxSessions;

   /**
    * Live sessions in creation order; added to by addClientSession and removed from by
    * sessionEnded and by shutDown's closing loop.
    */
   private ArrayList clientSessions;

   /**
    * Volatile because shutDown may set it from another thread while the acceptor loop in run()
    * reads it between accepts.
    */
   private volatile boolean shutDown;

   /**
    * Weakly held sentinel object; checkForGC counts its clearing as one garbage collection.
    */
   private WeakReference gcWatcher;

   /**
    * Weak keys let an entry go once its class loader is unreachable; the values are WeakReferences
    * to MetadataMap, so a map can also be collected while its loader lives and is then rebuilt on
    * the next lookup.
    */
   private WeakHashMap classLoaderMetadata = new WeakHashMap();

   private Logger logger;

   /**
    * Level last set outside JMX, first the logger's level at construction and then whatever
    * setLogLevel sets; setJmxLogLevel returns the logger to it when the JMX level is raised above
    * it.
    */
   private Level assignedLogLevel;

   /**
    * Receives this server's log records and also supplies the descriptions returned by
    * getNotificationInfo.
    */
   private JmxLogHandler jmxLogHandler;

   /**
    * Fires the periodic ServerStats notification that statsRefresher handles.
    */
   private Timer statsNotifier;
   private NotificationListener statsRefresher;
   /**
    * Assigned only if JMX setup gets as far as creating the connector.
    */
   private JMXConnectorServer rmiConnector;

   /**
    * Reports sessionCount, logLevel and jmxLogLevel changes to registered PropertyChangeListeners.
    */
   private PropertyChangeSupport propChangeSupport;
   /**
    * Delivers Notifications to JMX listeners, including those passed to sendNotification.
    */
   private NotificationBroadcasterSupport notificationSupport;

   /**
    * Read once when the class loads; the vendor and architecture fields are read again for each
    * instance.
    */
   public static String jvmRuntimeVersion = System.getProperty( "java.version" );
   public String jvmRuntimeVendor = System.getProperty( "java.vendor" );

   public static final String operatingSystemName = System.getProperty( "os.name" );
   public final String operatingSystemArchitecture = System.getProperty( "os.arch" );

   /**
    * Creates a JavaServer listening on the given port and registers it
    * for access through JMX on the given JMX port.
    */
   public JavaServer( ServerConfig serverConfig, int portNumber, int jmxPortNumber, Logger logger ) throws IOException {

      // The thread name carries both ports, and log() prefixes every message with it, e.g.
      // "JavaServer:port=9000,jmxport=9001: ...".
      super( "JavaServer:port=" + portNumber + ",jmxport=" + jmxPortNumber );

      this.serverConfig = serverConfig;

      this.portNumber = portNumber;
      this.jmxPortNumber = jmxPortNumber;

      this.logger = logger;
      // Kept so that setJmxLogLevel can later return the logger to this level.
      this.assignedLogLevel = logger.getLevel();

      this.clientSessions = new ArrayList();

      maxSessions = serverConfig.getMaxSessions();

      serverStats = new ServerStats( this );

      notificationSupport = new NotificationBroadcasterSupport();

      jmxLogHandler = new JmxLogHandler( this );

      // Order matters: serverStats must already exist here, because ServerStatsNotifier fetches it
      // through getServerStats() to attach it to its notifications.
      statsNotifier = new ServerStatsNotifier( this );
      statsRefresher = new ServerStatsRefresher( this );

      propChangeSupport = new PropertyChangeSupport( this );

      // The refresher is attached before the timer is started, so the first notification is
      // already handled; the null filter and handback mean every timer notification reaches it.
      statsNotifier.addNotificationListener( statsRefresher, null, null );

      // Boolean.getBoolean reads a system property, so starting the VM with
      // -Dcom.zendazo.server.SSL=true selects the default SSL socket factory; any other value, or
      // none, gives a plain socket.
      if ( Boolean.getBoolean( "com.zendazo.server.SSL" ) ) {
         serverSocket = SSLServerSocketFactory.getDefault().createServerSocket( this.portNumber );
         if (logger.isLoggable(Level.INFO)){
            log(Level.INFO, "## created ServerSocket using SSLServerSocketFactory");
         }
      }
      else {
         serverSocket = new ServerSocket( this.portNumber );
      }
      // A 10 second accept timeout makes accept() in run() return regularly, so the loop notices
      // shutDown even when no client connects.
      serverSocket.setSoTimeout( 10000 );

      // Registered before the JMX setup, so the instance can be found by port even if that setup
      // fails.
      portToServerMap.put( this.portNumber, this );

      // log records are also passed to the JMX log handler
      logger.addHandler( jmxLogHandler );


      if ( logger.isLoggable( Level.INFO ) ) {
         log( Level.INFO, "Constructed JavaServer: ServerConfig root = " + serverConfig.getServerRootDirectory() + ", port = " + this.portNumber );
      }

      if ( logger.isLoggable( Level.INFO ) ) {
         log( Level.INFO, "Registering JavaServer for access through JMX" );
      }
      try {
         // A separate MBean server is created for each instance, with this domain as its default
         // domain.
         MBeanServer server = MBeanServerFactory.createMBeanServer( JMX_ZENDAZO_DOMAIN_NAME );

         server.registerMBean( this, new ObjectName( JMX_JAVA_SERVER_OBJECT_NAME ) );

         ObjectName statsTimerMbeanName = new ObjectName( JMX_SERVER_STATS_TIMER_NAME );
         server.registerMBean( statsNotifier, statsTimerMbeanName );

         /**
          * Dump the domains only if INFO logging is enabled
          */
         String[] domains = server.getDomains();
         if ( logger.isLoggable( Level.INFO ) ) {
            log( Level.INFO, "Active JMX domains = " + Arrays.asList( domains ) );
         }

         // the connector's server sockets accept connections from this host only
         HashMap environment = new HashMap();
         // Replacing the RMI server socket factory makes the connector's sockets drop any
         // connection whose peer is not an address of this host.
         environment.put( RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, new LocalServerSocketFactory() );
         rmiConnector = JMXConnectorServerFactory.newJMXConnectorServer( new JMXServiceURL( "rmi", "localhost", jmxPortNumber ), environment, server );


         if ( logger.isLoggable( Level.INFO ) ) {
            log( Level.INFO, "Starting JMX RMI Connector: " + rmiConnector );
         }
         rmiConnector.start();

         if ( logger.isLoggable( Level.INFO ) ) {
            log( Level.INFO, "Starting ServerStats timer" );
         }

         // Starting the timer begins the 2000 ms ServerStats notifications, each of which runs
         // checkForGC and then a stats refresh.
         statsNotifier.start();

         // Writes the connector's URL path to jmxrmistub.info in the working directory, replacing
         // earlier content, so with several servers in one VM the file holds the last one's path.
         File configData = new File( "jmxrmistub.info" );
         FileWriter writer = new FileWriter( configData );
         writer.write( rmiConnector.getAddress().getURLPath() + "\n" );
         writer.close();

         if ( logger.isLoggable( Level.INFO ) ) {
            log( Level.INFO, "JMX connection info written to: " + configData.getAbsolutePath() );
         }
      }
      catch (InstanceAlreadyExistsException e) {
         // A JMX setup failure is only logged: the constructor still returns a server that can
         // accept connections, and every step after the failing one, such as starting the
         // connector or timer and writing the info file, is skipped.
         log( Level.WARNING, "JMX setup error", e );
      }
      catch (MalformedObjectNameException e) {
         log( Level.WARNING, "JMX setup error", e );
      }
      catch (MBeanRegistrationException e) {
         log( Level.WARNING, "JMX setup error", e );
      }
      catch (NotCompliantMBeanException e) {
         log( Level.WARNING, "JMX setup error", e );
      }
      catch (Exception e) {
         log( Level.WARNING, "JMX setup error", e );
      }
   }


   /**
    * Throws a SecurityException, after logging a warning, when the calling session's peer is not
    * on the local host.
    *
    * @param msgPrefix name of the operation being performed
    */
   void checkCallerOnLocalHost( String msgPrefix ) throws SecurityException {

      // Only session worker threads are checked; a call from any other thread passes without a
      // check.
      Thread currentThread = Thread.currentThread();

      if ( currentThread instanceof SessionWorkerThread ) {

         Socket sessionSocket = ((SessionWorkerThread) currentThread).getClientSession().getSocket();

         // For a client on this host the socket's local and peer addresses are the same, whichever
         // interface it connected through; both are resolved to canonical host names before the
         // comparison.
         String localAddress = sessionSocket.getLocalAddress().getCanonicalHostName();
         String remoteAddress = sessionSocket.getInetAddress().getCanonicalHostName();

         if ( logger.isLoggable( Level.INFO ) ) {
            logger.info( "### performing " + msgPrefix + ": local-address=" + localAddress + ", remote-address=" + remoteAddress );
         }

         if ( !localAddress.equals( remoteAddress ) ) {
            logger.warning( "### Security violation: not on local host!" );
            throw new SecurityException( msgPrefix + ": caller not on local host" );
         }

      }
   }

   /**
    * Retrieves the JMX RMI Connection URL from internal connection server
    *
    * @return String URL that is used to RMI via JMX to attach to this server
    */
   public String getJmxRmiConnectionInfo() {
      // Returns the same text that the constructor writes to jmxrmistub.info.
      checkCallerOnLocalHost( "JavaServer.getJmxRmiConnectionInfo()" );

      return rmiConnector.getAddress().getURLPath();
   }


   /**
    * Launches a JavaServer for each port pair given on the command line
    * and then blocks the main thread.
    */
   public static void main( String[] args ) {

      try {
         // args[0] is the root directory and the rest are read as pairs of server port and JMX
         // port, so "root 9000 9001 9100 9101" starts two servers; a missing or non-numeric value
         // throws into the outer catch, which exits with status 1.
         File rootDirectory = new File( args[ 0 ] );
         Logger logger = Logger.getLogger( LOGGER_SUBSYSTEM );
         ServerConfig serverConfig = new ServerConfig( rootDirectory, logger );

         // Set default log level to INFO
         Level logLevel = logger.getLevel();
         // INFO is set only when the logger has no level of its own, which also gives each server
         // a non-null level to store as its assigned level.
         if ( logLevel == null ) {
            logLevel = Level.INFO;
            logger.setLevel( logLevel );
         }

         logger.config( "Starting JavaServer - root dir = " + rootDirectory );
         logger.config( "classpath = " + System.getProperty( "java.class.path" ) );


         for ( int i = 1; i < args.length; i += 2 ) {
            int serverPort = Integer.parseInt( args[ i + 0 ] );
            int jmxPort = Integer.parseInt( args[ i + 1 ] );
            // The constructor opens the socket before start() begins the accept loop; a failure
            // for a later pair exits the VM even though earlier servers are already running.
            new JavaServer( serverConfig, serverPort, jmxPort, logger ).start();
            logger.info( "Zendazo JavaServer running on server port " + serverPort + " and JMX port " + jmxPort );
            System.err.println( "READY: Zendazo JavaServer running on server port " + serverPort + " and JMX port " + jmxPort );
         }

         // From here on records go only to this logger's own handlers, such as the JMX handler
         // each server added, and no longer to parent handlers.
         logger.setUseParentHandlers( false );

         /**
          * Wait until we are awakened, which will never happen
          */
         try {
            // Nothing notifies this local object, so the main thread blocks here; the VM ends when
            // the last server calls System.exit in shutDown.
            synchronized (rootDirectory) {
               rootDirectory.wait();
            }
         }
         catch (InterruptedException e) {
         }
      }
      catch (Exception ex) {
         System.out.println( "## Error starting up: " + ex );
         ex.printStackTrace();
         System.exit( 1 );
      }

      System.exit( 0 );
   }

   /**
    * Synchronized on the server, so concurrent callers log one at a time; messages carry the
    * thread name as a prefix and pass the logger's level check, or go to standard output when
    * there is no logger.
    */
   public synchronized void log( Level level, String msg ) {
      if ( logger != null ) {
         if ( logger.isLoggable( level ) ) {
            logger.log( level, getName() + ": " + msg );
         }
      }
      else {
         System.out.println( getName() + ": " + msg );
      }
   }

   /**
    * Like the two-argument form, but passes the Throwable to the logger, or prints its stack trace
    * to standard output.
    */
   public synchronized void log( Level level, String msg, Throwable e ) {
      if ( logger != null ) {
         if ( logger.isLoggable( level ) ) {
            logger.log( level, getName() + ": " + msg, e );
         }
      }
      else {
         System.out.println( getName() + ": " + msg );
         if ( e != null ) {
            System.out.println( "Logging exception stack-trace" );
            e.printStackTrace( System.out );
         }
      }
   }


   /**
    * shutDown the proxy server, terminating all sessions and the main thread.
    * If non-null, the parameter reason indicates the reason for shutdown.
    */
   public final void shutDown( Throwable reason ) {
      // A non-local session caller is refused before anything changes.
      checkCallerOnLocalHost( "JavaServer.shutDown()" );

      // The closing steps run only on the first call; later calls still interrupt, join, wait and
      // possibly exit below.
      if ( !shutDown ) {

         shutDown = true;

         portToServerMap.remove( portNumber );

         if ( logger.isLoggable( Level.INFO ) ) {
            if ( reason != null ) {
               log( Level.INFO, "JavaServer shutting down", reason );
            }
            else {
               log( Level.INFO, "JavaServer shutting down" );
            }
         }

         // Interrupting and then closing the socket wakes the acceptor thread out of accept(); the
         // resulting IOException is ignored in run() because the flag is already set.
         interrupt();
         try {
            serverSocket.close();
         }
         catch (IOException ignore) {
         }

         /**
          * Close all ClientSession objects and drop our reference
          * to them so that they can be GC'd
          */
         while ( clientSessions.size() > 0 ) {
            ((ClientSession) clientSessions.remove( 0 )).closeSession( null );
         }
      }


      try {

         interrupt();
         // Waits for the acceptor thread to end, then pauses a further 2000 ms before deciding
         // whether to exit.
         join();

         Thread.sleep( 2000L );
      }
      catch (InterruptedException ignore) {
      }

      portToServerMap.remove( portNumber );

      // Only the last server to leave the map ends the VM: status 0 when no reason is given, 1
      // when a Throwable is passed, e.g. from an accept failure in run().
      if ( portToServerMap.size() == 0 ) {
         System.exit( reason == null ? 0 : 1 );
      }

   }

   public final boolean isShutDown() {
      return shutDown;
   }

   public Level getJmxLogLevel() {
      return jmxLogHandler.getLevel();
   }


   public void setJmxLogLevel( Level level ) {
      Level old = jmxLogHandler.getLevel();

      jmxLogHandler.setLevel( level );

      // Example with the logger level and assigned level both INFO (800): a JMX level of FINE
      // (500) is below 800, so the logger drops to FINE and FINE records reach the JMX handler; a
      // later WARNING (900) is above the assigned INFO, so the logger returns to INFO. A level
      // between the two leaves the logger unchanged.
      if ( level.intValue() < logger.getLevel().intValue() ) {
         logger.setLevel( level );
      }
      else if ( level.intValue() > assignedLogLevel.intValue() ) {
         logger.setLevel( assignedLogLevel );
      }

      if ( logger.isLoggable( Level.FINE ) ) {
         log( Level.FINE, "Set JMX Log Level to " + level );
      }

      // Int values are passed as old and new, and PropertyChangeSupport fires no event when they
      // are equal.
      propChangeSupport.firePropertyChange( "jmxLogLevel", old.intValue(), level.intValue() );
   }

   /**
    * Return the specified class by looking it up with the
    * current session's classloader.
    *
    * @param className
    *
    * @return Object with the live class
    *
    * @throws RemoteException if the class cannot be found
    */
   public static Object getClass( String className ) throws RemoteException {

      // Uses the class loader of the session from ClientSession.getClientSession(), so two
      // sessions may resolve the same name to different classes.
      ClientSession clientSession = ClientSession.getClientSession();
      ClassLoader classLoader = clientSession.getSessionClassLoader();

      try {
         return FindClass.forName( className, false, classLoader );
      }
      catch (ClassNotFoundException e) {
         // A missing class reaches the caller as a RemoteException with the original exception as
         // its cause.
         throw new RemoteException( "class not found: " + className, e );
      }
   }

   /**
    * Retrieve a deserialized {@code java.lang.Object}
    * from the specified byte array, looking up its classes
    * with the current session's classloader
    *
    * @param elements
    *
    * @return Object re-instantiated into the target's JVM
    *
    * @throws ClassNotFoundException if deserialization can't find class in target JVM
    * @throws IOException            may result from deserialization
    */
   public static Object getDeserializedObjectProxy( byte[] elements ) throws ClassNotFoundException, IOException, RemoteException {

      ClassLoader classLoader = ClientSession.getClientSession().getSessionClassLoader();
      // Classes are resolved with the same session class loader that getClass uses.
      return Base64Translator.getInstance().decodeAndDeserialize( elements, false, classLoader );
   }


   /**
    * This is where we accept sessions from new client connections.
    */
   public final void run() {

      if ( logger.isLoggable( Level.INFO ) ) {
         log( Level.INFO, "session-acceptor thread starting" );
      }

      // Each pass either hands one connection to addClientSession or times out after 10 seconds,
      // then checks the flag again.
      while ( !shutDown ) {
         try {
            addClientSession( serverSocket.accept() );
         }
         catch (InterruptedIOException timedOutWaitingForAccept) {
            // thrown when the accept timeout expires;
            // it really is an ignore condition
         }
         catch (IOException toIgnore) {
            // An IOException after the flag is set is the expected result of shutDown closing the
            // socket and is ignored; any other one shuts this server down with the exception as
            // reason.
            if ( !shutDown ) {
               System.out.println( "# IOException in JavaServer: " + toIgnore );
               toIgnore.printStackTrace();
               log( Level.WARNING, "accept: " + toIgnore );
               shutDown( toIgnore );
            }
         }
      }

      if ( logger.isLoggable( Level.INFO ) ) {
         log( Level.INFO, "session-acceptor thread exiting" );
      }

   }


   /**
    * Create a new session that does not maintain string object identity
    */
   protected synchronized void addClientSession( Socket sessionSocket ) throws IOException {

      ClientSession clientSession = new ClientSession( this, sessionSocket, logger, false );

      // Listing the session before start() means sessionEnded, which is synchronized on this
      // server and so waits for this method, will find it.
      clientSessions.add( clientSession );

      if ( logger.isLoggable( Level.INFO ) ) {
         log( Level.INFO, "Created ClientSession for client at " + sessionSocket.getInetAddress().getHostAddress() + ":" + sessionSocket.getPort() );
      }

      serverStats.noteLastConnectTime();

      clientSession.start();

      int newSize = clientSessions.size();
      // Old and new values always differ by one, e.g. 2 then 3, so listeners always receive the
      // change.
      propChangeSupport.firePropertyChange( "sessionCount", newSize - 1, newSize );
   }

   public synchronized void closeSession( int sessionId ) {
      checkCallerOnLocalHost( "JavaServer.closeSession()" );

      // Linear search by id: only the first match is closed, it is not removed from the list here,
      // and an unknown id does nothing.
      for ( Iterator iter = clientSessions.iterator(); iter.hasNext(); ) {

         ClientSession session = (ClientSession) iter.next();
         if ( session.getSessionId() == sessionId ) {

            session.closeSession( null );

            break;
         }
      }
   }

   /**
    * @return ServerConfig deployed during startup of the {@code JavaServer}
    */
   protected ServerConfig getServerConfig() {
      return serverConfig;
   }

   /**
    * Returns the server port that we accept connections on.
    *
    * @return int port on which JavaServer instance is operating
    */
   public int getPortNumber() {
      return portNumber;
   }


   /**
    * Removes an ended session and reports the new session count.
    *
    * @param session
    */
   public synchronized void sessionEnded( InterProcessSession session ) {

      // Only a session still in the list produces the log line and event; one already removed,
      // e.g. by shutDown's loop, is ignored.
      if ( clientSessions.remove( session ) ) {

         Socket sessionSocket = session.getSocket();

         if ( logger.isLoggable( Level.INFO ) ) {
            log( Level.INFO, "Ended ClientSession for client at " + sessionSocket.getInetAddress().getHostAddress() + ":" + sessionSocket.getPort() );
         }

         int newSize = clientSessions.size();
         // Reports e.g. 3 to 2 for the one session removed.
         propChangeSupport.firePropertyChange( "sessionCount", newSize + 1, newSize );
      }
   }

   public Level getLogLevel() {
      return logger.getLevel();
   }

   public void setLogLevel( Level level ) {

      Level old = getLogLevel();

      logger.setLevel( level );

      // Becomes the level setJmxLogLevel returns the logger to when the JMX level is raised above
      // it.
      assignedLogLevel = level;

      propChangeSupport.firePropertyChange( "logLevel", old.intValue(), level.intValue() );
   }


   /**
    * Returns the metadata map for the specified ClassLoader, creating it
    * on first use.
    *
    * @return metadata for classes loaded from the specified ClassLoader.
    */
   public MetadataMap getMetadataMap( ClassLoader classLoader ) {

      // Always true, so entries are stored as WeakReferences and the other branches never run.
      boolean useWeakReferences = true;

      MetadataMap metadata;
      if ( useWeakReferences ) {
         WeakReference weakRef = (WeakReference) classLoaderMetadata.get( classLoader );
         // Null here means either no entry or a map already collected; both cases build a new map
         // below.
         metadata = (weakRef == null) ? null : (MetadataMap) weakRef.get();
      }
      else {
         metadata = (MetadataMap) classLoaderMetadata.get( classLoader );
      }

      if ( metadata == null ) {
         metadata = new MetadataMap( classLoader, logger );
         if ( useWeakReferences ) {
            classLoaderMetadata.put( classLoader, new WeakReference( metadata ) );
         }
         else {
            classLoaderMetadata.put( classLoader, metadata );
         }
      }

      return metadata;
   }

   public ClientSession[] getActiveSessions() {
      checkCallerOnLocalHost( "JavaServer.getActiveSessions()" );

      ClientSession[] sessions = new ClientSession[ clientSessions.size() ];
      clientSessions.toArray( sessions );
      return sessions;
   }

   public ServerStats getServerStats() {
      return serverStats;
   }

   public void setFocusSession( int sessionId ) {
      serverStats.setFocusSessionId( sessionId );
   }

   public void refreshAllSessions() {
      serverStats.refreshAllSessions();
   }

   /**
    * Keeps track of garbage collection by holding a weakly referenced
    * object; once it has been collected, a global GC is counted.
    */
   public synchronized void checkForGC() {
      // The first call always counts one GC because no sentinel exists yet; afterwards a GC is
      // counted each time the sentinel has been cleared, at most once per call, so several
      // collections between two calls count as one.
      if ( gcWatcher == null || gcWatcher.get() == null ) {
         gcWatcher = new WeakReference( new Object() );

         serverStats.incrGlobalGCs();
      }
   }

   public void addPropertyChangeListener( PropertyChangeListener listener ) {
      propChangeSupport.addPropertyChangeListener( listener );
   }

   public void removePropertyChangeListener( PropertyChangeListener listener ) {
      propChangeSupport.removePropertyChangeListener( listener );
   }

   /**
    * Notification related methods
    */
   public void addNotificationListener( NotificationListener listener, NotificationFilter filter, Object handback ) {
      notificationSupport.addNotificationListener( listener, filter, handback );
   }

   public void removeNotificationListener( NotificationListener listener ) throws ListenerNotFoundException {
      notificationSupport.removeNotificationListener( listener );
   }

   public void removeNotificationListener( NotificationListener listener, NotificationFilter filter, Object handback ) throws ListenerNotFoundException {
      notificationSupport.removeNotificationListener( listener, filter, handback );
   }

   public void sendNotification( Notification notification ) {
      notificationSupport.sendNotification( notification );
   }

   /**
    * Reports the notification types JmxLogHandler describes.
    */
   public MBeanNotificationInfo[] getNotificationInfo() {
      return JmxLogHandler.getNotificationInfo();
   }

   /**
    * Creates server sockets that close, unserved, each connection whose peer is not on this host.
    */
   static class LocalServerSocketFactory implements RMIServerSocketFactory {

      public ServerSocket createServerSocket( int port ) throws IOException {
         return new ServerSocket( port ) {
            public Socket accept() throws IOException {
               // Loops until a connection from this host arrives: the peer must be a loopback
               // address or an address bound to one of this machine's network interfaces, and any
               // other connection is closed without being served.
               while ( true ) {
                  Socket socket = super.accept();
                  InetAddress peer = socket.getInetAddress();
                  if ( peer.isLoopbackAddress() || NetworkInterface.getByInetAddress( peer ) != null ) {
                     return socket;
                  }
                  socket.close();
               }
            }
         };
      }
   }

   /**
    * JMX Timer that emits one ServerStats notification at a fixed period once started.
    */
   static class ServerStatsNotifier extends Timer {

      private Integer serverStatsId;

      ServerStatsNotifier( JavaServer javaServer ) {
         // Default period of 2000 ms.
         this( javaServer, 2000 );
      }

      ServerStatsNotifier( JavaServer javaServer, long milliseconds ) {
         // Schedules a repeating notification of type ServerStats, starting now, with this
         // server's ServerStats as user data.
         serverStatsId = addNotification(
           "ServerStats",
           "ServerStats",
           javaServer.getServerStats(),
           new Date(),
           milliseconds
         );
      }
   }

   /**
    * Handles each timer notification by counting a GC if one occurred and then refreshing the
    * statistics; the notification's contents are not used.
    */
   static class ServerStatsRefresher implements NotificationListener {

      private transient JavaServer javaServer;

      ServerStatsRefresher( JavaServer javaServer ) {
         this.javaServer = javaServer;
      }

      public void handleNotification( Notification notification, Object object ) {

         javaServer.checkForGC();

         javaServer.getServerStats().refresh( javaServer );
      }
   }
}
