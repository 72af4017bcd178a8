/*
 * Builds one model from two jars and checks what it keeps: one jar is compiled from small sources
 * in package q, the other holds a class entry that is not valid. The tests check which classes the
 * model generates, which methods and constructors a class shows, which types count as used, how
 * classes sort, and how a class path string is split into files. Every test reads the static model
 * that importJars fills before any of them runs. The helper names() turns members or classes into
 * a sorted list of names, so the assertions do not depend on the order the model returns them in.
 */
package com.zendazo.xmog.java;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.BeforeClass;
import org.junit.Test;

public class JavaModelTest {

    /**
     * Filled once by importJars and shared by every test in the class.
     */
    private static JavaModel model;

    @BeforeClass
    public static void importJars() throws Exception {
        File dir = Files.createTempDirectory("model").toFile();
        // Maps each binary class name to its source; the linked map keeps the sources in the order
        // they are put.
        Map<String, String> sources = new LinkedHashMap<>();
        // Each member of Top is a case the tests check: a public static nested class, a public
        // inner class whose constructor takes the outer instance, a package-private nested class
        // with a public member, a bridge made by compareTo, a varargs method, an anonymous class
        // and a local class.
        sources.put("q.Top", "package q;\n"
                + "public class Top implements Comparable<Top> {\n"
                + "    public static class Nested { }\n"
                + "    public class Inner { public Inner(int i) { } }\n"
                + "    static class Hidden { public static class Deep { } }\n"
                + "    public int compareTo(Top o) { return 0; }\n"
                + "    public void log(String... parts) { }\n"
                + "    public Object make() { return new Object() { }; }\n"
                + "    public Runnable task() { class Local implements Runnable { public void run() { } } return new Local(); }\n"
                + "}\n");
        // Api has one abstract method next to a default method, a static method and a lambda.
        // javac compiles the lambda to a synthetic method in the interface, which must also stay
        // out of getMethods().
        sources.put("q.Api", "package q;\n"
                + "public interface Api { void call(); default void twice() { call(); } static Api none() { return () -> { }; } }\n");
        sources.put("q.Internal", "package q;\nclass Internal { }\n");
        // The tests rely on this jar holding the compiled classes of all three sources.
        File jar = TestSupport.compileJar(new File(dir, "q.jar"), sources);
        File bad = new File(dir, "bad.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(bad))) {
            // The entry is named like a class, but its three bytes are not a class file. The setup
            // only completes if the import goes past it.
            out.putNextEntry(new JarEntry("r/Bad.class"));
            out.write(new byte[] {1, 2, 3});
        }
        model = new JavaModel("test", null, "", new ArrayList());
        // The broken jar comes first, so a failure on it must not stop the import of q.jar that
        // follows.
        new ImportCommand(new File[] {bad, jar}, model).execute();
    }

    /**
     * Methods are reduced to their names and anything else to its toString(). The names are then
     * sorted, so each test compares them against a list in alphabetical order.
     */
    private static List<String> names(Object[] items) {
        List<String> names = new ArrayList<>();
        for (Object item : items) {
            names.add(item instanceof JavaMethod ? ((JavaMethod) item).getName() : item.toString());
        }
        Collections.sort(names);
        return names;
    }

    @Test
    public void importGeneratesPublicClassesReachableByName() {
        // not q.Internal, q.Top$Hidden and its public member, the anonymous q.Top$1, the local
        // q.Top$1Local, nor the class that does not load
        assertEquals(Arrays.asList("q.Api", "q.Top", "q.Top$Inner", "q.Top$Nested"),
                names(model.getGeneratingClasses().toArray()));
    }

    @Test
    public void classesShowWhatAWrapperCanCall() {
        // Classes are looked up by binary name; nested classes use '$', as in q.Top$Inner.
        JavaClass top = model.importClassFromClasspath("q.Top");
        JavaClass api = model.importClassFromClasspath("q.Api");
        // no bridge compareTo(Object); an interface's default, static and lambda methods are left out
        assertEquals(Arrays.asList("compareTo", "log", "make", "task"), names(top.getMethods()));
        assertEquals(Arrays.asList("call"), names(api.getMethods()));
        // The model gives an interface Object as its superclass, unlike java.lang.Class, whose
        // getSuperclass() returns null for an interface.
        assertEquals("java.lang.Object", api.getSuperClass().getName());
        // a non-static inner class is built from its outer instance
        assertEquals(0, model.importClassFromClasspath("q.Top$Inner").getConstructors().length);
        // the varargs bit is not a modifier
        JavaMethod log = top.getMethods()[names(top.getMethods()).indexOf("log")];
        // For a varargs method, Method.getModifiers() sets the bit that Modifier.toString reads as
        // "transient". The model must clear it, or this would read "public transient".
        assertEquals("public", Modifier.toString(log.getModifiers()));
    }

    @Test
    public void usedTypesAreThoseWithWrappers() {
        // "[[Lq.Top;" is the JVM name of Top[][]; its basic type is expected to be Top[], one
        // dimension less.
        JavaClass grid = model.importClassFromClasspath("[[Lq.Top;");
        assertEquals("[Lq.Top;", grid.getBasicType().getName());
        // java.lang.Class reports array classes as abstract, but the model is expected not to.
        assertFalse(grid.isAbstract());
        // An array counts as used when its element type does: Top is generated, and String is
        // expected to count too. The package-private Internal and the interface List, which was
        // never imported from the jars, do not.
        assertTrue(grid.isUsed());
        assertTrue(model.importClassFromClasspath("[Ljava.lang.String;").isUsed());
        assertFalse(model.importClassFromClasspath("q.Internal").isUsed());
        assertFalse(model.importClassFromClasspath("java.util.List").isUsed());
    }

    @Test
    public void comparatorPutsSubclassesFirst() {
        JavaClass[] classes = new JavaClass[5];
        String[] names = {"java.lang.Exception", "java.lang.RuntimeException", "java.io.IOException",
            "java.lang.IllegalStateException", "java.io.FileNotFoundException"};
        for (int i = 0; i < names.length; i++) {
            classes[i] = model.importClassFromClasspath(names[i]);
        }
        // The expected order puts each exception ahead of its superclass: FileNotFoundException
        // before IOException, IllegalStateException before RuntimeException, and Exception last of
        // all.
        Arrays.sort(classes, new JavaClassComparator());
        assertEquals("[java.io.FileNotFoundException, java.lang.IllegalStateException, java.io.IOException, "
                + "java.lang.RuntimeException, java.lang.Exception]", Arrays.toString(classes));
    }

    @Test
    public void classPathEntriesBecomeFiles() {
        // With two separators in a row the path is "a", an empty entry, then "b". The empty entry
        // is expected to be dropped, leaving two files.
        assertEquals(Arrays.asList(new File("a"), new File("b")),
                NewJavaModelCommand.convertPathToFiles("a" + File.pathSeparator + File.pathSeparator + "b"));
    }
}
