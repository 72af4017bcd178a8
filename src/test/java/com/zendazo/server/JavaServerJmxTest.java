package com.zendazo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.management.LogRecordNotification;
import com.zendazo.server.remote.RemoteConstructor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaServerJmxTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Connects through the URL path the server wrote to jmxrmistub.info in dir, the working
     * directory of the server's JVM.
     */
    private static MBeanServerConnection jmx(File dir) throws IOException {
        String path = new String(Files.readAllBytes(new File(dir, "jmxrmistub.info").toPath()), "UTF-8").trim();
        JMXConnector connector = JMXConnectorFactory.connect(new JMXServiceURL("rmi", null, 0, path));
        return connector.getMBeanServerConnection();
    }

    @Test(timeout = 120000)
    public void attributesAndCloseSession() throws Exception {
        JavaServer server = TestSupport.startServer(tmp.getRoot());
        MBeanServerConnection jmx = jmx(new File("."));
        ObjectName mbean = ObjectName.getInstance(JavaServer.JMX_JAVA_SERVER_OBJECT_NAME);
        assertEquals(server.getPortNumber(), jmx.getAttribute(mbean, "PortNumber"));
        assertEquals(server.getJmxLogLevel(), jmx.getAttribute(mbean, "JmxLogLevel"));

        BlockingQueue<String> clientLog = new LinkedBlockingQueue<>();
        Logger.getLogger(JavaClient.LOGGER_SUBSYSTEM).addHandler(new Handler() {
            public void publish(LogRecord record) {
                clientLog.add(record.getMessage());
            }
            public void flush() { }
            public void close() { }
        });
        ServerSession session = TestSupport.connect(server);
        new RemoteConstructor(session, "java.lang.Object", new String[0]).invoke(new Object[0]);
        jmx.invoke(mbean, "closeSession", new Object[] {server.getActiveSessions()[0].getSessionId()}, new String[] {"int"});

        for (String message; !"session ended".equals(message = clientLog.poll(60, TimeUnit.SECONDS)); ) {
            assertNotNull("no sessionEnded", message);
        }
        assertTrue(session.isClosed());
        assertEquals(0, server.getActiveSessions().length);
    }

    @Test(timeout = 120000)
    public void notificationsCarryServerStatsAndLogRecords() throws Exception {
        JavaServer server = TestSupport.startServer(tmp.getRoot());
        MBeanServerConnection jmx = jmx(new File("."));
        ObjectName mbean = ObjectName.getInstance(JavaServer.JMX_JAVA_SERVER_OBJECT_NAME);
        BlockingQueue<Notification> received = new LinkedBlockingQueue<>();
        jmx.addNotificationListener(mbean, (n, handback) -> received.add(n), null, null);
        jmx.addNotificationListener(ObjectName.getInstance(JavaServer.JMX_SERVER_STATS_TIMER_NAME), (n, handback) -> received.add(n), null, null);
        ServerSession session = TestSupport.connect(server);
        new RemoteConstructor(session, "java.lang.Object", new String[0]).invoke(new Object[0]);
        Logger.getLogger(JavaServer.LOGGER_SUBSYSTEM).info("jmx test record");

        boolean logged = false;
        ServerStats stats = null;
        while (!logged || stats == null || stats.getTotalProxies() == 0) {
            Notification n = received.poll(60, TimeUnit.SECONDS);
            assertNotNull("logged " + logged + ", stats " + stats, n);
            logged |= n instanceof LogRecordNotification && "jmx test record".equals(n.getMessage());
            if (n.getUserData() instanceof ServerStats) {
                stats = (ServerStats) n.getUserData();
            }
        }
        assertTrue("total proxies " + stats.getTotalProxies(), stats.getTotalProxies() > 0 && stats.getTotalProxies() < 100);
        session.closeSession(null);
    }

    @Test(timeout = 120000)
    public void shutDownEndsServerProcess() throws Exception {
        Process p = TestSupport.fork(tmp.getRoot(), JavaServer.class.getName(), tmp.getRoot().getPath(),
                "" + TestSupport.freePort(), "" + TestSupport.freePort());
        try {
            assertNotNull(TestSupport.waitForLine(p, "READY:"));
            MBeanServerConnection jmx = jmx(tmp.getRoot());
            ObjectName mbean = ObjectName.getInstance(JavaServer.JMX_JAVA_SERVER_OBJECT_NAME);
            try {
                jmx.invoke(mbean, "shutDown", new Object[] {null}, new String[] {"java.lang.Throwable"});
            } catch (IOException connectionLostAsTheServerExits) {
            }
            TestSupport.waitForLine(p, "\u0000"); // reads the output to its end
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, p.exitValue());
        } finally {
            p.destroyForcibly();
        }
    }
}
