package com.zendazo.server.proxy;

import static org.junit.Assert.assertEquals;

import com.zendazo.TestSupport;
import com.zendazo.server.ServerSession;
import com.zendazo.server.remote.RemoteMethod;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StringProxyTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 120000)
    public void clearedValueIsFetchedAgain() throws Exception {
        String longValue = "x".repeat(100);
        System.setProperty("t.long", longValue);
        ServerSession session = TestSupport.connect(TestSupport.startServer(tmp.getRoot()));
        try {
            String received = (String) new RemoteMethod(session, "java.lang.System", "getProperty",
                    new String[] {"java.lang.String"}, "java.lang.String").invoke(null, new Object[] {"t.long"});
            StringProxy proxy = (StringProxy) session.getStringProxy(received);
            proxy.setValue(null);
            assertEquals(longValue, proxy.getValue());
        } finally {
            session.closeSession(null);
        }
    }
}
