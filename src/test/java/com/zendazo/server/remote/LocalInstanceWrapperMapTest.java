/*
 * Runs LocalInstanceWrapperMap's main in a separate JVM with a 32 MB heap and 200000 as its
 * argument. The test passes only if no output line contains "Exception" and the process exits with
 * 0. The child is destroyed in finally so a hung process does not outlive the test.
 */
package com.zendazo.server.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.zendazo.TestSupport;

import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LocalInstanceWrapperMapTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test(timeout = 300000)
    public void mainSurvivesValuesCollectedWhileItRuns() throws Exception {
        // a small heap collects the wrappers many times while main runs
        Process p = TestSupport.fork(tmp.getRoot(), "-Xmx32m", LocalInstanceWrapperMap.class.getName(), "200000");
        try {
            assertNull(TestSupport.waitForLine(p, "Exception"));
            assertEquals(0, p.waitFor());
        } finally {
            p.destroyForcibly();
            p.waitFor(10, TimeUnit.SECONDS);
        }
    }
}
