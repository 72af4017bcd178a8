/*
 * Runs a server in this JVM, or in a forked JVM for main, and checks remote calls and the wire
 * format. The tests cover a static call through RemoteMethod, a thread-id request message decoded
 * and processed against the server's client session, and the READY line and stub file written by
 * main. They also check the encoded layout of a boxed long and its round trip through
 * ObjectReader. Two tests target races: WriterLoader lets one test hold an ObjectWriter class
 * mid-initialization, and the proxy test re-adds a proxy whose weak reference has been cleared.
 */
package com.zendazo.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.message.ThreadIdRequestMessage;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.remote.RemoteMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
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
        // This client uses the connect overload that takes only the two boolean flags.
        JavaServer server = TestSupport.startServer(tmp.getRoot());
        JavaClient client = new JavaClient("127.0.0.1", server.getPortNumber(), Logger.getLogger(JavaClient.LOGGER_SUBSYSTEM));
        client.connect(true, false);
        ServerSession session = client.getServerSession();
        try {
            RemoteMethod getProperty = new RemoteMethod(session, "java.lang.System", "getProperty",
                    new String[] {"java.lang.String"}, "java.lang.String");
            // The server runs in this JVM, so the remote System.getProperty must return this JVM's
            // user.dir.
            assertEquals(System.getProperty("user.dir"), getProperty.invoke(null, new Object[] {"user.dir"}));
        } finally {
            session.closeSession(null);
        }
    }

    /**
     * Calls Math.max(3, 7) on the server and expects the boxed Integer 7 back, which shows a full
     * request and reply have gone through.
     */
    private static void assertMaxCall(ServerSession session) throws Exception {
        assertEquals(Integer.valueOf(7), new RemoteMethod(session, "java.lang.Math", "max",
                new String[] {"int", "int"}, "int").invoke(null, new Object[] {3, 7}));
    }

    @Test(timeout = 60000)
    public void threadIdRequestCarriesGlobalThreadId() throws Exception {
        JavaServer server = TestSupport.startServer(tmp.getRoot());
        ServerSession session = TestSupport.connect(server);
        try {
            assertMaxCall(session); // signed on
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The message is encoded to bytes and decoded again, so the test goes through the wire
            // format rather than the original object.
            new ThreadIdRequestMessage("t42", null, "client:42", -42, 0L).encodeToStream(new DataOutputStream(bytes));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            in.readInt(); // the message type, read before decoding
            ThreadIdRequestMessage received = new ThreadIdRequestMessage();
            received.decodeFromStream(in);
            // The only active session is this test's client, at index 0.
            ClientSession receiver = server.getActiveSessions()[0];
            // The message is processed on the test thread, and the getter then reads the global
            // thread id back on that same thread.
            received.processMessage(receiver);
            assertEquals("client:42", receiver.getGlobalThreadIdOfCurrentThread());
        } finally {
            session.closeSession(null);
        }
    }

    @Test(timeout = 60000)
    public void mainPrintsReadyLine() throws Exception {
        // The two ports are passed to main and must both appear in its READY line.
        int port = TestSupport.freePort();
        int jmxPort = TestSupport.freePort();
        Process p = TestSupport.fork(tmp.getRoot(), JavaServer.class.getName(),
                tmp.getRoot().getPath(), "" + port, "" + jmxPort);
        try {
            String ready = TestSupport.waitForLine(p, "READY:");
            assertNotNull(ready);
            assertTrue(ready, ready.contains("server port " + port) && ready.contains("JMX port " + jmxPort));
            // The stub file is looked for in tmp, the working directory that fork gave the server
            // JVM.
            assertTrue(new File(tmp.getRoot(), "jmxrmistub.info").isFile());
        } finally {
            // destroy asks the process to end, then the test waits up to 10 s for it.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test(timeout = 60000)
    public void longWrapperIsAlignedToEightBytes() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A writer with a null session is enough to encode a Long.
        new ObjectWriter(null, bytes).encodeObject(Long.valueOf(42));
        byte[] encoded = bytes.toByteArray();
        // 16 bytes in all: an 8-byte lead, whose first byte is WRAPPER according to the race test
        // below, then the long at offset 8, read big-endian as ByteBuffer does by default.
        assertEquals(16, encoded.length);
        assertEquals(42, ByteBuffer.wrap(encoded, 8, 8).getLong());

        ServerSession session = TestSupport.connect(TestSupport.startServer(tmp.getRoot()));
        try {
            // Decoding needs a real session, so a server is started just for the reader; the
            // result must be the Long 42.
            assertEquals(42L, new ObjectReader(session, new ByteArrayInputStream(encoded)).readObjectWrapPrimitives());
        } finally {
            session.closeSession(null);
        }
    }

    /** Loads ObjectWriter anew; the first thread to look up Proxy through it waits for release. */
    static class WriterLoader extends ClassLoader {
        static {
            // Registering as parallel capable gives per-name locks through getClassLoadingLock,
            // instead of this loader's own lock, so the second thread can load classes while the
            // first is blocked inside loadClass.
            registerAsParallelCapable();
        }

        /**
         * reached is counted down when the first thread asks for Proxy; release lets that thread
         * go on.
         */
        final CountDownLatch reached = new CountDownLatch(1);
        final CountDownLatch release = new CountDownLatch(1);

        WriterLoader() {
            super(JavaServerTest.class.getClassLoader());
        }

        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            // Only the first Proxy lookup blocks; once reached is at zero, later lookups pass
            // straight through.
            if (name.equals(Proxy.class.getName()) && reached.getCount() > 0) {
                reached.countDown();
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
            // ObjectWriter and its nested classes, whose names start with its name, are defined
            // anew here, giving them static state separate from the test's copy; every other class
            // comes from the parent and is shared.
            if (!name.startsWith(ObjectWriter.class.getName())) {
                return super.loadClass(name, resolve);
            }
            // Checking findLoadedClass under the name's lock means each name is defined only once;
            // a second defineClass for the same name would throw LinkageError.
            synchronized (getClassLoadingLock(name)) {
                Class<?> c = findLoadedClass(name);
                if (c != null) {
                    return c;
                }
                // The class bytes are read from the parent's resource of the same name.
                try (InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class")) {
                    byte[] b = in.readAllBytes();
                    return defineClass(name, b, 0, b.length);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
            }
        }
    }

    @Test(timeout = 60000)
    public void writerMadeWhileTheEncodersAreRegisteredWaitsForThem() throws Exception {
        WriterLoader loader = new WriterLoader();
        // Passing false delays static initialization until the first constructor call, which
        // happens on the thread first.
        Constructor<?> writer = Class.forName(ObjectWriter.class.getName(), false, loader)
                .getConstructor(InterProcessSession.class, OutputStream.class);
        Thread first = new Thread(() -> {
            try {
                // This construction runs ObjectWriter's static setup, which stops at the Proxy
                // lookup until release.
                writer.newInstance(null, new ByteArrayOutputStream());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        first.start();
        loader.reached.await(); // the first writer is registering the encoders
        FutureTask<byte[]> second = new FutureTask<>(() -> {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            Object w = writer.newInstance(null, bytes);
            // Reflection is needed because this ObjectWriter class belongs to WriterLoader and
            // cannot be cast to the test's type.
            w.getClass().getMethod("encodeObject", Object.class).invoke(w, Long.valueOf(42));
            return bytes.toByteArray();
        });
        new Thread(second).start();
        Thread.sleep(500); // time to encode unguarded
        loader.release.countDown();
        // The second writer's first byte must be WRAPPER, the same lead as in the aligned-long
        // test.
        assertEquals(ObjectStreamConstants.WRAPPER, second.get()[0]);
        first.join();
    }

    @Test(timeout = 120000)
    public void proxyAddedAgainBeforeItsClearedReferenceIsProcessedStaysTracked() throws Exception {
        ServerSession session = TestSupport.connect(TestSupport.startServer(tmp.getRoot()));
        try {
            // A new tracker on this session, with nothing tracked yet.
            ClientProxyTracker tracker = new ClientProxyTracker(session);
            ReferenceQueue<Proxy> cleared = new ReferenceQueue<>();
            // The test keeps only a weak reference to the returned proxy, so the collector may
            // clear it; its clearing shows up on cleared.
            WeakReference<Proxy> first = new WeakReference<>(tracker.addProxyReference(new Proxy(session, 9999, 0), false), cleared);
            // Triggers collection every 100 ms until the first proxy's reference is enqueued.
            while (cleared.remove(100) == null) {
                System.gc();
            }
            assertNull(first.get());
            // The same object id, 9999, is added again while the tracker's own cleared reference
            // may still be waiting to be processed.
            Proxy second = tracker.addProxyReference(new Proxy(session, 9999, 0), false);
            Thread.sleep(500); // time for the tracker's cleared reference to be queued too
            tracker.processDroppedProxyReferences();
            // The tracker is expected to count 2 for the id after processing, and the second proxy
            // must still carry id 9999.
            assertEquals("one reference to each proxy", 2, tracker.getRefCount(9999));
            assertEquals(9999, second.getObjectId());
        } finally {
            session.closeSession(null);
        }
    }
}
