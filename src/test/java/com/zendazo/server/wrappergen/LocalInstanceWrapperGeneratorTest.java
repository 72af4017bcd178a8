/*
 * Builds a jar of classes in package p, runs LocalInstanceWrapperGenerator over it into an out
 * directory, and compiles the generated sources together with the Drive program. Drive then runs
 * in separate JVMs to check the wrappers at run time. Compilation happens once in
 * generateAndCompile, and every test reads the static out and classPath it sets, so all of them
 * depend on that setup succeeding. Drive's argument picks a group of checks. A failed check throws
 * AssertionError before "OK group" is printed, so those tests only look for that line. Other tests
 * inspect the generated files and typemap directly.
 */
package com.zendazo.server.wrappergen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.localwrapper.LocalBooleanArrayWrapper;
import com.zendazo.server.localwrapper.LocalInstanceWrapperMap;
import com.zendazo.server.localwrapper.LocalThrowableWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import javax.tools.ToolProvider;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Generates wrappers for a small jar, compiles them with a driver (Drive, below) and runs the
 * driver's checks in a JVM that has the generated classes and typemap on its class path.
 */
public class LocalInstanceWrapperGeneratorTest {

    /**
     * Greeter exercises each kind of member the wrappers must handle: a nested checked exception,
     * a nested listener interface with add and remove methods, array parameters and returns of
     * class, interface, boolean and Object type, a two-level interface array, a static main and
     * the Named interface it implements.
     */
    private static final String GREETER = "package p;\n"
            + "import java.util.ArrayList;\n"
            + "import java.util.List;\n"
            + "public class Greeter implements Named {\n"
            + "    public static class Trouble extends Exception {\n"
            + "        public Trouble(String message) { super(message); }\n"
            + "    }\n"
            + "    public interface GreetListener extends java.util.EventListener {\n"
            + "        void greeted(Greeter source, String text);\n"
            + "    }\n"
            + "    private String greeting;\n"
            + "    private List<GreetListener> listeners = new ArrayList<>();\n"
            + "    public Greeter(String greeting) { this.greeting = greeting; }\n"
            + "    public String getName() { return greeting; }\n"
            + "    public String greet(String name) { return greeting + \" \" + name; }\n"
            + "    public Greeter[] team(Greeter[] others) { return others; }\n"
            + "    public Named[][] grid() { return new Named[][] { { this } }; }\n"
            + "    public boolean[] flags() { return new boolean[] { true }; }\n"
            + "    public Object[] things() { return new Object[] { this }; }\n"
            + "    public void fail() throws Trouble { throw new Trouble(greeting); }\n"
            + "    public static void main(String[] args) { }\n"
            + "    public void addGreetListener(GreetListener l) { listeners.add(l); }\n"
            + "    public void removeGreetListener(GreetListener l) { listeners.remove(l); }\n"
            + "    public void fire(String text) { for (GreetListener l : listeners) l.greeted(this, text); }\n"
            + "}\n";

