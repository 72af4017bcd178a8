/*
 * Tests remote arrays made and accessed through RemoteArrayAccess, RemoteArrayCreator and
 * RemoteMethod, deep copies made through RemoteAccessUtils, and the local region helpers of
 * RemoteArrayHelper. A server is started and a session opened before each test and closed after
 * it. remoteToString calls Object.toString on the server, so a remote object can be inspected
 * without copying it back. The last test calls only the static helper, although the setup still
 * starts a server.
 */
package com.zendazo.server.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.JavaServer;
import com.zendazo.server.ServerSession;
import com.zendazo.server.proxy.Proxy;

import java.io.File;
import java.io.Serializable;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RemoteArrayAccessTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ServerSession session;
    private RemoteArrayAccess arrays;

    /**
     * Kept so deepCopyOfApplicationClass can reopen the session for the "demo" application on the
     * same server.
     */
    private JavaServer server;

    @Before
    public void connect() throws Exception {
        server = TestSupport.startServer(tmp.getRoot());
        session = TestSupport.connect(server);
        arrays = new RemoteArrayAccess(session);
    }

    @After
    public void close() {
        session.closeSession(null);
    }

    private String remoteToString(Object target) throws Exception {
        return (String) new RemoteMethod(session, "java.lang.Object", "toString", new String[0], "java.lang.String")
                .invoke(target, new Object[0]);
    }

    @Test(timeout = 120000)
    public void makesGetsAndSetsArraysLongerThanCopyLimit() throws Exception {
        // The arrays here have 100 elements; they come back as proxies that report their length
        // and are read and written one element at a time.
        Proxy ints = (Proxy) arrays.makeIntArray(100);
        assertEquals(100, ints.getArrayLength());
        arrays.setInt(ints, 99, 5);
        assertEquals(5, arrays.getInt(ints, 99));

        Proxy objects = (Proxy) arrays.makeObjectReferenceArray("java.lang.Object", 100);
        arrays.setObject(objects, 50, "fifty");
        assertEquals("fifty", arrays.getObject(objects, 50));

        // With false as the last argument the int array travels by value: changing local[1] to 10
        // afterwards leaves the stored 9, and reading it back gives a distinct int[] instance.
        int[] local = new int[100];
        local[1] = 9;
        arrays.setObject(objects, 1, local, false);
        local[1] = 10;
        int[] stored = (int[]) arrays.getObject(objects, 1, false);
        assertNotSame(local, stored);
        assertEquals(9, stored[1]);
    }

    @Test(timeout = 120000)
    public void getArrayMakesObjectAndMultiDimensionalArrays() throws Exception {
        RemoteMethod getArray = new RemoteMethod(session, RemoteArrayCreator.class.getName(), "getArray",
                new String[] {"java.lang.String", "int"}, "java.lang.Object");
        // getArray takes a JVM type descriptor and a length, so "[Ljava/lang/String;" with 3 gives
        // a String[3], and "[[I" gives an int[][] whose remote toString starts with "[[I@".
        Proxy strings = (Proxy) getArray.invoke(null, new Object[] {"[Ljava/lang/String;", 3});
        assertEquals(3, strings.getArrayLength());
        assertTrue(remoteToString(strings).startsWith("[Ljava.lang.String;@"));
        Proxy matrix = (Proxy) getArray.invoke(null, new Object[] {"[[I", 3});
        assertTrue(remoteToString(matrix).startsWith("[[I@"));
    }

    @Test(timeout = 120000)
    public void floatArrayRoundTrip() throws Exception {
        RemoteMethod same = new RemoteMethod(session, "java.util.Objects", "requireNonNull",
                new String[] {"java.lang.Object"}, "java.lang.Object");
        // Both copy limits are turned off so the float array travels whole each way;
        // requireNonNull returns its argument, so the result must equal the input exactly, with
        // zero tolerance even for 3e10f.
        same.setLimitParameterCopying(false);
        same.setLimitReturnValueCopying(false);
        float[] values = {1.5f, -2.25f, 3e10f};
        assertArrayEquals(values, (float[]) same.invoke(null, new Object[] {values}), 0f);
    }

    @Test(timeout = 120000)
    public void deepCopyAndPrimitiveClass() throws Exception {
        RemoteAccessUtils utils = new RemoteAccessUtils(session);
        // A deep copy of the list is made on the server and a proxy to it is returned; its remote
        // toString "[a, b]" shows the elements arrived.
        Proxy copy = utils.getRemoteDeepCopyProxy(new ArrayList<>(Arrays.asList("a", "b")));
        assertEquals("[a, b]", remoteToString(copy));
        // getRemoteClass("int") yields the primitive class object, whose getName on the server is
        // "int".
        assertEquals("int", new RemoteMethod(session, "java.lang.Class", "getName", new String[0], "java.lang.String")
                .invoke(utils.getRemoteClass("int"), new Object[0]));
    }

    @Test(timeout = 120000)
    public void deepCopyOfApplicationClass() throws Exception {
        File jar = TestSupport.compileJar(new File(tmp.getRoot(), "apps/demo/lib/demo.jar"), Map.of("demo.Point",
                "package demo; public class Point implements java.io.Serializable { int x, y;"
                + " public Point(int x, int y) { this.x = x; this.y = y; } public String toString() { return x + \",\" + y; } }"));
        Object point = new URLClassLoader(new URL[] {jar.toURI().toURL()}).loadClass("demo.Point")
                .getConstructor(int.class, int.class).newInstance(1, 2);
        // The session is reopened for "demo" so the server can resolve demo.Point from the jar
        // under apps/demo/lib; the local instance comes from a separate URLClassLoader over the
        // same jar.
        session.closeSession(null);
        session = TestSupport.connect(server, "demo");
        assertEquals("1,2", remoteToString(new RemoteAccessUtils(session).getRemoteDeepCopyProxy((Serializable) point)));
    }

    @Test
    public void arrayRegionsAreCopied() {
        int[] ints = {1, 2, 3, 4};
        // getArrayRegion copies two elements starting at index 1, giving {2, 3}; setArrayRegion
        // then writes the first two source values into indices 1 and 2, so "z" is never used.
        assertArrayEquals(new int[] {2, 3}, (int[]) RemoteArrayHelper.getArrayRegion(0, ints, 1, 2));
        String[] strings = {"a", "b", "c"};
        RemoteArrayHelper.setArrayRegion(0, strings, 1, 2, new String[] {"x", "y", "z"});
        assertArrayEquals(new String[] {"a", "x", "y"}, strings);
    }
}
