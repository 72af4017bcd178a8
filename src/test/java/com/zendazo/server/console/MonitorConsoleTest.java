/*
 * Checks the monitor console's GUI against a server running in this JVM. Before each test, a
 * console is opened through main in connect mode, picked out from the open frames, and the test
 * waits until it is connected. After each test, the client sessions are closed and the console is
 * disconnected and disposed on the event thread. Swing state is read through onEdt and waitFor,
 * and components are found by type, name or button text. Stop mode and command-line errors run the
 * console in forked JVMs through runConsole.
 */
package com.zendazo.server.console;

import static com.zendazo.TestSupport.findAll;
import static com.zendazo.TestSupport.onEdt;
import static com.zendazo.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.zendazo.TestSupport;
import com.zendazo.server.ClientSession;
import com.zendazo.server.IRuntimeStats;
import com.zendazo.server.JavaClient;
import com.zendazo.server.JavaServer;
import com.zendazo.server.ServerSession;
import com.zendazo.server.ServerStats;
import com.zendazo.server.SessionStats;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.management.remote.JMXConnector;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.table.JTableHeader;
import modelobjects.framework.swing.MessagePane;
import modelobjects.util.swing.ModelListTableModel;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The console's jobs against a JavaServer in this JVM (stop mode and errors in forked JVMs). */
public class MonitorConsoleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set afresh for each test: server and console by the Before method, clients by
     * connectClients, consoleOutput by runConsole.
     */
    private JavaServer server;
    private MonitorConsole console;
    private final List<ServerSession> clients = new ArrayList<>();
    private String consoleOutput;

    @Before
    public void connectConsole() throws Exception {
        server = TestSupport.startServer(tmp.getRoot());
        // A level other than INFO, which the console falls back to when it cannot read the level.
        server.setJmxLogLevel(Level.CONFIG);
        // main does not return the frame, so it is found among all frames. isDisplayable skips
        // consoles already disposed by earlier tests in this JVM; if several match, the last one
        // is used.
        MonitorConsole.main(new String[] {"connect", "-server", "localhost:" + server.getPortNumber()});
        for (Frame frame : Frame.getFrames()) {
            if (frame instanceof MonitorConsole && frame.isDisplayable()) {
                console = (MonitorConsole) frame;
            }
        }
        waitUntilConnected();
    }

    @After
    public void closeConsole() throws Exception {
        // Client sessions are closed first, then the console is disconnected before it is
        // disposed.
        for (ServerSession client : clients) {
            client.closeSession(null);
        }
        onEdt(() -> {
            console.disconnectAction.actionPerformed(null);
            console.dispose();
            return null;
        });
    }

    @Test(timeout = 120000)
    public void connectFillsServerLogAndShowsServerLevel() throws Exception {
        // The record is logged in this JVM and has to reach the console's pane through its
        // connection to the server.
        Logger.getLogger(JavaServer.LOGGER_SUBSYSTEM).info("hello-console");
        waitFor("server log in pane", () -> messagePane().getText().contains("hello-console"));
        assertEquals(Level.CONFIG, onEdt(() -> console.logLevelSelector.getSelectedItem()));
        waitFor("Connected", () -> "Connected".equals(label("statusField0").getText()));
    }

    @Test(timeout = 120000)
    public void statsTableShowsCombinedServerAndSessionRows() throws Exception {
        int sessionId = connectClients(1).get(0);
        // The table fills asynchronously from server reports, so the row is polled for.
        waitFor("one session row", () -> sessionIds().size() == 1 && sessionIds().get(0) == sessionId);
        onEdt(() -> {
            // Rows are ordered combined row first, server row second, then session rows.
            ModelListTableModel model = console.statusTable.getModelListTableModel();
            assertTrue(model.getRowModel(0) instanceof CombinedServerStats);
            assertTrue(model.getRowModel(1) instanceof ServerStats);
            // The combined row shows its servers' start time, not its own creation.
            assertEquals(server.getServerStats().getStartTime(), model.getValueAt(0, 2));
            // Column 2 holds the start time; the combined row must match the single server row's
            // value.
            assertEquals(model.getValueAt(1, 2), model.getValueAt(0, 2));
            return null;
        });
    }

    @Test(timeout = 120000)
    public void selectingSessionShowsDetailsAndFocusesItOnServer() throws Exception {
        int sessionId = connectClients(1).get(0);
        waitFor("session row", () -> sessionIds().size() == 1 && sessionIds().get(0) == sessionId);
        // Row 2 is the only session row; its name is taken on the event thread for the detail
        // label check.
        String name = onEdt(() -> select(2).getName());
        waitFor("server focus", () -> server.getServerStats().getFocusSessionId() == sessionId);
        waitFor("details", () -> console.serverStatsPanel.detailLabel.getText().endsWith(name));

        // A lost connection fails clearing the old focus; the new focus is still kept.
        ((JMXConnector) console.jmxConnectors.get("localhost:" + server.getPortNumber())).close();
        // Selecting the combined row after the connection is closed must still return it and make
        // it the focus.
        assertTrue(onEdt(() -> select(0)) instanceof CombinedServerStats);
        assertTrue(onEdt(() -> console.focusedStats) instanceof CombinedServerStats);
    }

    @Test(timeout = 120000)
    public void closeSessionRemovesRowAtOnce() throws Exception {
        int sessionId = connectClients(1).get(0);
        waitFor("session row", () -> sessionIds().size() == 1 && sessionIds().get(0) == sessionId);
        onEdt(() -> {
            select(2);
            // doClick runs the action synchronously on this thread, so the check right after shows
            // the row is gone before the server confirms the close.
            button("Close Session...").doClick();
            assertTrue(sessionIds().isEmpty());
            return null;
        });
        // The server side of the close is confirmed separately by polling.
        waitFor("session closed on server", () -> server.getActiveSessions().length == 0);
    }

    @Test(timeout = 120000)
    public void logLevelChoiceReachesServer() throws Exception {
        onEdt(() -> {
            // Only the combo box is changed; the new level must then appear on the server.
            console.logLevelSelector.setSelectedItem(Level.FINE);
            return null;
        });
        waitFor("server level FINE", () -> Level.FINE.equals(server.getJmxLogLevel()));
    }

    @Test(timeout = 120000)
    public void maxMessagesAndClearActOnPane() throws Exception {
        onEdt(() -> {
            // Caps the pane at 10 messages.
            console.maxMsgsSpinner.setValue(10);
            return null;
        });
        // Logs 30 messages; once tick-29 is shown, only the last ten, tick-20 to tick-29, should
        // remain, so tick-19 must be gone.
        for (int i = 0; i < 30; i++) {
            Logger.getLogger(JavaServer.LOGGER_SUBSYSTEM).info("tick-" + i + ".");
        }
        waitFor("last message", () -> messagePane().getText().contains("tick-29."));
        onEdt(() -> {
            assertFalse(messagePane().getText().contains("tick-19."));
            button("Clear").doClick();
            // Clear must leave the pane's text empty.
            assertEquals("", messagePane().getText());
            return null;
        });
    }

    @Test(timeout = 180000)
    public void disconnectAndReconnect() throws Exception {
        int sessionId = connectClients(1).get(0);
        waitFor("session row", () -> sessionIds().size() == 1 && sessionIds().get(0) == sessionId);
        // A session row is selected before disconnecting.
        onEdt(() -> select(2));
        onEdt(() -> {
            console.disconnectAction.actionPerformed(null);
            return null;
        });
        waitFor("Disconnected", () -> "Disconnected".equals(label("statusField0").getText()));
        // Disconnecting must empty both the connection map and the connector map.
        assertTrue(console.jmxServerConnections.isEmpty() && console.jmxConnectors.isEmpty());
        // Shutting down the server row that stays: nothing to call, the row stays.
        onEdt(() -> {
            select(1);
            button("Shutdown Server...").doClick();
            return null;
        });
        // The server row is still present and still a ServerStats after the shutdown attempt.
        assertTrue(onEdt(() -> select(1)) instanceof ServerStats);

        // Reconnecting more than 10 s after the last report: a watcher tick before the first new
        // report must not take it for a lost connection.
        Thread.sleep(11000);
        onEdt(() -> {
            // Connecting uses initialServerPort, so it is pointed at this test's server.
            console.initialServerPort = server.getPortNumber();
            console.connectAction.actionPerformed(null);
            // Running a watcher tick right after connect puts it before the first new report, the
            // case the comment above describes.
            console.new NotifyWatcherAction().actionPerformed(null);
            return null;
        });
        waitUntilConnected();
        waitFor("session row again", () -> sessionIds().size() == 1 && sessionIds().get(0) == sessionId);
        // The notification watcher must be running again after reconnecting.
        assertTrue(console.notifyWatcher.isRunning());
    }

    @Test(timeout = 120000)
    public void headerClickSortsSessionsKeepingTreeOrder() throws Exception {
        connectClients(2);
        waitFor("two session rows", () -> sessionIds().size() == 2);
        onEdt(() -> {
            ModelListTableModel model = console.statusTable.getModelListTableModel();
            JTableHeader header = console.statusTable.getTableHeader();
            // The click targets the middle of column 0's header cell.
            Rectangle cell = header.getHeaderRect(0);
            // The rows start sorted by name; a click reverses that, a second click restores it.
            for (int order : new int[] {1, -1}) {
                // Dispatching the click directly on the event thread sorts the table at once.
                header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
                        cell.x + cell.width / 2, cell.y + cell.height / 2, 1, false));
                assertTrue(model.getRowModel(0) instanceof CombinedServerStats);
                assertTrue(model.getRowModel(1) instanceof ServerStats);
                // Rows 2 and 3 are the two session rows; order 1 means their names are reversed
                // after the first click, and -1 means ascending order after the second.
                String first = ((IRuntimeStats) model.getRowModel(2)).getName();
                String second = ((IRuntimeStats) model.getRowModel(3)).getName();
                assertEquals(order, Integer.signum(first.compareTo(second)));
            }
            return null;
        });
    }

    @Test(timeout = 180000)
    public void stopModeShutsDownForkedServerAndExits() throws Exception {
        int port = TestSupport.freePort();
        Process forkedServer = TestSupport.fork(tmp.getRoot(), JavaServer.class.getName(),
                tmp.getRoot().getPath(), "" + port, "" + TestSupport.freePort());
        try {
            assertNotNull(TestSupport.waitForLine(forkedServer, "READY:"));
            // The console's stop mode aims at the forked server's port and must exit with status
            // 0.
            assertEquals(0, runConsole("stop", "-server", "" + port));
            // Reads the server's output to its end before waiting for it to exit.
            TestSupport.waitForLine(forkedServer, "\0");
            assertTrue(forkedServer.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, forkedServer.exitValue());
        } finally {
            forkedServer.destroyForcibly();
        }
    }

    @Test(timeout = 180000)
    public void usageErrorOrNoServerExitsWithStatus1() throws Exception {
        // An unknown option, -port, must print the usage text and exit with status 1.
        assertEquals(1, runConsole("connect", "-port", "1"));
        assertTrue(consoleOutput, consoleOutput.startsWith("Usage:"));
        // Nothing listens on a fresh free port, so stopping must fail with status 1 and no
        // uncaught exception trace.
        assertEquals(1, runConsole("stop", "-server", "" + TestSupport.freePort()));
        assertFalse(consoleOutput, consoleOutput.contains("Exception in thread"));
    }

    /** Runs the console in a forked JVM and returns its exit status; its output is kept. */
    private int runConsole(String... args) throws Exception {
        // The command is the console's main class followed by args.
        String[] command = new String[args.length + 1];
        command[0] = MonitorConsole.class.getName();
        System.arraycopy(args, 0, command, 1, args.length);
        Process p = TestSupport.fork(tmp.getRoot(), command);
        try {
            // All output is read until the stream ends before waitFor is called, decoded with the
            // platform charset.
            consoleOutput = new String(p.getInputStream().readAllBytes());
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            return p.exitValue();
        } finally {
            p.destroyForcibly();
        }
    }

    /** Signs on clients and returns their session ids, once the console's own session has ended. */
    private List<Integer> connectClients(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            JavaClient client = new JavaClient("127.0.0.1", server.getPortNumber(), Logger.getLogger(JavaClient.LOGGER_SUBSYSTEM));
            client.connect(true, false);
            clients.add(client.getServerSession());
        }
        // Waiting for exactly count sessions means the console's own session has already ended;
        // the ids come in the server's order.
        waitFor("client sessions", () -> server.getActiveSessions().length == count);
        List<Integer> ids = new ArrayList<>();
        for (ClientSession session : server.getActiveSessions()) {
            ids.add(session.getSessionId());
        }
        return ids;
    }

    /** Connected, with the stats table filled and the level setter started by connecting done. */
    private void waitUntilConnected() throws Exception {
        // Connected status, at least the combined and server rows, and no running
        // LogLevelSetterThread, so the level set during connection cannot overwrite later choices.
        waitFor("connected", () -> "Connected".equals(label("statusField0").getText())
                && console.statusTable.getRowCount() >= 2
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof MonitorConsole.LogLevelSetterThread));
    }

    private List<Integer> sessionIds() {
        // Collects only session rows, in the table's current order.
        List<Integer> ids = new ArrayList<>();
        ModelListTableModel model = console.statusTable.getModelListTableModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            if (model.getRowModel(i) instanceof SessionStats) {
                ids.add(((SessionStats) model.getRowModel(i)).getId());
            }
        }
        return ids;
    }

    private IRuntimeStats select(int row) {
        // Selecting the row triggers the console's selection handling; the row model is read at
        // the same index.
        console.statusTable.setRowSelectionInterval(row, row);
        return (IRuntimeStats) console.statusTable.getModelListTableModel().getRowModel(row);
    }

    private MessagePane messagePane() {
        return find(console, MessagePane.class, null);
    }

    private JLabel label(String name) {
        return find(console, JLabel.class, name);
    }

    private JButton button(String text) {
        // Returns the first button in tree order whose text matches exactly, or null if none does.
        for (JButton b : findAll(console, JButton.class)) {
            if (text.equals(b.getText())) {
                return b;
            }
        }
        return null;
    }

    /**
     * A null name matches the first component of the type; otherwise the first with that exact
     * name; null if none matches.
     */
    private static <T extends Component> T find(Container root, Class<T> type, String name) {
        for (T c : findAll(root, type)) {
            if (name == null || name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }
}