    /** Runs the checks of the group named by its argument, then prints "OK group". */
    private static final String DRIVE = "import _remote_.p.*;\n"
            + "import com.zendazo.server.localwrapper.*;\n"
            + "import java.beans.PropertyChangeEvent;\n"
            + "import java.beans.PropertyChangeListener;\n"
            + "import java.beans.PropertyChangeSupport;\n"
            + "public class Drive {\n"
            + "    static void check(boolean ok, String what) { if (!ok) throw new AssertionError(what); }\n"
            + "    public static class Heard implements R_Greeter$GreetListener, java.util.EventListener {\n"
            + "        R_Greeter source; String text;\n"
            + "        public void greeted(R_Greeter source, String text) { this.source = source; this.text = text; }\n"
            + "    }\n"
            + "    public static void main(String[] args) throws Exception {\n"
            + "        R_Greeter g = new R_Greeter(\"Hi\");\n"
            + "        p.Greeter local = (p.Greeter) g._$getLocalInstance();\n"
            + "        arrayof_R_Greeter team = g.team((arrayof_R_Greeter) LocalInstanceWrapperMap.getWrapper(new p.Greeter[] { local }));\n"
            + "        if (args[0].equals(\"run\")) {\n"
            + "            check(g.greet(\"Bob\").equals(\"Hi Bob\"), \"a String passes through unwrapped\");\n"
            + "            check(LocalInstanceWrapperMap.getWrapper(new p.Greeter(\"x\")) instanceof R_Greeter, \"getWrapper gives the generated wrapper\");\n"
            + "            check(team.getArrayElement(0)._$getLocalInstance() == local, \"an array element is read through its wrapper\");\n"
            + "            try { g.fail(); check(false, \"fail() throws\"); }\n"
            + "            catch (R_Greeter$Trouble t) { check(t._$getLocalInstance() instanceof p.Greeter.Trouble, \"the checked exception arrives as its wrapper\"); }\n"
            + "        } else if (args[0].equals(\"arrays\")) {\n"
            + "            check(g.grid().getArrayElement(0).getArrayElement(0) instanceof R_Greeter, \"two-level array elements\");\n"
            + "            team.setArrayElement(0, new R_Greeter(\"Yo\"));\n"
            + "            check(((p.Greeter[]) team._$getLocalInstance())[0].getName().equals(\"Yo\"), \"setArrayElement stores the local instance\");\n"
            + "            check(g.flags().getElement(0), \"boolean[] through LocalBooleanArrayWrapper\");\n"
            + "            check(g.things().getElement(0) == local, \"Object[] through LocalObjectArrayWrapper\");\n"
            + "        } else if (args[0].equals(\"events\")) {\n"
            + "            Heard heard = new Heard();\n"
            + "            LocalInstanceWrapperEventLiason toWrapper = new LocalInstanceWrapperEventLiason(heard, \"greet\", g);\n"
            + "            local.fire(\"hello\");\n"
            + "            check(\"hello\".equals(heard.text) && heard.source._$getLocalInstance() == local, \"the event reaches the wrapper listener\");\n"
            + "            PropertyChangeSupport support = new PropertyChangeSupport(local);\n"
            + "            LocalInstanceWrapper source = new LocalInstanceWrapper();\n"
            + "            source._$setLocalInstance(support);\n"
            + "            PropertyChangeEvent[] got = new PropertyChangeEvent[1];\n"
            + "            LocalInstanceWrapperEventLiason toLocal = new LocalInstanceWrapperEventLiason((PropertyChangeListener) e -> got[0] = e, \"propertyChange\", source);\n"
            + "            support.firePropertyChange(\"size\", 1, 2);\n"
            + "            check(got[0] != null && got[0].getNewValue().equals(2), \"the event reaches an unmapped listener\");\n"
            + "            check(toWrapper != null && toLocal != null, \"the liaisons, held only weakly by their relays, stay reachable\");\n"
            + "        } else if (args[0].equals(\"unregister\")) {\n"
            + "            Heard heard = new Heard();\n"
            + "            LocalInstanceWrapperEventLiason liason = new LocalInstanceWrapperEventLiason(heard, \"greet\", g);\n"
            + "            liason.unregisterListener();\n"
            + "            local.fire(\"hello\");\n"
            + "            check(heard.text == null && liason != null, \"no event reaches the listener after unregisterListener\");\n"
            + "        }\n"
            + "        System.out.println(\"OK \" + args[0]);\n"
            + "    }\n"
            + "}\n";

    /**
     * Set once by generateAndCompile and read by every test: out holds generated sources, compiled
     * classes and the typemap, and classPath is this JVM's class path plus the jar and out.
     */
    private static File out;
    private static String classPath;

