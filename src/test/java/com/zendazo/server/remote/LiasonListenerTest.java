package com.zendazo.server.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.JavaServer;
import com.zendazo.server.ServerSession;
import com.zendazo.server.proxy.Proxy;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LiasonListenerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private JavaServer server;
    private ServerSession session;
    private Proxy serverProxy;
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer(tmp.getRoot());
        session = TestSupport.connect(server);
        serverProxy = (Proxy) new RemoteMethod(session, JavaServer.class.getName(), "getJavaServer",
                new String[] {"int"}, JavaServer.class.getName()).invoke(null, new Object[] {server.getPortNumber()});
    }

    @After
    public void close() {
        session.closeSession(null);
    }

    @Test(timeout = 120000)
    public void propertyListenerGetsSessionCountUntilUnregistered() throws Exception {
        Thread thread = LiasonPropertyListener.createEventListenerThread(session, "properties", true);
        LiasonPropertyListener listener = new LiasonPropertyListener(session,
                e -> received.add(e.getPropertyName() + "=" + e.getNewValue()), serverProxy, "server", thread);

        ServerSession second = TestSupport.connect(server);
        assertEquals("sessionCount=2", received.poll(60, TimeUnit.SECONDS));

        listener.unregisterRemoteListener();
        second.closeSession(null);
        TestSupport.connect(server).closeSession(null);
        assertNull(received.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 120000)
    public void eventListenerGetsCallback() throws Exception {
        Thread thread = LiasonEventListener.createEventListenerThread(session, "events", true);
        new LiasonEventListener(session, null, "propertyChange", serverProxy, thread) {
            public void eventFired(String eventName, Proxy event) {
                received.add(eventName);
            }
        };

        TestSupport.connect(server).closeSession(null);
        String eventName = received.poll(60, TimeUnit.SECONDS);
        assertTrue(eventName, eventName != null && eventName.startsWith("propertyChange(Ljava/beans/PropertyChangeEvent;)"));
    }
}
