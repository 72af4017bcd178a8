/*
 * Sets up a temporary product home holding a copy of the cmjconf20 tool from the stubs directory,
 * then checks how CMSystem and CmjConf read the classpath. The home folder and the home property
 * are set once for the whole class and shared by both tests.
 */
package com.zendazo.util;

import static org.junit.Assert.assertEquals;

import com.zendazo.xmog.java.JavaModel;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ClientConfigurationTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File home;

    @BeforeClass
    public static void installTheConfigurationTool() throws Exception {
        home = tmp.newFolder("home");
        new File(home, "bin").mkdir();
        // COPY_ATTRIBUTES carries the file's attributes, such as its permissions, over along with
        // its contents.
        Files.copy(new File("stubs/bin/cmjconf20").toPath(), new File(home, "bin/cmjconf20").toPath(),
                StandardCopyOption.COPY_ATTRIBUTES);
        System.setProperty("com.zendazo.xmog.home", home.getPath());
    }

    @Test
    public void userClasspathLeavesOutTheProductsEntries() throws Exception {
        File other = tmp.newFolder("other");
        String classpath = System.getProperty("java.class.path");
        // The classpath mixes two entries under the home, an empty entry and two outside entries;
        // only the outside ones are expected back, canonicalized and joined with the path
        // separator.
        System.setProperty("java.class.path", String.join(File.pathSeparator, home + "/lib/x.jar",
                other + "/a.jar", "", home + "/classes", other + "/c.jar"));
        try {
            assertEquals(other.getCanonicalPath() + "/a.jar" + File.pathSeparator + other.getCanonicalPath() + "/c.jar",
                    CMSystem.getUserClasspath());
        } finally {
            // java.class.path is shared by the whole JVM, so it is put back even when the
            // assertion fails.
            System.setProperty("java.class.path", classpath);
        }
    }

    @Test
    public void classpathSetForAModelIsReadBack() throws Exception {
        // The version and configuration properties are set before the model is created and its
        // classpath is written.
        System.setProperty("com.zendazo.xmog.cmjVersion", "2.0");
        System.setProperty("com.zendazo.xmog.cmjConfiguration", "default");
        JavaModel model = new JavaModel("m", null, "", new ArrayList());
        CmjConf.setClasspath(model, "/opt/a.jar:/opt/b.jar");
        // The classpath written for the model has to come back unchanged.
        assertEquals("/opt/a.jar:/opt/b.jar", CmjConf.getClasspath(model));
    }
}
