/*
 * Checks SystemInspector's JDK probes against the running JDK and against fake JDK folders. In a
 * fake folder, bin/java is a shell script that prints a chosen line to stderr. getJavaVersion
 * takes the quoted version from that line, and isAtLeastJDK compares it with a minimum given
 * either as a feature number or in 1.x form. isJDK, on its own, looks only at whether the folder
 * is a JDK.
 */
package com.zendazo.util.install;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.util.SystemInspector;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The JDK checks behind the JDK screen and step: SystemInspector's getJavaVersion and isAtLeastJDK. */
public class JDKVersionTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Root of the running JDK, whose bin/java reports the same java.version as this JVM.
     */
    private final String home = System.getProperty("java.home");

    @Test
    public void thisJdkPassesItsOwnMajorVersionOnly() {
        assertEquals(System.getProperty("java.version"), SystemInspector.getJavaVersion(home + "/bin/java"));
        int major = Runtime.version().feature();
        assertTrue(SystemInspector.isAtLeastJDK(home, "" + major));
        // A 1.8 minimum is accepted, and the running JDK, being newer, passes it.
        assertTrue(SystemInspector.isAtLeastJDK(home, "1.8"));
        // One feature release above the running JDK fails, so the comparison is not always true.
        assertFalse(SystemInspector.isAtLeastJDK(home, "" + (major + 1)));
        // an empty field names no JDK, though /bin/javac may exist
        assertFalse(SystemInspector.isJDK(""));
        assertFalse(SystemInspector.isAtLeastJDK("", "" + major));
    }

    @Test
    public void oldVersionsCountByTheirSecondNumber() throws Exception {
        // For 1.8.0_292 the second number, 8, is the major version, so it meets 8 but not 17.
        File jdk = fakeJdk("java version \"1.8.0_292\"");
        assertEquals("1.8.0_292", SystemInspector.getJavaVersion(jdk + "/bin/java"));
        assertTrue(SystemInspector.isAtLeastJDK(jdk.getPath(), "8"));
        assertFalse(SystemInspector.isAtLeastJDK(jdk.getPath(), "17"));
    }

    @Test
    public void unreadableVersionPassesNoMinimum() throws Exception {
        File jdk = fakeJdk("no version here");
        assertNull(SystemInspector.getJavaVersion(jdk + "/bin/java"));
        // isJDK holds because bin/javac exists, even though it is empty; without a version, even a
        // minimum of 1 fails.
        assertTrue(SystemInspector.isJDK(jdk.getPath()));
        assertFalse(SystemInspector.isAtLeastJDK(jdk.getPath(), "1"));
    }

    /** A directory with bin/javac and a bin/java that prints the line to stderr. */
    private File fakeJdk(String versionLine) throws Exception {
        // newFolder creates jdk and jdk/bin together, and each test gets a fresh temporary root.
        File bin = tmp.newFolder("jdk", "bin");
        Files.write(new File(bin, "javac").toPath(), new byte[0]);
        File java = new File(bin, "java");
        // The line is wrapped in single quotes, so a double-quoted version inside it reaches
        // stderr unchanged.
        Files.write(java.toPath(), ("#!/bin/sh\necho '" + versionLine + "' >&2\n").getBytes("UTF-8"));
        // Given the execute bit so that bin/java can run as a script.
        java.setExecutable(true);
        return bin.getParentFile();
    }
}