    @BeforeClass
    public static void generateAndCompile() throws Exception {
        // A @BeforeClass method is static and cannot use the instance TemporaryFolder rule, so a
        // temporary directory is made directly and shared by all tests in the class.
        File dir = Files.createTempDirectory("wrappergen").toFile();
        Map<String, String> sources = new LinkedHashMap<>();
        sources.put("p.Greeter", GREETER);
        sources.put("p.Named", "package p;\npublic interface Named { String getName(); }\n");
        // Broken extends Error so its wrapper's base class can be checked, and Named gives the
        // interface whose array wrapper grid() needs.
        sources.put("p.Broken", "package p;\npublic class Broken extends Error { }\n");
        File jar = TestSupport.compileJar(new File(dir, "p.jar"), sources);
        out = new File(dir, "out");
        // The generator takes the output directory first and then the jar to scan.
        LocalInstanceWrapperGenerator.main(new String[] {out.getPath(), jar.getPath()});

        File drive = new File(dir, "Drive.java");
        Files.write(drive.toPath(), DRIVE.getBytes("UTF-8"));
        // Drive imports classes from _remote_.p and com.zendazo.server.localwrapper, so one javac
        // run compiles it with every generated .java file under out, using the test's class path,
        // and writes all classes into out.
        classPath = System.getProperty("java.class.path") + File.pathSeparator + jar + File.pathSeparator + out;
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "-d", out.getPath(), "-cp", classPath, drive.getPath()));
        // The try closes the stream from Files.walk, which holds the directory open until closed.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(out.toPath())) {
            files.filter(f -> f.toString().endsWith(".java")).forEach(f -> args.add(f.toString()));
        }
        // javac returns 0 on success, so any compile error in the generated code fails the whole
        // class here.
        assertEquals("javac exit code", 0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])));
    }

    /** Runs a main class in a JVM whose class path adds the jar and the generated classes and typemap. */
    private static String run(String... mainAndArgs) throws Exception {
        List<String> args = new ArrayList<>(Arrays.asList("-cp", classPath)); // the last -cp given wins
        args.addAll(Arrays.asList(mainAndArgs));
        // The child's standard output is read until it closes, so the result holds everything
        // Drive printed, including the final "OK" line.
        Process p = TestSupport.fork(out, args.toArray(new String[0]));
        try {
            return new String(p.getInputStream().readAllBytes());
        } finally {
            // Destroying and then waiting a bounded time ensures the child is gone even if reading
            // its output threw.
            p.destroy();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static String read(String path) throws Exception {
        // Reads a generated file under out as UTF-8 text so its contents can be searched.
        return new String(Files.readAllBytes(new File(out, path).toPath()), "UTF-8");
    }

    @Test(timeout = 60000)
    public void generatedWrappersCompileAndRun() throws Exception {
        // The "run" group checks four things: a String result passes through unwrapped, getWrapper
        // returns the generated R_Greeter, an array element read through its wrapper is the
        // original local instance, and fail() throws Trouble as R_Greeter$Trouble.
        String output = run("Drive", "run");
        assertTrue(output, output.contains("OK run"));
    }

    @Test
    public void everyReferencedWrapperIsGeneratedAndNamed() throws Exception {
        // an array argument's wrapper, and the component wrapper of a two-level array
        assertTrue(new File(out, "_remote_/java/lang/arrayof_String.java").isFile());
        assertTrue(new File(out, "_remote_/p/arrayof_R_Named.java").isFile());
        // a nested exception is tested by its source name
        assertTrue(read("_remote_/p/R_Greeter.java").contains("instanceof p.Greeter.Trouble)"));
        // boolean[] has its predefined wrapper; an Error's wrapper has a wrapper base class
        Properties typemap = new Properties();
        // The typemap is read as a Properties file whose keys are JVM descriptors and whose values
        // are wrapper class names.
        try (FileInputStream in = new FileInputStream(new File(out, LocalInstanceWrapperGenerator.TYPEMAP_PROPERTIES_FILE))) {
            typemap.load(in);
        }
        assertEquals(LocalBooleanArrayWrapper.class.getName(), typemap.getProperty("[Z"));
        assertTrue(read("_remote_/p/R_Broken.java").contains("extends " + LocalThrowableWrapper.class.getName()));
    }

    @Test(timeout = 60000)
    public void arrayWrappersHoldLocalInstances() throws Exception {
        // The "arrays" group reads a two-level array and stores a new wrapper with
        // setArrayElement, after which the p.Greeter[] holds its local instance, so getName gives
        // "Yo". It also reads boolean[] and Object[] results through the library array wrappers.
        String output = run("Drive", "arrays");
        assertTrue(output, output.contains("OK arrays"));
    }

    @Test(timeout = 60000)
    public void liasonDeliversEventsToWrapperAndUnmappedListeners() throws Exception {
        // The "events" group sets up two relays. One delivers greeted events to a wrapper listener
        // whose source arrives as an R_Greeter around the local Greeter. The other delivers
        // PropertyChangeSupport events to a plain PropertyChangeListener. Both liaisons stay
        // referenced until Drive's last check.
        String output = run("Drive", "events");
        assertTrue(output, output.contains("OK events"));
    }

    @Test(timeout = 60000)
    public void unregisteredLiasonDeliversNoEvents() throws Exception {
        // After unregisterListener, firing on the local Greeter must leave Heard's text null.
        String output = run("Drive", "unregister");
        assertTrue(output, output.contains("OK unregister"));
    }

    @Test(timeout = 60000)
    public void wrapperMapMainReadsGeneratedTypemap() throws Exception {
        // With "2" as its argument, LocalInstanceWrapperMap's main must report a created wrapper
        // and no failure to initialize LocalWrapperTypeMap, which shows the typemap written to out
        // is found on the class path.
        String output = run(LocalInstanceWrapperMap.class.getName(), "2");
        assertTrue(output, output.contains("Created wrapper Instance_1"));
        assertFalse(output, output.contains("Unable to initialize LocalWrapperTypeMap"));
    }
}
