/*
 * Drives the built installer jar from start to end. Silent installs read a responses file naming
 * targetDir, and sometimes a properties file choosing the install class, the resource and the
 * screens; they exit with 0 or 1, which the tests check together with the files left in the
 * target. For a GUI test, the test JVM passes a mode word to this class's main in the fork. Main
 * starts the installer, finds its frame and steps through the screens: it waits for each screen's
 * exact class, sets fields and clicks buttons on the event thread, and answers modal dialogs by
 * their title.
 */
package com.zendazo.util.install;

import static com.zendazo.TestSupport.findAll;
import static com.zendazo.TestSupport.onEdt;
import static com.zendazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.util.SystemInspector;

import java.awt.Container;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The built installer, target/javaserver-installer.jar, run silently and through its GUI. Each
 * install runs in a forked JVM, since Setup ends with System.exit; the GUI runs are driven by this
 * class's main in that JVM, through the shell's buttons and the screens' components.
 */
public class InstallerIT {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Resolved against the working directory, so the tests run from the folder whose target holds
     * the built jar; the absolute form stays valid in forks that start in the temporary folder.
     */
    private static final String JAR = new File("target/javaserver-installer.jar").getAbsolutePath();

    @Test
    public void silentInstallUnpacksTheDistribution() throws Exception {
        // The space in the folder name carries a path with a space through the responses file and
        // the unpacking.
        File dest = new File(tmp.getRoot(), "java server");
        File responses = write("responses.properties", "targetDir=" + dest);
        // Headless mode with -s runs without any window, and exit status 0 means the install
        // succeeded.
        assertEquals(0, run("-Djava.awt.headless=true", "-cp", JAR, Setup.class.getName(), "-s", responses.getPath()));
        assertInstalled(dest);
    }

    @Test
    public void silentInstallWithoutTargetDirFails() throws Exception {
        // An empty responses file gives no targetDir, so Setup exits with status 1.
        File responses = write("responses.properties", "");
        assertEquals(1, run("-Djava.awt.headless=true", "-cp", JAR, Setup.class.getName(), "-s", responses.getPath()));
    }

    @Test
    public void tarGzPayloadLeavesOnlyItsContents() throws Exception {
        File content = tmp.newFolder("content");
        write("content/notes.txt", "release notes");
        File payload = tmp.newFolder("payload");
        // The system tar builds an archive holding only notes.txt at its root; the payload folder
        // later goes on the class path, where the installer finds payload.tar.gz as a resource.
        Process tar = new ProcessBuilder("tar", "czf", new File(payload, "payload.tar.gz").getPath(), "-C", content.getPath(), "notes.txt").start();
        assertEquals(0, tar.waitFor());
        // Chooses DefaultInstall and its resource, plus one Directory screen that stores targetDir
        // and may create it; write puts each string on a line of its own.
        File props = write("test.properties",
            "com.zendazo.util.install.install=com.zendazo.util.install.DefaultInstall",
            "com.zendazo.util.install.DefaultInstall.resourceName=payload.tar.gz",
            "com.zendazo.util.install.screen0=com.zendazo.util.install.Directory",
            "com.zendazo.util.install.screen0.name=Directory",
            "Directory.propertyName=targetDir",
            "Directory.create=true");
        // Neither dest nor its parent with the space exists yet, so the install has to create
        // them.
        File dest = new File(tmp.getRoot(), "with space/dest");
        File responses = write("responses.properties", "targetDir=" + dest);
        assertEquals(0, run("-Djava.awt.headless=true", "-cp", JAR + File.pathSeparator + payload, Setup.class.getName(),
            "-s", responses.getPath(), "-p", props.getPath()));
        // Only notes.txt remains, so the archive itself is not left in dest after it is unpacked.
        assertEquals(Arrays.asList("notes.txt"), Arrays.asList(dest.list()));
    }

    @Test
    public void silentInstallShellConfiguredInThePropertiesReadsTheResponses() throws Exception {
        File dest = new File(tmp.getRoot(), "dest");
        // The shell class is named in the properties here, while the responses given with -s still
        // decide the target.
        assertEquals(0, installPayload("javaserver.zip", dest, "com.zendazo.util.install.shell=com.zendazo.util.install.SilentInstallShell"));
        assertInstalled(dest);
    }

