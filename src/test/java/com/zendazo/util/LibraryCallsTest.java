package com.zendazo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryCallsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formattedTextFillsInTheArguments() {
        String msg = ResourceTextManager.getInstance().getFormattedText("com.zendazo.util.Mailer.errorMsg",
                new Object[] {"smtp.host", "me@host", "/tmp/report.txt", "bugs@host"});
        for (String arg : new String[] {"smtp.host", "me@host", "/tmp/report.txt", "bugs@host"}) {
            assertTrue(msg, msg.contains(arg));
        }
    }

    @Test
    public void aMissingTextNamesTheBundleAndKey() {
        try {
            ResourceTextManager.getInstance().getText("no.such.key");
            fail();
        } catch (MissingResourceException e) {
            assertEquals("[text, no.such.key]", e.getMessage());
        }
    }

    @Test
    public void javaVersionsWithoutAPeriodAreRead() {
        try {
            JavaVersion.init("17");
            assertTrue(JavaVersion.GT_12());
            JavaVersion.init("21-ea");
            assertTrue(JavaVersion.GT_12());
        } finally {
            JavaVersion.init(System.getProperty("java.version"));
        }
    }

    @Test
    public void readLinesKeepsSettingsAndChecksPaths() throws Exception {
        File dir = tmp.newFolder("dir");
        File file = tmp.newFile("file.txt");
        File list = tmp.newFile("list.txt");
        Files.write(list.toPath(), ("# a comment\n\n  " + dir + "  \n" + file + "\n; another\n/no/such/path\n").getBytes());
        assertArrayEquals(new String[] {dir.getPath(), file.getPath(), "/no/such/path"},
                PropertiesUtilities.readLines(list.getPath(), false, false, true));
        assertArrayEquals(new String[] {file.getPath()}, PropertiesUtilities.readLines(list.getPath(), true, false, true));
        Properties props = new Properties();
        props.setProperty("dirs", list.getPath());
        assertArrayEquals(new String[] {dir.getPath()}, PropertiesUtilities.readLines(props, "dirs", false, true, true));
        assertEquals(0, PropertiesUtilities.readLines(props, "none", false, false, true).length);
    }
}
