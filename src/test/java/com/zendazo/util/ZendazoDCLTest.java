/*
 * Builds lib/app.jar holding one class, demo.Hello, under a temporary home folder. It then forks a
 * JVM that runs zendazoDCL with system properties naming that home, the jar file and the startup
 * class. Finally it checks the line the startup class printed and the exit status.
 */
package com.zendazo.util;

import static org.junit.Assert.assertEquals;

import com.zendazo.TestSupport;

import java.io.File;
import java.util.Collections;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ZendazoDCLTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void startsTheStartupClassFromTheHomesJar() throws Exception {
        File home = tmp.getRoot();
        TestSupport.compileJar(new File(home, "lib/app.jar"), Collections.singletonMap("demo.Hello",
                "package demo; public class Hello { public static void execute(String[] args) {"
                + " System.out.println(\"HELLO \" + args[0] + \" \" + System.getProperty(\"com.zendazo.xmog.currentVersion\")"
                + " + \" \" + Hello.class.getClassLoader().getClass().getName()); } }"));
        // Hello prints its first argument, the currentVersion property and the class of its own
        // class loader. The expected line therefore shows that world was passed through, that the
        // property was set and that zendazoDCL loaded Hello.
        Process p = TestSupport.fork(home, "-Dcom.zendazo.xmog.home=" + home, "-Dcom.zendazo.xmog.jarFileName=app.jar",
                "-Dcom.zendazo.xmog.startup=demo.Hello", "com.zendazo.util.zendazoDCL", "world");
        assertEquals("HELLO world 3.3.38 com.zendazo.util.zendazoDCL", TestSupport.waitForLine(p, "HELLO"));
        assertEquals(0, p.waitFor());
    }
}
