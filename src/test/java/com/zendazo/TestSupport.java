/*
 * Static helpers for the tests: free ports, an in-JVM server with a client session on it, jars
 * compiled at run time, forked JVMs and their output, and Swing lookups and polling. freePort
 * supplies the port numbers that startServer and the forking tests pass on. compileJar writes each
 * source under a temporary directory, compiles it with the system compiler and packs the class
 * tree through addTree. waitFor polls a condition through onEdt, so every Swing check runs on the
 * event thread.
 */
package com.zendazo;

import com.zendazo.server.JavaClient;
import com.zendazo.server.JavaServer;
import com.zendazo.server.ServerConfig;
import com.zendazo.server.ServerSession;

import java.awt.Component;
import java.awt.Container;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.swing.SwingUtilities;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

/** Shared helpers for the tests: free ports, servers, compiled jars and forked JVMs. */
public class TestSupport {

    /**
     * Binding to port 0 lets the system choose an unused port; the socket is closed before the
     * number is returned so that the caller can bind it.
     */
    public static int freePort() throws IOException {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Starts a JavaServer in this JVM on free ports, rooted at root. */
    public static JavaServer startServer(File root) throws IOException {
        // A level that is already set on the subsystem logger is kept; INFO is applied only when
        // none is set, so the server's records are published.
        Logger logger = Logger.getLogger(JavaServer.LOGGER_SUBSYSTEM);
        if (logger.getLevel() == null) {
            logger.setLevel(Level.INFO);
        }
        // Each port comes from its own freePort call.
        JavaServer server = new JavaServer(new ServerConfig(root, logger), freePort(), freePort(), logger);
        server.start();
        return server;
    }

    /** Connects a JavaClient, signed on as application none, to server; returns its session. */
    public static ServerSession connect(JavaServer server) throws IOException {
        return connect(server, "none");
    }

    /** Connects a JavaClient, signed on as application app, to server; returns its session. */
    public static ServerSession connect(JavaServer server, String app) throws IOException {
        // The client reaches the server over loopback on its client port.
        JavaClient client = new JavaClient("127.0.0.1", server.getPortNumber(), Logger.getLogger(JavaClient.LOGGER_SUBSYSTEM));
        client.connect(app, "<anonymous>", "", "", true, false);
        return client.getServerSession();
    }

    /** Compiles the sources (class name to source text) against the test class path into a jar. */
    public static File compileJar(File jar, Map<String, String> sources) throws IOException {
        // Both temporary directories are left in place after the jar is built.
        File src = Files.createTempDirectory("src").toFile();
        File classes = Files.createTempDirectory("classes").toFile();
        // The test class path is on the compiler's class path, so the sources can import server
        // types such as the handler interface.
        List<String> args = new ArrayList<>(Arrays.asList("-d", classes.getPath(),
                "-cp", System.getProperty("java.class.path")));
        for (Map.Entry<String, String> e : sources.entrySet()) {
            // A key such as t.Handler becomes t/Handler.java, the path javac needs for a public
            // class of that name.
            File f = new File(src, e.getKey().replace('.', '/') + ".java");
            f.getParentFile().mkdirs();
            Files.write(f.toPath(), e.getValue().getBytes("UTF-8"));
            args.add(f.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // A non-zero result from run means failure; with null streams, javac's diagnostics go to
        // the standard streams.
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IOException("compile failed: " + sources.keySet());
        }
        // Creates the target's directories, for example apps/app/lib, before the jar is opened.
        jar.getParentFile().mkdirs();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // The empty prefix makes entry names relative to the class root, for example
            // t/Preferred.class.
            addTree(out, classes, "");
        }
        return jar;
    }

    /**
     * Walks the tree depth first; entry names always use '/' whatever the platform, and
     * directories get no entries of their own.
     */
    private static void addTree(JarOutputStream out, File dir, String prefix) throws IOException {
        for (File f : dir.listFiles()) {
            if (f.isDirectory()) {
                addTree(out, f, prefix + f.getName() + "/");
            } else {
                out.putNextEntry(new JarEntry(prefix + f.getName()));
                out.write(Files.readAllBytes(f.toPath()));
                out.closeEntry();
            }
        }
    }

    /** Starts a JVM on the test class path, its error stream merged into its output. */
    public static Process fork(File dir, String... mainAndArgs) throws IOException {
        // Uses the java launcher of the running runtime, so the child JVM matches this one.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path")));
        cmd.addAll(Arrays.asList(mainAndArgs));
        // The working directory is dir; merging stderr into stdout lets waitForLine see both
        // streams in one place.
        return new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
    }

    /** Reads the process's output until a line starting with prefix; returns it, or null at the end. */
    public static String waitForLine(Process p, String prefix) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /** Every component of the type inside c, at any depth, in tree order. */
    public static <T> List<T> findAll(Container c, Class<T> type) {
        // The walk is pre-order: a matching container is added before any match inside it.
        List<T> found = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                found.addAll(findAll((Container) child, type));
            }
        }
        return found;
    }

    /** Runs task on the event thread and returns its result, rethrowing what it throws. */
    public static <T> T onEdt(Callable<T> task) throws Exception {
        // Wrapping the task in a FutureTask keeps what it throws inside the task, so invokeAndWait
        // returns normally and get then returns the result or an ExecutionException.
        FutureTask<T> future = new FutureTask<>(task);
        SwingUtilities.invokeAndWait(future);
        try {
            return future.get();
        } catch (ExecutionException e) {
            // An Error such as a JUnit AssertionError is rethrown unchanged; any other cause is
            // rethrown as an Exception, since call may throw only those.
            if (e.getCause() instanceof Error) {
                throw (Error) e.getCause();
            }
            throw (Exception) e.getCause();
        }
    }

    /** Checks the condition on the event thread until it holds; fails after two minutes. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // The deadline is 120000 ms. It is checked only after a false result, so the condition is
        // always evaluated at least once; between checks the loop sleeps 100 ms.
        long end = System.currentTimeMillis() + 120000;
        while (!onEdt(condition)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(100);
        }
    }
}
