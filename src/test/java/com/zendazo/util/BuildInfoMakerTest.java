/*
 * Runs BuildInfoMaker into a temporary folder, compiles the BuildInfo.java it writes with the
 * system Java compiler, and loads the compiled class to read its public static fields.
 */
package com.zendazo.util;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import javax.tools.ToolProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BuildInfoMakerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void generatedBuildInfoCompilesWithTheVersionAndNumber() throws Exception {
        File dir = tmp.getRoot();
        // The first argument is the output directory, and the other three feed the constants
        // checked below.
        BuildInfoMaker.main(new String[] {dir.getPath(), "4", "10", "1234"});
        File source = new File(dir, "BuildInfo.java");
        // A result of 0 from the compiler means the generated source compiled without errors.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir.getPath(), source.getPath()));
        // The null parent keeps this loader from finding any BuildInfo on the test classpath, so
        // the class read is the freshly compiled one.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, null)) {
            Class<?> info = loader.loadClass("com.zendazo.util.BuildInfo");
            assertEquals(1234, info.getField("patch").getInt(null));
            assertEquals(2780, info.getField("number").getInt(null));
        }
    }
}
