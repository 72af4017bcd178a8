/*
 * Checks two behaviours of proxies handed out by a ServerSession against a server started in a
 * temporary folder. First, a string proxy whose local value is cleared returns the full text again
 * when read. Second, a proxy copied through Java serialization equals the original but has no
 * session and reports itself stale. Each test opens its own session and closes it in a finally
 * block, so the connection is released even when an assertion fails.
 */
package com.zendazo.server.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.ServerSession;
import com.zendazo.server.remote.RemoteConstructor;
import com.zendazo.server.remote.RemoteMethod;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringProxyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void clearedValueIsFetchedAgain() throws Exception {
        // The text is stored as a system property and then read back through a remote
        // System.getProperty call; the test expects the remote side to return this same
        // 100-character value, which the session then maps to a StringProxy.
        String longValue = "x".repeat(100);
        System.setProperty("t.long", longValue);
        ServerSession session = TestSupport.connect(TestSupport.startServer(tmp.getRoot()));
        try {
            String received = (String) new RemoteMethod(session, "java.lang.System", "getProperty",
                    new String[] {"java.lang.String"}, "java.lang.String").invoke(null, new Object[] {"t.long"});
            StringProxy proxy = (StringProxy) session.getStringProxy(received);
            // Clearing the held value makes getValue obtain the text again, and the assertion
            // requires the result to match the original 100 characters.
            proxy.setValue(null);
            assertEquals(longValue, proxy.getValue());
        } finally {
            session.closeSession(null);
        }
    }

    @Test(timeout = 120000)
    public void deserializedProxyIsStale() throws Exception {
        ServerSession session = TestSupport.connect(TestSupport.startServer(tmp.getRoot()));
        try {
            Proxy proxy = (Proxy) new RemoteConstructor(session, "java.lang.Object", new String[0]).invoke(new Object[0]);
            assertFalse(proxy.isStaleProxy());
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(proxy);
            out.close();
            // The round trip uses only in-memory byte streams; the copy equals the original even
            // though its getSession is null, so equality here does not depend on the session.
            Proxy copy = (Proxy) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
            assertEquals(proxy, copy);
            assertNull(copy.getSession());
            assertTrue(copy.isStaleProxy());
        } finally {
            session.closeSession(null);
        }
    }
}
