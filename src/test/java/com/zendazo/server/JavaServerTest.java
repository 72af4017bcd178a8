package com.zendazo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.remote.RemoteMethod;

import java.io.File;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 60000)
    public void clientCallsStaticMethodOnServer() throws Exception {
        JavaServer server = TestSupport.startServer(tmp.getRoot());
        JavaClient client = new JavaClient("127.0.0.1", server.getPortNumber(), Logger.getLogger(JavaClient.LOGGER_SUBSYSTEM));
        client.connect(true, false);
        ServerSession session = client.getServerSession();
        try {
            RemoteMethod getProperty = new RemoteMethod(session, "java.lang.System", "getProperty",
                    new String[] {"java.lang.String"}, "java.lang.String");
            assertEquals(System.getProperty("user.dir"), getProperty.invoke(null, new Object[] {"user.dir"}));
        } finally {
            session.closeSession(null);
        }
    }

    @Test(timeout = 60000)
    public void mainPrintsReadyLine() throws Exception {
        int port = TestSupport.freePort();
        int jmxPort = TestSupport.freePort();
        Process p = TestSupport.fork(tmp.getRoot(), JavaServer.class.getName(),
                tmp.getRoot().getPath(), "" + port, "" + jmxPort);
        try {
            String ready = TestSupport.waitForLine(p, "READY:");
            assertNotNull(ready);
            assertTrue(ready, ready.contains("server port " + port) && ready.contains("JMX port " + jmxPort));
            assertTrue(new File(tmp.getRoot(), "jmxrmistub.info").isFile());
        } finally {
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
