/*
 * Feeds ClassTraverser a directory, a jar and a lone class file, each holding a copy of this
 * test's own compiled class, and records every callback in the order it arrives. A name is
 * recorded when shouldVisitClass is asked, the loaded Class when visitClass runs, and the
 * exception when loading fails. One list therefore shows both which files were taken as classes
 * and how each one was handled.
 */
package com.zendazo.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClassTraverserTest {

    private static final String ENTRY = "com/zendazo/util/ClassTraverserTest.class";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the callbacks in arrival order; returning true from shouldVisitClass lets every name
     * go on to loading.
     */
    private static List<Object> traverse(File root) throws Exception {
        final List<Object> seen = new ArrayList<>();
        new ClassTraverser(root) {
            protected boolean shouldVisitClass(String name) {
                seen.add(name);
                return true;
            }
            protected void visitClass(Class c) {
                seen.add(c);
            }
            protected void handleNotFound(String className, ClassNotFoundException e) {
                seen.add(e);
            }
        }.traverse();
        return seen;
    }

    private File classFile() throws Exception {
        File f = new File(tmp.getRoot(), "classes/" + ENTRY);
        f.getParentFile().mkdirs();
        // Copies the bytes of this test's compiled class from the classpath into a directory tree
        // shaped like its package.
        Files.write(f.toPath(), ClassTraverserTest.class.getResourceAsStream("/" + ENTRY).readAllBytes());
        // A non-class file beside the class; the expected lists hold only the class, so the
        // traverser has to skip it.
        Files.write(new File(f.getParentFile(), "notes.txt").toPath(), new byte[1]);
        return f;
    }

    @Test
    public void visitsTheClassesOfADirectoryAndAJar() throws Exception {
        File classFile = classFile();
        // The name comes before the Class because shouldVisitClass is asked before visitClass
        // runs.
        List<Object> expected = Arrays.asList(ClassTraverserTest.class.getName(), ClassTraverserTest.class);
        assertEquals(expected, traverse(new File(tmp.getRoot(), "classes")));

        File jar = new File(tmp.getRoot(), "a.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            // A directory entry in the jar, which has to produce no callback for the same list to
            // match.
            out.putNextEntry(new JarEntry("com/"));
            out.putNextEntry(new JarEntry(ENTRY));
            out.write(Files.readAllBytes(classFile.toPath()));
        }
        assertEquals(expected, traverse(jar));
    }

    @Test
    public void aSingleClassFileIsNamedByItsFileName() throws Exception {
        List<Object> seen = traverse(classFile());
        // Without its package directories the file is named only by its file name, so loading
        // finds no such class and handleNotFound gets the ClassNotFoundException.
        assertEquals("ClassTraverserTest", seen.get(0));
        assertEquals(ClassNotFoundException.class, seen.get(1).getClass());
    }
}
