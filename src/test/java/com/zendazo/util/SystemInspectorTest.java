/*
 * Runs SystemInspector's main in a separate JVM whose working directory is a temporary folder, and
 * checks its text report. The checks cover the commands listed as supported, the preferred shell
 * and a sample task line. The version probes are also called directly, against a fake java script.
 * A last run shows that jar is still found in the running JDK when PATH holds only bash and echo.
 */
package com.zendazo.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SystemInspectorTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Merges stderr into stdout so that one read drains all output; the read ends only when the
     * child closes its output, before waitFor. A nonzero exit fails with the whole output as the
     * message.
     */
    private static String output(ProcessBuilder pb) throws Exception {
        Process p = pb.redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(out, 0, p.waitFor());
        return out;
    }

    /**
     * Starts the same java binary with the same class path as this JVM, so the child runs the
     * SystemInspector under test.
     */
    private ProcessBuilder report() {
        return new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "com.zendazo.util.SystemInspector")
                .directory(tmp.getRoot());
    }

    /**
     * Cuts the report from the Supported heading up to the Unsupported one, so a command found
     * here is not one listed as unsupported; if either heading is missing, substring throws.
     */
    private static String supported(String report) {
        return report.substring(report.indexOf("Supported commands:"), report.indexOf("Unsupported commands:"));
    }

    @Test
    public void reportListsCommandsShellAndTasks() throws Exception {
        String out = output(report());
        // The surrounding newlines and two-space indent match a whole report line, so bash cannot
        // match inside a longer name.
        assertTrue(out, supported(out).contains("\n  bash\n"));
        assertTrue(out, supported(out).contains("\n  tar\n"));
        assertTrue(out, out.contains("Preferred shell: bash"));
        assertTrue(out, out.contains("mkdir -p './temp/test/inner'"));
    }

    @Test
    public void probesTakeAJavaPathWithSpacesAndAMissingCompiler() throws Exception {
        // The space in the folder name checks that the probe keeps the path as one argument; the
        // fake java prints the version line to stderr, as a 1.8 java does.
        File java = new File(tmp.newFolder("a jdk", "bin"), "java");
        Files.write(java.toPath(), "#!/bin/sh\necho 'java version \"1.8.0_292\"' >&2\n".getBytes("UTF-8"));
        java.setExecutable(true);
        assertEquals("1.8.0_292", SystemInspector.getJavaVersion(java.getPath()));
        // No g++ exists at that path, and the probe answers with an empty string rather than
        // failing.
        assertEquals("", SystemInspector.getCplusLibModifier(new File(tmp.getRoot(), "g++").getPath()));
    }

    @Test
    public void jarOutsideThePathIsFoundInTheJdk() throws Exception {
        File bin = tmp.newFolder("bin");
        // Links only bash and echo into the folder, so with PATH set to it alone, jar cannot be
        // found on the path.
        for (String cmd : new String[] {"bash", "echo"}) {
            Files.createSymbolicLink(new File(bin, cmd).toPath(), Paths.get("/bin", cmd));
        }
        ProcessBuilder pb = report();
        pb.environment().put("PATH", bin.getPath());
        String out = output(pb);
        // The report then names java.home's bin/jar, with exactly this run of spaces between the
        // name and the path.
        assertTrue(out, out.contains("jar          " + System.getProperty("java.home") + "/bin/jar"));
        assertTrue(out, supported(out).contains("\n  jar\n"));
    }
}
