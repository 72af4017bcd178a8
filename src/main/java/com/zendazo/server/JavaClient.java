/*
 * Runs a command-line test client that signs on to a server and drives a series of reflective
 * calls against it. One `ServerSession` is shared by every `RemoteMethod`, `RemoteConstructor` and
 * `RemoteField` built in `main`. Values returned by one call are fed in as targets or arguments of
 * later calls. After the loop it looks up the server object, attaches a property-change listener
 * through a notification thread, waits, and closes the session. `connect` must run before
 * `getServerSession` returns anything but null, and the client passes itself as the listener whose
 * `sessionEnded` logs the end.
 */
package com.zendazo.server;

import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.remote.LiasonEventListener;
import com.zendazo.server.remote.LiasonPropertyListener;
import com.zendazo.server.remote.RemoteConstructor;
import com.zendazo.server.remote.RemoteField;
import com.zendazo.server.remote.RemoteMethod;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class JavaClient implements ISessionListener
{
    /**
     * Arguments are host, port and an optional iteration count that defaults to 10; a missing or
     * non-numeric host or port throws, lands in the catch below, prints the trace and exits with
     * status 1.
     */
    public static void main(String[] arg)
    {
        try
        {
            String serverHost = arg[0];
            int serverPort = Integer.parseInt(arg[1]);

            Logger logger = Logger.getLogger(LOGGER_SUBSYSTEM);

            int numCalls = 10;
            if (arg.length >= 3)
                numCalls = Integer.parseInt(arg[2]);

            JavaClient client = new JavaClient(serverHost, serverPort, logger);
            // Reads string values but does not keep string object identity; this must come before
            // `getServerSession`, which would otherwise return null.
            client.connect(true, false);
            ServerSession session = client.getServerSession();

            RemoteMethod m1 = new RemoteMethod(session, "java.lang.System", "getProperties", new String[] {}, "java.util.Properties");
            RemoteMethod m2 = new RemoteMethod(session, "java.lang.System", "getProperty", new String[] {"java.lang.String"}, "java.lang.String");
            RemoteMethod m3 = new RemoteMethod(session, "java.lang.System", "currentTimeMillis", new String[] {}, "long");
            RemoteMethod m4 = new RemoteMethod(session, "java.lang.String", "length", new String[] {}, "int");
            RemoteConstructor c4 = new RemoteConstructor(session, "java.util.Properties", new String[] {"java.util.Properties"});
            RemoteField f5 = new RemoteField(session, "java.lang.System", "out", "java.io.PrintStream");
            new RemoteMethod(session, "java.io.PrintStream", "println", new String[] {"java.lang.String"}, "void");

            Object[] nullArrayFArgs = {};
            Object[] sysAlias = {"user.dir"};
            // While false, every print in the loop is skipped, so the loop only measures round
            // trips; when true, each result is printed with its runtime class name.
            boolean isLogging = false;

            for (int i = 0; i < numCalls; i++)
            {
                // get system properties
                Object ret1 = m1.invoke(null, nullArrayFArgs);
                if (isLogging)
                    System.out.println("props1 = " + ret1 + ": " + ret1.getClass().getName());

                // get current time
                Object ret3 = m3.invoke(null, nullArrayFArgs);
                if (isLogging)
                    System.out.println("time = " + ret3 + ": " + ret3.getClass().getName());

                // get system alias remotely
                Object ret2a = m2.invoke(null, sysAlias);
                if (isLogging)
                    System.out.println("dir1 = " + ret2a + ": " + ret2a.getClass().getName());

                // get length of system alias remotely
                Object ret4 = m4.invoke(ret2a, nullArrayFArgs);
                if (isLogging)
                    System.out.println("dirlen = " + ret4 + ": " + ret4.getClass().getName());

                // get system alias from remote properties
                Object ret2b = m2.invoke(ret1, sysAlias);
                if (isLogging)
                    System.out.println("dir2 = " + ret2b + ": " + ret2b.getClass().getName());

                // copy the remote properties into a new Properties object
                Object[] props = {ret1};
                Object ret5 = c4.invoke(props);
                if (isLogging)
                    System.out.println("props2 = " + ret5 + ": " + ret5.getClass().getName());
                // get system alias from the copied properties
                Object ret2c = m2.invoke(ret5, sysAlias);
                if (isLogging)
                    System.out.println("dir3 = " + ret2c + ": " + ret2c.getClass().getName());

                // get System.out stream
                Object ret6 = f5.getField(null);
                if (isLogging)
                    System.out.println("sysout = " + ret6 + ": " + ret6.getClass().getName());
            }

            // Prints the current thread with each event so the output shows which thread delivers
            // the notification.
            PropertyChangeListener pl = new PropertyChangeListener()
                {
                    public void propertyChange(PropertyChangeEvent e)
                    {
                        System.out.println("###########################################################");
                        System.out.println
                            ("### PropertyChange: thread = " + Thread.currentThread() +
                             ", source = " + e.getSource() +
                             ", property = " + e.getPropertyName() +
                             ", oldVal = " + e.getOldValue() +
                             ", newVal = " + e.getNewValue());
                        System.out.println("###########################################################");
                    }
                };

            // Resolves the server object by calling the static `getJavaServer(int)` remotely,
            // keyed by the same port the client connected to.
            RemoteMethod srvMethod =
                new RemoteMethod(session, JavaServer.class.getName(),
                                 "getJavaServer", new String[] {"int"}, JavaServer.class.getName());

            // Fixed to true, so the `LiasonEventListener` branches are taken; setting it to false
            // switches both places to `LiasonPropertyListener` together.
            boolean useEvents = true;

            Thread notificationThread;
            // The notification thread is created before the listener that uses it, since each
            // listener constructor takes this thread as its last argument.
            if (useEvents)
                notificationThread = LiasonEventListener.createEventListenerThread
                    (session, "RemoteEventNotificationThread",
                     true);
            else
                notificationThread = LiasonPropertyListener.createEventListenerThread
                    (session, "PropertyChangeEventNotificationThread", true);

            // The port is boxed as the single int argument; if the result is not a `Proxy`, the
            // cast throws and the catch exits the program.
            Proxy server = (Proxy) srvMethod.invoke(null, new Object[] {new Integer(serverPort)});

            if (useEvents)
                new LiasonEventListener(session, pl, "propertyChange", server, notificationThread);
            else
                new LiasonPropertyListener(session, pl, server, ("JavaServer on port " + serverPort), notificationThread);

            // Keeps the process alive for 30 seconds so property-change notifications can arrive
            // before the session is closed.
            Thread.sleep(30000);

            ServerSession s = client.getServerSession();
            s.closeSession(null);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Only stores the settings; no connection is made until `connect` is called.
     */
    public JavaClient(String serverHost, int serverPort, Logger logger)
    {
        super();

        this.serverHost = serverHost;
        this.serverPort = serverPort;
        this.logger = logger;
    }

    /**
     * Returns null before the first successful `connect`.
     */
    public ServerSession getServerSession() { return serverSession; }

    public void connect(boolean readStringValues, boolean maintainStringObjectIdentity) throws IOException
    {
        // Anonymous sign-on to application "none" with an empty sign-on name and credentials.
        connect("none", "<anonymous>", "", "", readStringValues, maintainStringObjectIdentity);
    }

    /**
     * Each call replaces the stored session; if sign-on fails, the IOException reaches the caller
     * and the previous session value stays in place.
     */
    public void connect(String appName, String clientDisplayName, String clientSignOnName, String clientCredentials, boolean readStringValues, boolean maintainStringObjectIdentity) throws IOException
    {
        // Note the argument order: the sign-on name and credentials come before the display name,
        // unlike this method's own parameters.
        serverSession = ServerSession.connectAndSignOn(serverHost, serverPort, appName, clientSignOnName, clientCredentials, clientDisplayName, logger, this, readStringValues, maintainStringObjectIdentity);
    }

    /**
     * Called through `ISessionListener`, because `connect` registers this client with the session;
     * it is synchronized and logs only when INFO is enabled.
     */
    public synchronized void sessionEnded(InterProcessSession session)
    {
        if (logger.isLoggable(Level.INFO))
            logger.log(Level.INFO, "session ended");
    }

    /**
     * Name of the logger that `main` creates and hands to the client.
     */
    public static final String LOGGER_SUBSYSTEM = "com.zendazo.JavaClient";
    protected String serverHost;
    protected int serverPort;
    protected Logger logger;
    protected ServerSession serverSession;
}
