/*
 * Tests the liaisons that relay events from objects on the server to listeners in this JVM. Before
 * each test a server is started and a session connected. A proxy to the server's own JavaServer
 * object is then fetched by calling getJavaServer with the port, and the session is closed after
 * each test. Each listener is given a relay thread from createEventListenerThread before it is
 * constructed. Events are pushed onto a blocking queue so the test thread can wait for them with a
 * timeout instead of sleeping.
 */
package com.zendazo.server.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendazo.TestSupport;
import com.zendazo.server.JavaServer;
import com.zendazo.server.ServerSession;
import com.zendazo.server.proxy.Proxy;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;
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
    /**
     * Written by the listener callbacks and polled by the test thread; a LinkedBlockingQueue makes
     * that hand-off between threads work without extra locking.
     */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Before
    public void start() throws Exception {
        server = TestSupport.startServer(tmp.getRoot());
        session = TestSupport.connect(server);
        // getJavaServer is looked up by the int port of the server this session is connected to,
        // and the result is used as a Proxy to that remote server object.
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
        // Opening a second session raises the server's session count to 2, which must reach the
        // listener as "sessionCount=2" within 60 seconds.
        assertEquals("sessionCount=2", received.poll(60, TimeUnit.SECONDS));

        // After unregistering, closing the second session and opening and closing a third both
        // change the session count, yet no event may arrive within 10 seconds.
        listener.unregisterRemoteListener();
        second.closeSession(null);
        TestSupport.connect(server).closeSession(null);
        assertNull(received.poll(10, TimeUnit.SECONDS));
    }

    @Test(timeout = 120000)
    public void eventListenerHandsPropertyChangeToListener() throws Exception {
        Thread thread = LiasonEventListener.createEventListenerThread(session, "events", true);
        new LiasonEventListener(session, new PropertyChangeListener() {
            public void propertyChange(PropertyChangeEvent e) {
                received.add(e.getPropertyName() + "=" + e.getOldValue() + "->" + e.getNewValue());
            }
        }, "propertyChange", serverProxy, thread);

        TestSupport.connect(server);
        // The event must carry both values, so the first new session after this one shows the
        // count going from 1 to 2.
        assertEquals("sessionCount=1->2", received.poll(60, TimeUnit.SECONDS));
    }

    @Test(timeout = 120000)
    public void eventListenerRelaysApplicationListenerType() throws Exception {
        Map<String, String> sources = new HashMap<>();
        sources.put("demo.TickListener", "package demo; public interface TickListener extends java.util.EventListener { void ticked(int count); }");
        sources.put("demo.Ticker", "package demo; public class Ticker { java.util.List<TickListener> all = new java.util.ArrayList<>();"
                + " public void addTickListener(TickListener l) { all.add(l); } public void removeTickListener(TickListener l) { all.remove(l); }"
                + " public void tick(int count) { for (TickListener l : all) l.ticked(count); } }");
        // The jar is compiled under apps/demo/lib of the server root so a session opened for
        // "demo" can resolve demo.Ticker, and the same jar is loaded here so a dynamic proxy can
        // implement demo.TickListener locally.
        File jar = TestSupport.compileJar(new File(tmp.getRoot(), "apps/demo/lib/demo.jar"), sources);
        ClassLoader local = new URLClassLoader(new URL[] {jar.toURI().toURL()});
        // The dynamic proxy records each call as the method name followed by Arrays.toString of
        // its arguments, so ticked(3) becomes "ticked[3]".
        EventListener listener = (EventListener) java.lang.reflect.Proxy.newProxyInstance(local,
                new Class<?>[] {local.loadClass("demo.TickListener")}, (p, m, a) -> received.add(m.getName() + Arrays.toString(a)));

        ServerSession app = TestSupport.connect(server, "demo");
        Object ticker = new RemoteConstructor(app, "demo.Ticker", new String[0]).invoke(new Object[0]);
        // The local listener is registered with the remote Ticker on its own relay thread; calling
        // tick(3) on the server must then bring ticked with argument 3 back here.
        new LiasonEventListener(app, listener, "tick", (Proxy) ticker,
                LiasonEventListener.createEventListenerThread(app, "ticks", true));
        new RemoteMethod(app, "demo.Ticker", "tick", new String[] {"int"}, "void").invoke(ticker, new Object[] {3});
        assertEquals("ticked[3]", received.poll(60, TimeUnit.SECONDS));
        app.closeSession(null);
    }
}
