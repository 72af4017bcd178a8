package com.zendazo.util;

import static com.zendazo.TestSupport.findAll;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.zendazo.xmog.java.reflect.NotClasspathEntryException;

import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import jakarta.mail.internet.MimeMessage;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class DefectReportTest {

    /**
     * The root cause shared by the tests is built in this class's static initializer, so its stack
     * trace holds frames of this class; the mailed body is checked for those frames.
     */
    private static final IOException CAUSE = new IOException("disk full");

    /**
     * JUnit creates a new instance for each test, so this stays null unless the test starts
     * GreenMail, and the After method then skips stopping it.
     */
    private GreenMail mail;

    @BeforeClass
    public static void settings() {
        System.setProperty("com.zendazo.xmog.userEmail", "user@example.test");
        System.setProperty("com.zendazo.xmog.smtpServer", "127.0.0.1");
    }

    @After
    public void closeWindowsAndServer() throws Exception {
        // Disposes the windows on the event thread and waits, so no window outlives the test.
        SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
        if (mail != null) {
            mail.stop();
        }
    }

    private void startMailServer() {
        mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
    }

    private static Throwable nested() {
        // A chain of five throwables, from NotClasspathEntryException down to CAUSE, so the viewer
        // reports four nested exceptions and lists five entries.
        return new NotClasspathEntryException("/no/such.jar", new RemoteException("remote call",
                new ExceptionInInitializerError(new InvocationTargetException(CAUSE))));
    }

    private static JDialog dialog(String title) throws Exception {
        // Polls up to 200 times, 50 ms apart, for about ten seconds in all, because another thread
        // opens the dialog and it may not be showing yet.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog " + title);
    }

    private static void click(Container c, String text) throws Exception {
        for (AbstractButton b : findAll(c, AbstractButton.class)) {
            if (text.equals(b.getText())) {
                // invokeLater, not invokeAndWait: a click that opens a modal dialog does not
                // return until that dialog closes, and the test thread has to stay free to find
                // and answer it.
                SwingUtilities.invokeLater(b::doClick);
                return;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /** Types the description into the description dialog and presses OK. */
    private static void describe(String title, String text) throws Exception {
        JDialog d = dialog(title);
        // The text is set on the event thread, and the call waits for it, before OK is clicked, so
        // the dialog holds the text when it closes.
        SwingUtilities.invokeAndWait(() -> findAll(d, JTextArea.class).get(0).setText(text));
        click(d, "OK");
    }

    private static Thread inBackground(Runnable r) {
        // handleStackTrace and sendFeedback block while their modal dialogs are up, so they run on
        // this thread while the test thread answers the dialogs.
        Thread t = new Thread(r);
        t.start();
        return t;
    }

    @Test
    public void viewerShowsTheChainAndMailsTheReport() throws Exception {
        startMailServer();
        // view(true) returns while the dialog is showing, since the same thread goes on to look
        // the dialog up.
        new ExceptionViewer(nested(), "Caught during drop").view(true);
        JDialog viewer = dialog("An error occurred");
        List<String> labels = new ArrayList<>();
        findAll(viewer, JLabel.class).forEach(l -> labels.add(l.getText()));
        assertTrue(labels.toString(), labels.contains("Caught during drop"));
        assertTrue(labels.toString(), labels.contains("This exception was thrown (with 4 nested exception(s)):"));
        JComboBox<?> combo = findAll(viewer, JComboBox.class).get(0);
        JTextArea trace = findAll(viewer, JTextArea.class).get(0);
        assertEquals(5, combo.getItemCount());
        assertTrue(trace.getText(), trace.getText().startsWith(NotClasspathEntryException.class.getName() + ": /no/such.jar"));
        // Index 4 is the last link, CAUSE, and selecting it replaces the trace text with that
        // exception's trace.
        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(4));
        assertTrue(trace.getText(), trace.getText().startsWith("java.io.IOException: disk full"));

        // Submitting opens the description dialog, and the mail is sent once that dialog's OK is
        // pressed.
        click(viewer, "Submit software defect report");
        describe("Software Defect Report", "I pressed the button");
        // Waits up to 20 seconds for one message to arrive.
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("user@example.test", m.getFrom()[0].toString());
        assertEquals("exception-bug@support.example", m.getAllRecipients()[0].toString());
        assertEquals("stack trace", m.getSubject());
        String body = GreenMailUtil.getBody(m);
        assertTrue(body, body.contains("I pressed the button"));
        assertTrue(body, body.contains("java.io.IOException: disk full"));
        // A frame of this class shows that CAUSE's own stack trace went into the body, not just
        // its message.
        assertTrue(body, body.contains("at " + DefectReportTest.class.getName()));
    }

    @Test
    public void eachEntryShowsAndPicksItsOwnException() throws Exception {
        // The outer and innermost exceptions both carry the message same, and the two outer ones
        // share a class, so entries look alike; selecting an index still has to show that index's
        // exception.
        new ExceptionViewer(new InvocationTargetException(new InvocationTargetException(new IllegalStateException("same")), "same")).view(true);
        JDialog viewer = dialog("An error occurred");
        JComboBox<?> combo = findAll(viewer, JComboBox.class).get(0);
        JTextArea trace = findAll(viewer, JTextArea.class).get(0);
        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(1));
        assertTrue(String.valueOf(combo.getItemAt(1)).startsWith(InvocationTargetException.class.getName()));
        // The middle InvocationTargetException has no message, so the first line of its trace is
        // the bare class name.
        assertEquals(InvocationTargetException.class.getName(), trace.getText().split("\\R")[0]);
        SwingUtilities.invokeAndWait(() -> combo.setSelectedIndex(2));
        assertTrue(trace.getText(), trace.getText().startsWith("java.lang.IllegalStateException: same"));
    }

    @Test
    public void unsentReportIsWrittenToAFileThatTheUserIsTold() throws Exception {
        // No mail server is started in this test, so sending fails and the Mailer falls back to
        // writing a file.
        Thread t = inBackground(() -> Mailer.getInstance().handleStackTrace(new ArrayList<>(Arrays.asList(CAUSE))));
        describe("Software Defect Report", "no server here");
        JDialog told = dialog("Please send file");
        String msg = (String) findAll(told, JOptionPane.class).get(0).getMessage();
        // Takes the first absolute path ending in .txt from the message as the report file.
        Matcher path = Pattern.compile("(/\\S+\\.txt)").matcher(msg);
        assertTrue(msg, path.find());
        assertTrue(msg, msg.contains("exception-bug@support.example"));
        String report = new String(Files.readAllBytes(new File(path.group(1)).toPath()));
        assertTrue(report, report.contains("no server here"));
        assertTrue(report, report.contains("java.io.IOException: disk full"));
        click(told, "OK");
        // Pressing OK on the notice has to let handleStackTrace return within 20 seconds.
        t.join(20000);
        assertFalse(t.isAlive());
    }

    /** Answers one client as a mail server that knows no such recipient. */
    private static void refuseRecipient(ServerSocket server) {
        // Serves one connection: a 220 greeting, then one reply for each line read, 550 for any
        // RCPT command and 250 for anything else, flushed after each line.
        try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
            Writer out = new OutputStreamWriter(s.getOutputStream());
            out.write("220 ready\r\n");
            out.flush();
            // The loop ends when the client closes the connection and readLine returns null; an
            // IOException ends the exchange as well.
            for (String line; (line = in.readLine()) != null; out.flush()) {
                out.write(line.startsWith("RCPT") ? "550 no such user\r\n" : "250 ok\r\n");
            }
        } catch (IOException e) {
        }
    }

    @Test
    public void refusedRecipientWritesTheReportToAFile() throws Exception {
        // Binds the same address and port the Mailer sends to, with a backlog of one, because only
        // one client is expected.
        try (ServerSocket server = new ServerSocket(25, 1, InetAddress.getByName("127.0.0.1"))) {
            // The server thread is never joined; closing the socket at the end of the try makes an
            // accept that is still waiting throw, and refuseRecipient swallows that exception.
            inBackground(() -> refuseRecipient(server));
            Thread t = inBackground(() -> Mailer.getInstance().handleStackTrace(new ArrayList<>(Arrays.asList(CAUSE))));
            // A recipient refused with 550 also ends in the file fallback, so the same notice
            // naming the bug address appears.
            describe("Software Defect Report", "refused");
            JDialog told = dialog("Please send file");
            String msg = (String) findAll(told, JOptionPane.class).get(0).getMessage();
            assertTrue(msg, msg.contains("exception-bug@support.example"));
            click(told, "OK");
            t.join(20000);
            assertFalse(t.isAlive());
        }
    }

    @Test
    public void cancelledDescriptionSendsNothing() throws Exception {
        startMailServer();
        Thread t = inBackground(() -> Mailer.getInstance().handleStackTrace(new ArrayList<>(Arrays.asList(CAUSE))));
        // Cancelling the description dialog has to end the handler without sending anything.
        click(dialog("Software Defect Report"), "Cancel");
        t.join(20000);
        assertFalse(t.isAlive());
        // The message count is checked only after the handler thread has ended.
        assertEquals(0, mail.getReceivedMessages().length);
    }

    @Test
    public void feedbackIsMailedToTheInfoAddress() throws Exception {
        startMailServer();
        // Feedback goes through the same description dialog as a defect report, under the title
        // Feedback.
        Thread t = inBackground(() -> Mailer.getInstance().sendFeedback());
        describe("Feedback", "works well");
        assertTrue(mail.waitForIncomingEmail(20000, 1));
        MimeMessage m = mail.getReceivedMessages()[0];
        assertEquals("info@support.example", m.getAllRecipients()[0].toString());
        assertEquals("Feedback", m.getSubject());
        assertTrue(GreenMailUtil.getBody(m).contains("works well"));
        t.join(20000);
    }

    @Test
    public void dumpWritesTheChainToAFile() throws Exception {
        // dump writes the whole chain without showing any dialog and returns the path of the file
        // it wrote.
        String path = new ExceptionViewer(nested()).dump();
        String report = new String(Files.readAllBytes(new File(path).toPath()));
        // The top exception's localized message appears in the report under its own label.
        assertTrue(report, report.contains("The localized message: /no/such.jar"));
        assertTrue(report, report.contains("java.io.IOException: disk full"));
        // The report file is removed so that repeated runs leave nothing behind.
        new File(path).delete();
    }
}
