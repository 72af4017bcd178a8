/*
 * Checks several small utilities of the package, each in its own test: text lookup and formatting,
 * version parsing, reading path lists, weak-value maps, relayed listeners and wrapper exceptions.
 * Tests that change shared static state put it back in finally.
 */
package com.zendazo.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.lang.ref.Reference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LibraryCallsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void formattedTextFillsInTheArguments() {
        // The four arguments fill the placeholders of the Mailer error text, and each one has to
        // appear in the formatted result.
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
            // The message names the bundle, text, and the missing key.
            assertEquals("[text, no.such.key]", e.getMessage());
        }
    }

    @Test
    public void javaVersionsWithoutAPeriodAreRead() {
        try {
            // Neither 17 nor 21-ea contains a period, and both still have to make GT_12 return
            // true.
            JavaVersion.init("17");
            assertTrue(JavaVersion.GT_12());
            JavaVersion.init("21-ea");
            assertTrue(JavaVersion.GT_12());
        } finally {
            // init sets static state, so the running JVM's version is loaded back even when an
            // assertion fails.
            JavaVersion.init(System.getProperty("java.version"));
        }
    }

    @Test
    public void readLinesKeepsSettingsAndChecksPaths() throws Exception {
        File dir = tmp.newFolder("dir");
        File file = tmp.newFile("file.txt");
        File list = tmp.newFile("list.txt");
        // The list holds a comment starting with #, a blank line, the directory padded with
        // spaces, the file, a comment starting with ; and a path that does not exist.
        Files.write(list.toPath(), ("# a comment\n\n  " + dir + "  \n" + file + "\n; another\n/no/such/path\n").getBytes());
        // With the first two flags false, comments and blank lines are dropped, the padded line is
        // trimmed and all three paths are kept, even the missing one.
        assertArrayEquals(new String[] {dir.getPath(), file.getPath(), "/no/such/path"},
                PropertiesUtilities.readLines(list.getPath(), false, false, true));
        // With the first flag set, only the existing regular file remains.
        assertArrayEquals(new String[] {file.getPath()}, PropertiesUtilities.readLines(list.getPath(), true, false, true));
        Properties props = new Properties();
        props.setProperty("dirs", list.getPath());
        // The Properties form reads the list file named by the dirs property, and with the second
        // flag set only the directory remains.
        assertArrayEquals(new String[] {dir.getPath()}, PropertiesUtilities.readLines(props, "dirs", false, true, true));
        // A property that is not set yields an empty array, not null.
        assertEquals(0, PropertiesUtilities.readLines(props, "none", false, false, true).length);
    }

    /** Puts the key again after its first value, whose reference the collector then queues. */
    private static void putAgainAndQueueTheFirst(Map map, Object second) {
        map.put("key", new Object());
        // The map's entry value is the Reference that wraps the first object, which nothing else
        // holds.
        Reference first = (Reference) ((Map.Entry) map.entrySet().iterator().next()).getValue();
        map.put("key", second);
        // Enqueuing the old reference makes clean treat it as collected even though the key
        // already maps to second.
        first.enqueue();
    }

    @Test
    public void weakValueMapsKeepANewerValueAndWrapPutAll() {
        Object second = new Object();
        WeakValueMap plain = new WeakValueMap();
        IdentityKeyWeakValueMap identity = new IdentityKeyWeakValueMap();
        putAgainAndQueueTheFirst(plain, second);
        putAgainAndQueueTheFirst(identity, second);
        // clean has to leave a key whose current value is newer than the queued reference, so the
        // key still maps to second.
        plain.clean();
        identity.clean();
        assertSame(second, plain.get("key"));
        assertSame(second, identity.get("key"));

        // putAll has to wrap the values it copies, since get and remove return the plain string.
        plain.putAll(Collections.singletonMap("other", "value"));
        assertEquals("value", plain.get("other"));
        assertEquals("value", plain.remove("other"));
    }

    @Test
    public void relayedEventListenersOutliveGarbageCollection() {
        PropertyChangeSupport source = new PropertyChangeSupport(this);
        List<Object> heard = new ArrayList<>();
        PropertyChangeListener listener = e -> heard.add(e.getNewValue());
        // One relay is found by the listener method name and the other by the source's event set
        // descriptor.
        RelayListenerFactory.makeRelayListener(source, listener, "propertyChange");
        RelayListenerFactory.makeRelayListener(source, listener, RelayListenerFactory.getEventSetDescriptor(source, "propertyChange"));
        // Repeated collections give any weakly held relay a chance to be cleared before the event
        // fires.
        for (int i = 0; i < 3; i++) {
            System.gc();
        }
        source.firePropertyChange("count", 1, 2);
        // The single event reaches the listener through each relay, so its new value 2 is heard
        // twice, and both relays stay registered.
        assertEquals(Arrays.asList(2, 2), heard);
        assertEquals(2, source.getPropertyChangeListeners().length);
    }

    @Test
    public void wrapperExceptionsReportTheirConstructorMessage() {
        IOException cause = new IOException("disk full");
        // A message given to the constructor is reported as it is.
        assertEquals("copy failed", new WrapperRuntimeException_1_4("copy failed", cause).getMessage());
        // With only a cause, the message is the cause's toString, which joins its class name and
        // its message.
        assertEquals(cause.toString(), new WrapperRuntimeException_1_4(cause).getMessage());
        // wrap creates an exception whose message is the one passed in.
        assertEquals("later", WrapperRuntimeException.wrap("later", cause).getMessage());
    }
}
