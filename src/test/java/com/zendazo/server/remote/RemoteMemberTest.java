/*
 * Tests remote constructors, methods and fields, and how failures are reported, each against a
 * fresh server and session. The call helper builds a RemoteMethod from a class name, method name,
 * parameter type names and return type name. It then invokes that method on a target, with null
 * for static methods. Primitive results come back boxed and new objects as Proxy instances.
 * Failures raise RemoteException, whose getRemoteExceptionObject gives the remote throwable when
 * there is one.
 */
package com.zendazo.server.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zendazo.TestSupport;
import com.zendazo.server.ImportedClassInfo;
import com.zendazo.server.RemoteException;
import com.zendazo.server.ServerSession;
import com.zendazo.server.proxy.Proxy;
import com.zendazo.server.proxy.ThrowableProxy;

import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteMemberTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerSession session;

    @Before
    public void connect() throws Exception {
        session = TestSupport.connect(TestSupport.startServer(tmp.getRoot()));
    }

    @After
    public void close() {
        session.closeSession(null);
    }

    private Object call(String cls, Object target, String name, String[] params, String returnType, Object... args) throws Exception {
        return new RemoteMethod(session, cls, name, params, returnType).invoke(target, args);
    }

    @Test(timeout = 120000)
    public void callsMethodsConstructorAndFields() throws Exception {
        // Math.max(3, 7) runs on the server, and the int result comes back boxed as 7.
        assertEquals(Integer.valueOf(7), call("java.lang.Math", null, "max", new String[] {"int", "int"}, "int", 3, 7));

        Object point = new RemoteConstructor(session, "java.awt.Point", new String[] {"int", "int"}).invoke(new Object[] {3, 4});
        assertTrue(point instanceof Proxy);
        RemoteField x = new RemoteField(session, "java.awt.Point", "x", "int");
        assertEquals(Integer.valueOf(3), x.getField(point));
        // The new x is written into the remote Point; the later toString "java.awt.Point[x=8,y=4]"
        // confirms the server object changed and y kept its value.
        x.setField(point, 8);
        assertEquals(Integer.valueOf(8), x.getField(point));
        assertEquals("java.awt.Point[x=8,y=4]", call("java.awt.Point", point, "toString", new String[0], "java.lang.String"));
    }

    @Test(timeout = 120000)
    public void remoteExceptionCarriesThrowableProxy() throws Exception {
        try {
            call("java.lang.Integer", null, "parseInt", new String[] {"java.lang.String"}, "int", "x");
            fail("no exception");
        } catch (RemoteException e) {
            // parseInt("x") throws on the server, and the thrown exception is expected as a
            // ThrowableProxy whose class can be tested by name.
            ThrowableProxy thrown = (ThrowableProxy) e.getRemoteExceptionObject();
            assertTrue(thrown.isExceptionInstanceOf("java.lang.NumberFormatException"));
        }
    }

    @Test(timeout = 120000)
    public void classInfoListsSuperclassesAndInterfaces() throws Exception {
        Proxy point = (Proxy) new RemoteConstructor(session, "java.awt.Point", new String[0]).invoke(new Object[0]);
        Set<String> names = new HashSet<>();
        // The proxy's class id is sent in a RemoteClassInfoRequest; the replies must cover both
        // superclasses and interfaces, and containsAll lets extra classes in the list pass.
        for (ImportedClassInfo info : new RemoteClassInfoRequest(session, point.getClassId()).getImportedClassInfo()) {
            names.add(info.getClassName());
        }
        assertTrue(names.toString(), names.containsAll(Set.of("java.awt.Point", "java.awt.geom.Point2D",
                "java.lang.Object", "java.lang.Cloneable", "java.io.Serializable")));
    }

    @Test(timeout = 120000)
    public void unknownClassAndMemberFailCleanly() throws Exception {
        // A missing class or method makes isValid false, and invoking such a method throws a
        // RemoteException with no remote throwable; the final Math.max call shows the session
        // still works afterwards.
        assertFalse(new RemoteMethod(session, "no.such.Type", "run", new String[0], "void").isValid());

        RemoteMethod unknown = new RemoteMethod(session, "java.lang.String", "noSuchMethod", new String[0], "int");
        assertFalse(unknown.isValid());
        try {
            unknown.invoke("text", new Object[0]);
            fail("no exception");
        } catch (RemoteException e) {
            assertNull("refused before the call is sent", e.getRemoteExceptionObject());
        }
        assertEquals(Integer.valueOf(7), call("java.lang.Math", null, "max", new String[] {"int", "int"}, "int", 3, 7));
    }
}
