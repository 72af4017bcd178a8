/*
 * Builds a jar whose manifest has one named section carrying an Implementation-Version, then runs
 * JarInspector on it in a separate JVM and checks its output and exit code. Each nonzero exit code
 * stands for a different missing piece: the attribute argument, the jar itself, the section or the
 * attribute.
 */
package com.zendazo.util;

import static org.junit.Assert.assertEquals;

import com.zendazo.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarInspectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File jar;

    @Before
    public void makeJar() throws Exception {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes section = new Attributes();
        section.putValue("Implementation-Version", "3.3.38");
        manifest.getEntries().put("com/zendazo/", section);
        jar = new File(tmp.getRoot(), "a.jar");
        // Closing the stream right away writes the manifest and finishes the archive.
        new JarOutputStream(new FileOutputStream(jar), manifest).close();
    }

    private Process inspect(String... args) throws Exception {
        // Puts JarInspector's class name in front of the arguments so that fork runs its main
        // method in a new process, given the temporary folder.
        String[] mainAndArgs = new String[args.length + 1];
        mainAndArgs[0] = "com.zendazo.util.JarInspector";
        System.arraycopy(args, 0, mainAndArgs, 1, args.length);
        return TestSupport.fork(tmp.getRoot(), mainAndArgs);
    }

    @Test
    public void printsTheAttributeOfANamedSection() throws Exception {
        // The arguments are the jar path, the section name and the attribute name; the value is
        // printed and the exit code is 0.
        Process p = inspect(jar.getPath(), "com/zendazo/", "Implementation-Version");
        assertEquals("3.3.38", TestSupport.waitForLine(p, ""));
        assertEquals(0, p.waitFor());
    }

    @Test
    public void exitCodesTellWhatIsMissing() throws Exception {
        // The codes are 1 when no attribute name is given, 2 when the jar file does not exist, 3
        // when the section is not in the manifest and 4 when the section lacks the attribute.
        assertEquals(1, inspect(jar.getPath(), "com/zendazo/").waitFor());
        assertEquals(2, inspect(new File(tmp.getRoot(), "none.jar").getPath(), "a", "b").waitFor());
        assertEquals(3, inspect(jar.getPath(), "org/", "Implementation-Version").waitFor());
        assertEquals(4, inspect(jar.getPath(), "com/zendazo/", "Implementation-Title").waitFor());
    }

    @Test
    public void anUnreadableJarOrOneWithoutAManifestGetsItsExitCode() throws Exception {
        File corrupt = new File(tmp.getRoot(), "corrupt.jar");
        Files.write(corrupt.toPath(), "not a jar".getBytes("UTF-8"));
        // A file that is not a zip archive is treated like a missing jar and gives exit code 2.
        assertEquals(2, inspect(corrupt.getPath(), "com/zendazo/", "Implementation-Version").waitFor());
        File plain = new File(tmp.getRoot(), "plain.jar");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(plain))) {
            out.putNextEntry(new JarEntry("a.txt"));
        }
        // A jar without a manifest gives 3, the same code as a missing section.
        assertEquals(3, inspect(plain.getPath(), "com/zendazo/", "Implementation-Version").waitFor());
    }
}
