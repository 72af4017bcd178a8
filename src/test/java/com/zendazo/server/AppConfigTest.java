/*
 * Tests how a server configuration sets up applications from a temporary root laid out as
 * shared/lib, apps/<app>/lib, apps/<app>/preferred and common/lib. Each test jar is compiled at
 * run time, and every class in it returns the jar's label from toString, so a loaded instance
 * tells which root it came from. The handler tests install a life-cycle handler class and an
 * application properties file naming it. That handler is loaded by the application's loader, so it
 * reports back through JVM-wide system properties.
 */
package com.zendazo.server;

import static org.junit.Assert.assertEquals;

import com.zendazo.TestSupport;
import com.zendazo.server.remote.RemoteConstructor;

import java.io.File;
import java.io.FileWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AppConfigTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The generated class's toString returns where, so an instance shows which jar its class came
     * from.
     */
    private static String named(String cls, String where) {
        return "package t; public class " + cls + " { public String toString() { return \"" + where + "\"; } }";
    }

    /**
     * Puts every named class into one jar at path under the temporary root; classes with the same
     * name in different jars differ only in their label.
     */
    private void jar(String path, String where, String... classes) throws Exception {
        Map<String, String> sources = new HashMap<>();
        for (String cls : classes) {
            sources.put("t." + cls, named(cls, where));
        }
        TestSupport.compileJar(new File(tmp.getRoot(), path), sources);
    }

    private static String load(ClassLoader loader, String cls) throws Exception {
        // Relies on the public no-argument constructor that the generated class gets by default.
        return loader.loadClass("t." + cls).getDeclaredConstructor().newInstance().toString();
    }

    @Test
    public void applicationClassLoaderSearchesRootsInOrder() throws Exception {
        // Preferred is in shared and preferred; Parent is in shared and lib; Lib is in lib and
        // common; Common is only in common.
        jar("shared/lib/shared.jar", "shared", "Preferred", "Parent");
        jar("apps/app/preferred/preferred.jar", "preferred", "Preferred");
        jar("apps/app/lib/lib.jar", "lib", "Parent", "Lib");
        jar("common/lib/common.jar", "common", "Lib", "Common");

        ServerConfig serverConfig = new ServerConfig(tmp.getRoot(), Logger.getLogger("test"));
        ClassLoader loader = serverConfig.getAppConfig("app").makeApplicationClassLoader();

        // From the expected results: the preferred jar wins over shared, shared wins over the
        // application's lib, and lib wins over common.
        assertEquals("preferred", load(loader, "Preferred"));
        assertEquals("shared", load(loader, "Parent"));
        assertEquals("lib", load(loader, "Lib"));
        assertEquals("common", load(loader, "Common"));
        // Parent's defining loader is the application loader's parent, so the shared class comes
        // through that parent.
        assertEquals(loader.getParent(), loader.loadClass("t.Parent").getClassLoader());
    }

    /** Installs application app with the life-cycle handler t.cls, whose class body is methods. */
    private void handlerApp(String app, String cls, String methods) throws Exception {
        // The source imports com.zendazo.server.*, which compiles only because compileJar passes
        // the test class path.
        Map<String, String> sources = new HashMap<>();
        sources.put("t." + cls, "package t; import com.zendazo.server.*;"
                + " public class " + cls + " implements IAppLifeCycleHandler {" + methods + " }");
        TestSupport.compileJar(new File(tmp.getRoot(), "apps/" + app + "/lib/handler.jar"), sources);
        // The properties file sits directly in apps/<app> and holds one line naming the handler
        // class.
        try (FileWriter w = new FileWriter(new File(tmp.getRoot(), "apps/" + app + "/" + AppConfig.APPCONFIG_PROPERTIES_FILE_NAME))) {
            w.write(AppConfig.LIFECYCLE_HANDLER_CLASS_PROPERTY + "=t." + cls + "\n");
        }
    }

    @Test
    public void lifeCycleHandlerGetsStartUp() throws Exception {
        // The handler writes the application name to a system property, which this test can read
        // whatever loader defined the handler.
        handlerApp("handled", "Handler",
                " public void startUp(AppConfig c) { System.setProperty(\"t.startUp\", c.getApplicationName()); }"
                + " public void cleanUp(AppConfig c) { }");

        // No server is started here; the assertion that follows expects getAppConfig to have
        // called startUp before it returns.
        new ServerConfig(tmp.getRoot(), Logger.getLogger("test")).getAppConfig("handled");

        assertEquals("handled", System.getProperty("t.startUp"));
    }

    @Test(timeout = 120000)
    public void lifeCycleHandlerPairsStartUpAndCleanUpForClientsOneAfterTheOther() throws Exception {
        // add appends S on startUp and C on cleanUp to one shared property, so the order of the
        // calls can be read back.
        handlerApp("paired", "Pairing",
                " static void add(String s) { System.setProperty(\"t.pairing\", System.getProperty(\"t.pairing\", \"\") + s); }"
                + " public void startUp(AppConfig c) { add(\"S\"); }"
                + " public void cleanUp(AppConfig c) { add(\"C\"); }");
        // The server runs in this JVM, so the handler's property writes are visible to the test
        // thread.
        JavaServer server = TestSupport.startServer(tmp.getRoot());

        // Two rounds, each expected to add exactly "SC": the property goes from "" to "SC", then
        // to "SCSC". This proves each client gets its own startUp before its cleanUp.
        for (int client = 0; client < 2; client++) {
            String before = System.getProperty("t.pairing", "");
            ServerSession session = TestSupport.connect(server, "paired");
            // a call makes sure the server has signed the client on before it leaves
            new RemoteConstructor(session, "java.lang.Object", new String[0]).invoke(new Object[0]);
            session.closeSession(null);
            String after;
            // Polls until the value ends in C and has changed; the change check matters in round
            // two, where before is already "SC" and ends in C.
            while (!(after = System.getProperty("t.pairing", "")).endsWith("C") || after.equals(before)) {
                Thread.sleep(100);
            }
            assertEquals(before + "SC", after);
        }
    }
}