    @Test
    public void silentInstallWithoutAJdkOfTheMinimumFails() throws Exception {
        // Asks for a JDK one feature release newer than the running one, so no JDK qualifies and
        // the install exits with 1.
        assertEquals(1, installPayload("javaserver.zip", new File(tmp.getRoot(), "dest"),
            "com.zendazo.util.install.screen1=com.zendazo.util.install.JDK",
            "com.zendazo.util.install.screen1.name=JDK",
            "JDK.minimum=" + (Runtime.version().feature() + 1)));
    }

    @Test
    public void zipPayloadWithoutDirectoryEntriesIsUnpacked() throws Exception {
        // Writes a file entry with no docs/ directory entry, so the installer has to create docs
        // itself.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(tmp.newFolder("payload"), "payload.zip")))) {
            zip.putNextEntry(new ZipEntry("docs/notes.txt"));
            zip.write("release notes".getBytes("UTF-8"));
        }
        File dest = new File(tmp.getRoot(), "dest");
        assertEquals(0, installPayload("payload.zip", dest));
        assertEquals("release notes", new String(Files.readAllBytes(new File(dest, "docs/notes.txt").toPath()), "UTF-8"));
    }

    @Test
    public void archivePayloadThatCannotBeCopiedOrUnpackedFails() throws Exception {
        // First the resource is in neither the jar nor the class path, so it cannot be copied.
        // Then an empty file under that name, with gzip marked as missing through noGzip, cannot
        // be unpacked. Both runs exit with 1.
        assertEquals(1, installPayload("missing.tar.gz", new File(tmp.getRoot(), "dest")));
        File payload = tmp.newFolder("payload");
        Files.write(new File(payload, "payload.tar.gz").toPath(), new byte[0]);
        assertEquals(1, installPayload("payload.tar.gz", new File(tmp.getRoot(), "dest2"), "noGzip"));
    }

    @Test
    public void guiInstallThroughAllScreens() throws Exception {
        File dest = new File(tmp.getRoot(), "gui dest");
        // Status 0 here comes from the installer's Finish, since main returns from the flow mode
        // without exiting.
        assertEquals(0, gui("flow", dest.getPath()));
        assertInstalled(dest);
    }

    @Test
    public void closingTheWindowAndAnsweringNoKeepsIt() throws Exception {
        // Status 0 comes from main after close's checks pass; a failed check exits with 2.
        assertEquals(0, gui("close"));
    }

    @Test
    public void fileJvmCheckBoxWelcomeAndRelNotesScreens() throws Exception {
        // Five screens in order: Welcome, File, JVM, a CheckBox named Option that stores option
        // and starts unchecked, and RelNotes, which starts checked; the title checked in screens()
        // contains the short app name.
        File props = write("screens.properties",
            "com.zendazo.util.install.install=com.zendazo.util.install.DefaultInstall",
            "com.zendazo.util.install.appname.short=JavaServer",
            "com.zendazo.util.install.screen0=com.zendazo.util.install.Welcome",
            "com.zendazo.util.install.screen1=com.zendazo.util.install.File",
            "com.zendazo.util.install.screen1.name=File",
            "com.zendazo.util.install.screen2=com.zendazo.util.install.JVM",
            "com.zendazo.util.install.screen2.name=JVM",
            "JVM.propertyName=jvm",
            "com.zendazo.util.install.screen3=com.zendazo.util.install.CheckBox",
            "com.zendazo.util.install.screen3.name=Option",
            "Option.selection=false",
            "Option.default=false",
            "Option.propertyName=option",
            "com.zendazo.util.install.screen4=com.zendazo.util.install.RelNotes",
            "com.zendazo.util.install.screen4.name=RelNotes",
            "RelNotes.selection=true",
            "RelNotes.default=true");
        assertEquals(0, gui("screens", props.getPath()));
    }

    @Test
    public void defaultInstallShellMainInstallsThroughAllScreens() throws Exception {
        File dest = new File(tmp.getRoot(), "shell dest");
        assertEquals(0, gui("shellMain", dest.getPath()));
        assertInstalled(dest);
    }

    @Test
    public void screenWithoutButtonPropertiesShowsOnlyThoseAskedAndDropsTheKeys() throws Exception {
        // Plain's keys, built from its name and GUIInstallShell.CANCEL, ask only for Cancel, both
        // required and enabled; the nested class is named by its binary name, with the $.
        File props = write("plain.properties",
            "com.zendazo.util.install.install=com.zendazo.util.install.DefaultInstall",
            "com.zendazo.util.install.screen0=com.zendazo.util.install.Splash",
            "com.zendazo.util.install.screen0.name=Splash",
            "com.zendazo.util.install.screen1=" + InstallerIT.class.getName() + "$Plain",
            "com.zendazo.util.install.screen1.name=Plain",
            "Plain" + GUIInstallShell.CANCEL + ".required=true",
            "Plain" + GUIInstallShell.CANCEL + ".enabled=true");
        assertEquals(0, gui("plain", props.getPath()));
    }

    // ---- the GUI runs, in the forked JVM ----

    public static void main(String[] args) {
        // Every mode runs in a JVM of its own; any throwable, a failed assertion included, becomes
        // status 2, which differs from the installer's own 0 and 1.
        try {
            if (args[0].equals("flow") || args[0].equals("shellMain")) {
                // press only queues the Finish click, so flow returns before the install is done;
                // returning here instead of calling System.exit(0) lets the install run to its end
                // and set the status itself.
                flow(args[0], args[1]);
                return; // Finish ends the JVM
            }
            if (args[0].equals("noGzip")) {
                // Set before Setup.main so that the install sees gzip as unsupported; the
                // remaining arguments are Setup's -s and -p options.
                SystemInspector.SUPPORTS_CMD_gzip = false; // as on a host without gzip
                Setup.main(Arrays.copyOfRange(args, 1, args.length));
                return; // the install ends the JVM
            }
            if (args[0].equals("close")) {
                close();
            } else if (args[0].equals("plain")) {
                plain(args[1]);
            } else {
                screens(args[1]);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(2);
        }
        // Reached after close, plain or screens, whose shown frame would otherwise keep the JVM
        // running.
        System.exit(0);
    }

    /**
     * Started by Setup's main, or by DefaultInstallShell's for shellMain: Splash, License Yes,
     * Directory (empty, then typed), JDK (found, empty, found), Finish.
     */
    static void flow(String main, String dest) throws Exception {
        if (main.equals("shellMain")) {
            DefaultInstallShell.main(new String[0]);
        } else {
            Setup.main(new String[0]);
        }
        // shell() waits until the frame shows, since the installer builds it on its own.
        DefaultInstallShell s = shell();
        press(s, SplashScreen.class, GUIInstallShell.NEXT);
        press(s, LicenseScreen.class, GUIInstallShell.YES);

        JTextField dir = field(s, DirectoryScreen.class, JTextField.class);
        // An empty path: Next asks whether to create the directory, and after Yes an error dialog
        // follows, while the Directory screen stays current.
        type(dir, "");
        press(s, DirectoryScreen.class, GUIInstallShell.NEXT);
        answer("Create Directory", "Yes");
        answer("An Error Occured", "OK");
        assertTrue(onEdt(() -> s.getCurrentScreen().getClass() == DirectoryScreen.class));
        type(dir, dest);
        press(s, DirectoryScreen.class, GUIInstallShell.NEXT);
        answer("Create Directory", "Yes");

        JTextField jdk = field(s, JDKScreen.class, JTextField.class);
        // The JDK screen comes up already filled with a JDK it found, which has to be at least 17.
        String found = onEdt(() -> jdk.getText());
        assertTrue(found, SystemInspector.isAtLeastJDK(found, "17"));
        type(jdk, "");
        // With the field empty, Finish is disabled; putting back the found path and pressing
        // Finish ends the install.
        assertFalse(onEdt(() -> s.getButton(GUIInstallShell.FINISH).isEnabled()));
        type(jdk, found);
        press(s, JDKScreen.class, GUIInstallShell.FINISH);
    }

    /** Closing the window asks "Do you want to exit?"; No leaves the window up. */
    static void close() throws Exception {
        Setup.main(new String[0]);
        DefaultInstallShell s = shell();
        // Posts the closing event through the system event queue, as a click on the window's close
        // box would, instead of calling a listener directly.
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(new WindowEvent(s, WindowEvent.WINDOW_CLOSING));
        // The exit confirmation comes up in a dialog titled Setup.
        answer("Setup", "No");
        assertTrue(onEdt(() -> s.isVisible()));
    }

    /** The test screens from -p: typed paths enable Next, and each screen saves its choice. */
    static void screens(String props) throws Exception {
        Setup.main(new String[] {"-p", props});
        DefaultInstallShell s = shell();
        assertEquals("Welcome to JavaServer Setup", onEdt(() -> s.getTitle()));
        press(s, WelcomeScreen.class, GUIInstallShell.NEXT);

        JTextField file = field(s, FileScreen.class, JTextField.class);
        // Next starts disabled while the File field is empty; typing a path to an existing file,
        // here the properties file itself, enables it.
        assertFalse(onEdt(() -> s.getButton(GUIInstallShell.NEXT).isEnabled()));
        type(file, props);
        press(s, FileScreen.class, GUIInstallShell.NEXT);

        JTextField jvm = field(s, JVMScreen.class, JTextField.class);
        // The properties file is not a JVM library, so Next stays disabled; the server libjvm.so
        // under java.home enables it.
        type(jvm, props);
        assertFalse(onEdt(() -> s.getButton(GUIInstallShell.NEXT).isEnabled()));
        String lib = System.getProperty("java.home") + "/lib/server/libjvm.so";
        type(jvm, lib);
        press(s, JVMScreen.class, GUIInstallShell.NEXT);

        JCheckBox option = field(s, CheckBoxScreen.class, JCheckBox.class);
        // Option starts unchecked, so one click stores TRUE under its propertyName.
        onEdt(() -> { option.doClick(); return null; });
        press(s, CheckBoxScreen.class, GUIInstallShell.NEXT);

        field(s, RelNotesScreen.class, JCheckBox.class);
        // RelNotes is the last screen, so Finish is shown and enabled in place of Next.
        assertTrue(onEdt(() -> s.getButton(GUIInstallShell.FINISH).isShowing() && s.getButton(GUIInstallShell.FINISH).isEnabled()));
        // File stores its path under its screen name plus .file, the others under their
        // propertyName, and RelNotes under AbstractInstall.VIEW_REL_NOTES.
        assertEquals(props, s.getSettings().get("File.file"));
        assertEquals(lib, s.getSettings().get("jvm"));
        assertEquals(Boolean.TRUE, s.getSettings().get("option"));
        assertEquals(Boolean.TRUE, s.getSettings().get(AbstractInstall.VIEW_REL_NOTES));
    }

    /**
     * Splash (Next), then a screen with AbstractInstallScreen's own button rules, whose properties
     * ask only for Cancel: no Previous or forward button, and no Left or Escape key from Splash.
     */
    static void plain(String props) throws Exception {
        Setup.main(new String[] {"-p", props});
        DefaultInstallShell s = shell();
        press(s, SplashScreen.class, GUIInstallShell.NEXT);
        field(s, PlainScreen.class, Component.class);
        InstallScreen plain = onEdt(() -> s.getCurrentScreen());
        assertTrue(plain.isButtonRequired(GUIInstallShell.CANCEL) && plain.isButtonEnabled(GUIInstallShell.CANCEL));
        assertFalse(plain.isButtonRequired(GUIInstallShell.PREV) || plain.isButtonEnabled(GUIInstallShell.NEXT));
        assertTrue(onEdt(() -> s.getButton(GUIInstallShell.CANCEL).isShowing() && !s.getButton(GUIInstallShell.PREV).isShowing()
            && !s.getButton(GUIInstallShell.FINISH).isShowing()));
        // No action is left bound to Left or Escape on the root pane after leaving Splash.
        for (int key : new int[] {KeyEvent.VK_LEFT, KeyEvent.VK_ESCAPE}) {
            assertNull(onEdt(() -> s.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(key, 0))));
        }
    }

    /** A screen that keeps AbstractInstallScreen's button rules. */
    public static class PlainScreen extends AbstractInstallScreen {
        public PlainScreen(String name) {
            super(name);
        }

        /**
         * Empty: the screen has no components and nothing to restore, so only
         * AbstractInstallScreen's defaults decide its buttons.
         */
        public void init() {
        }

        public void restore(HashMap map) {
        }
    }

    /** Waits for the screen of exactly this class, then presses the enabled button. */
    static void press(DefaultInstallShell s, Class<?> screen, String button) throws Exception {
        field(s, screen, Component.class);
        // Fails, with the button's name as the message, if the button is disabled, rather than
        // clicking it.
        assertTrue(button, onEdt(() -> s.getButton(button).isEnabled()));
        // invokeLater, not invokeAndWait: a modal dialog would block this thread until it closed,
        // so answer() could never run.
        SwingUtilities.invokeLater(() -> s.getButton(button).doClick()); // it may open a modal dialog
    }

    /** Waits for the screen of exactly this class and returns its first component of the type. */
    static <T> T field(DefaultInstallShell s, Class<?> screen, Class<T> type) throws Exception {
        // Compares the exact class, so a subclass of the screen does not match; the screen's
        // simple name labels the wait.
        waitFor(screen.getSimpleName(), () -> s.getCurrentScreen().getClass() == screen);
        // Reads the components on the event thread, and returns null when the screen has none of
        // that type.
        return onEdt(() -> find((Container)s.getCurrentScreen(), type));
    }

    static void type(JTextField field, String text) throws Exception {
        // Sets the text on the event thread and waits for it, so the next check sees the new text.
        onEdt(() -> { field.setText(text); return null; });
    }

    /** Presses the button of the visible dialog with that title, and waits for the dialog to close. */
    static void answer(String title, String button) throws Exception {
        waitFor(title, () -> dialog(title) != null);
        JDialog d = onEdt(() -> dialog(title));
        List<AbstractButton> buttons = onEdt(() -> findAll(d, AbstractButton.class));
        // get() throws if no button has that text; gui() starts the fork with English as the
        // language, so labels such as Yes and OK match.
        AbstractButton b = buttons.stream().filter(x -> button.equals(x.getText())).findFirst().get();
        SwingUtilities.invokeLater(b::doClick);
        // The next step starts only once the dialog is gone.
        waitFor(title + " closed", () -> !d.isShowing());
    }

    /**
     * Looks at every window of this JVM; only a showing JDialog with exactly that title matches,
     * so an earlier dialog with the same title that has closed is skipped.
     */
    static JDialog dialog(String title) {
        for (Window w : Window.getWindows()) {
            if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog)w).getTitle())) {
                return (JDialog)w;
            }
        }
        return null;
    }

    /** The visible installer frame. */
    static DefaultInstallShell shell() throws Exception {
        // Waits until a DefaultInstallShell frame is showing, then takes the first such frame.
        waitFor("installer frame", () -> Arrays.stream(Frame.getFrames()).anyMatch(f -> f instanceof DefaultInstallShell && f.isShowing()));
        return (DefaultInstallShell)Arrays.stream(Frame.getFrames()).filter(f -> f instanceof DefaultInstallShell && f.isShowing()).findFirst().get();
    }

    static <T> T find(Container c, Class<T> type) {
        List<T> all = findAll(c, type);
        // The first component of the type in findAll's order, or null if there is none.
        return all.isEmpty() ? null : all.get(0);
    }

    // ---- the test JVM's side ----

    /** Runs this class's main in a forked JVM with the installer jar first on the class path. */
    private int gui(String... args) throws Exception {
        // The English locale keeps the dialog titles and button labels matching the strings passed
        // to answer() and press().
        List<String> cmd = new ArrayList<>(Arrays.asList("-Duser.language=en",
            "-cp", JAR + File.pathSeparator + System.getProperty("java.class.path"), InstallerIT.class.getName()));
        cmd.addAll(Arrays.asList(args));
        return run(cmd.toArray(new String[0]));
    }

    /** Forks a JVM, copies its output to ours, and returns its exit status (within five minutes). */
    private int run(String... args) throws Exception {
        // The child starts in the temporary folder, and a separate thread copies its output so a
        // full pipe cannot hold it up.
        Process p = TestSupport.fork(tmp.getRoot(), args);
        Thread out = new Thread(() -> {
            try {
                p.getInputStream().transferTo(System.out);
            } catch (IOException e) {
            }
        });
        out.start();
        try {
            assertTrue("forked JVM timed out", p.waitFor(5, TimeUnit.MINUTES));
            // Joins after the wait so that all output has been copied before the status is
            // returned.
            out.join();
            return p.exitValue();
        } finally {
            // Kills the child in every case, a timeout included, so no installer JVM outlives the
            // test.
            p.destroyForcibly();
        }
    }

    /**
     * Installs the resource, from the installer jar or tmp/payload, silently into dest with a
     * Directory step and the more install properties; returns the exit status. With noGzip the
     * install runs as on a host without gzip.
     */
    private int installPayload(String resource, File dest, String... more) throws Exception {
        List<String> props = new ArrayList<>(Arrays.asList(
            "com.zendazo.util.install.install=com.zendazo.util.install.DefaultInstall",
            "com.zendazo.util.install.DefaultInstall.resourceName=" + resource,
            "com.zendazo.util.install.screen0=com.zendazo.util.install.Directory",
            "com.zendazo.util.install.screen0.name=Directory",
            "Directory.propertyName=targetDir",
            "Directory.create=true"));
        props.addAll(Arrays.asList(more));
        // noGzip is a flag, not a property line; remove takes it out of the list and reports
        // whether it was there.
        boolean noGzip = props.remove("noGzip");
        File propsFile = write("payload.properties", props.toArray(new String[0]));
        File responses = write("payload-responses.properties", "targetDir=" + dest);
        // The class path holds the jar, then tmp/payload for resources the tests make, then the
        // test classes so that this class's main can run for noGzip.
        List<String> cmd = new ArrayList<>(Arrays.asList("-Djava.awt.headless=true", "-cp", JAR + File.pathSeparator
            + new File(tmp.getRoot(), "payload") + File.pathSeparator + System.getProperty("java.class.path")));
        // With noGzip the fork runs this class's main, which clears the gzip flag and then calls
        // Setup.main with the same -s and -p arguments.
        cmd.addAll(noGzip ? Arrays.asList(InstallerIT.class.getName(), "noGzip") : Arrays.asList(Setup.class.getName()));
        cmd.addAll(Arrays.asList("-s", responses.getPath(), "-p", propsFile.getPath()));
        return run(cmd.toArray(new String[0]));
    }

    private File write(String name, String... lines) throws IOException {
        File f = new File(tmp.getRoot(), name);
        // Writes each string as one line, in UTF-8.
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    /** dest holds exactly the distribution: target/javaserver.jar and target/lib/*.jar. */
    private static void assertInstalled(File dest) throws IOException {
        // Expects javaserver.jar, lib, and lib/ plus each built jar's name; sorted to match the
        // sorted walk.
        List<String> expected = new ArrayList<>(Arrays.asList("javaserver.jar", "lib"));
        for (String jar : new File("target/lib").list()) {
            expected.add("lib/" + jar);
        }
        Collections.sort(expected);
        List<String> installed;
        try (Stream<java.nio.file.Path> paths = Files.walk(dest.toPath())) {
            // skip(1) drops dest itself, the walk's first element, and every other path becomes a
            // name relative to dest, such as lib/x.jar.
            installed = paths.skip(1).map(p -> dest.toPath().relativize(p).toString()).sorted().collect(Collectors.toList());
        }
        assertEquals(expected, installed);
        assertFalse(new File(dest, "META-INF").exists());
        for (String name : expected) {
            File f = new File("target", name);
            if (f.isFile()) {
                // mismatch returns -1 only for identical content; isFile skips directories such as
                // lib.
                assertEquals(name, -1, Files.mismatch(f.toPath(), new File(dest, name).toPath()));
            }
        }
    }
}
