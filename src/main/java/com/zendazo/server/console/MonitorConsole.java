/*
 * Swing console that connects over JMX to JavaServer processes on the local host, shows their log
 * records in a message pane, and shows periodic runtime statistics in a table and a detail form. A
 * connection takes two steps. First a remote call through JavaClient asks the server for its JMX
 * RMI service path. Then a JMX connector is opened and stored under "localhost:port" in
 * jmxConnectors and jmxServerConnections, which later actions look up by the key makeServerKey
 * builds from stats. Stats notifications arrive on a JMX thread and are kept in newest-first
 * history lists trimmed to a 16-second window; a StatsNotifyUpdater is then queued on the event
 * thread to refresh the table and form. The selected table row sets focusedStats, which decides
 * what the detail half of the form shows and which session is reported to the server as
 * FocusSession.
 */
package com.zendazo.server.console;

import com.zendazo.server.IRuntimeStats;
import com.zendazo.server.IServerStats;
import com.zendazo.server.ServerStats;
import com.zendazo.server.SessionStats;
import com.zendazo.server.management.LogRecordNotification;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;
import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import modelobjects.framework.swing.MessagePane;
import modelobjects.framework.swing.MessagePaneLogHandler;
import modelobjects.framework.swing.StatusBar;
import modelobjects.util.swing.ExprTableColumnAdapter;
import modelobjects.util.swing.FormPanel;
import modelobjects.util.swing.ModelListTableModel;
import modelobjects.util.swing.ModelTableWithTooltips;
import modelobjects.util.swing.TableColumnAdapter;

/**
 * Main window and also the table's selection listener, so selecting a row drives focusedStats and
 * whether the shutdown and close-session actions are enabled.
 */
public class MonitorConsole extends JFrame implements ListSelectionListener {

  // === Formatting entities ===
  static DateFormat timeFormat;
  static DateFormat durationFormat;
  /**
   * Pads each of the hours, minutes and seconds parts of formatDuration to at least two digits;
   * larger values print in full, e.g. 7 prints "07" and 123 stays "123".
   */
  static DecimalFormat twoDigitFormat;
  /**
   * Rates per minute with exactly two decimals and at least one integer digit, e.g. 0.5 prints as
   * "0.50" and 900 as "900.00".
   */
  static DecimalFormat rateFormat;

  // === Utility/convenience entities ===

  static final String CONNECT_COMMAND = "Connect";
  static final String DISCONNECT_COMMAND = "Disconnect";

  /**
   * Name of the logger whose handler writes to the Server Log pane; LogNotifyListener re-logs
   * server records under this same name.
   */
  public static final String MONITOR_LOGGER_NAME = "com.zendazo.server.MonitorConsole";

  // number of milliseconds to wait before considering status data too old
  // and removing it from the stats and combined-stats table
  static final long STATS_TOO_OLD_TIME = 8 * 2000;

  // Main window widget elements
  protected JTabbedPane tabbedPane;
  protected StatusBar statusBar;
  /**
   * Its selection is sent to every connected server as the JmxLogLevel attribute by
   * SetLogLevelAction; on connect it is set to the level the server reports.
   */
  protected JComboBox logLevelSelector;
  /**
   * Its value bounds the number of messages the pane keeps, through setMaxMessageCount.
   */
  protected JSpinner maxMsgsSpinner;

  protected MessagePane messagePane;

  protected ServerStatsTable statusTable;
  protected ServerStatsPanel serverStatsPanel;

  protected Handler messagePaneLogHandler;

  // === Logger attached to console area ===
  protected Logger logger;
  /**
   * One listener instance is registered on every connection, so disconnect and shutdown can remove
   * it by the same reference.
   */
  protected NotificationListener logListener;

  /**
   * Total row at the top of the stats table; replaced by a refreshed copy on each stats
   * notification and recreated by ServerStatsTable.clear.
   */
  protected CombinedServerStats combinedServerStats;

  /**
   * Shared with ServerStatsTable and the CombinedServerStats; maps each displayed stats object to
   * itself so a newer snapshot can find the row of the older one.
   */
  protected HashMap runtimeStatsMap; 

  // === Timer that watches for stale server connection ===
  protected long lastStatusNotifyTime; // in ms, from System.currentTimeMillis()
  /**
   * Fires every 5 seconds while connected and compares the current time with lastStatusNotifyTime.
   */
  protected Timer notifyWatcher;

  /**
   * Inner-class instance, so its handler can read and replace this console's histories and
   * combinedServerStats.
   */
  protected StatsNotifyListener statsListener;

  /**
   * Stats shown in the detail half of the form; null until the first selection or notification,
   * after which the combined stats are used by default.
   */
  protected IRuntimeStats focusedStats;

  /**
   * A single HashMap of server stats lists. Each of these lists contains the
   * history of status information for a single server (keyed by server name:port). 
   * The newest stats are at head of each list and the oldest stats are at tail.
   */
  protected HashMap serverStatsListMap;

  /**
   * A list containing histories of all CombinedServerStats updates.
   */ 
  protected LinkedList combinedServerStatsList;

  // === Actions ===
  protected Action connectAction;
  protected Action disconnectAction;

  protected Action closeSessionAction;
  protected Action serverShutdownAction;
  protected Action setLogLevelAction;

  // === Global JMX Connection info ===
  protected HashMap jmxServerConnections;
  /**
   * Both connection maps use the same "localhost:port" keys and are filled, removed from and
   * cleared together.
   */
  protected HashMap jmxConnectors;

  /**
   * -1 means the port is asked for in a dialog; a command-line port is stored here and read once
   * by getServerConnection.
   */
  protected int initialServerPort = -1;
  protected int jmxServerPort;

  /**
   * Main method for the MonitorConsole application.
   */
  public static void main(String[] args) {
    // create the console instance
    MonitorConsole console = new MonitorConsole("Zendazo JavaServer Monitor");

    boolean quitNow = false;
    boolean autoConnect = false;

    int serverPort = 0;

    // process arguments
    if (args.length > 0) {
      // When any arguments are given there must be exactly three: the mode, -server and the port.
      if (args.length != 3) { usage(); System.exit(1); }
      // stop also implies connecting, since the server can only be shut down over a connection.
      if      (args[0].equals("stop"))    { quitNow = autoConnect = true; }
      else if (args[0].equals("connect")) { autoConnect = true; }
      else { usage(); System.exit(1); }

      if (!args[1].equals("-server")) { usage(); System.exit(1); }

      try {
        String portName = args[2];
        int colon = portName.indexOf(':');
        // The port starts after the last prefix colon if there is one, e.g. "myhost:17857" has the
        // colon at index 6, so parsing starts at index 7 and gives 17857; "17857" alone is parsed
        // whole.
        if (colon == -1) colon = 0; else ++colon;
        serverPort = Integer.parseInt(portName.substring(colon));
      }
      catch (NumberFormatException nfe) { usage(); System.exit(1); }
    }

    // In "stop" mode no window is shown. The console only connects, shuts the server down and
    // exits.
    if (!quitNow) {
      console.setBounds(20, 20, 650, 800);
      console.setVisible(true);
    }

    if (autoConnect || quitNow) {
      // Read by getServerConnection, so no port dialog is shown.
      console.initialServerPort = serverPort;
      // "stop" mode connects on this thread, so the listeners are added before the shutdown action
      // removes them. Without a connection it exits with status 1.
      if (quitNow) console.new ConnectRunnable().run();
      else console.connectAction.actionPerformed(null);

      if (quitNow) {
        // Without a connection the port is never reached, so the process ends with status 1.
        if (console.jmxServerConnections.isEmpty()) System.exit(1);
        // getServerConnection reset the field to -1, so it is set again; the shutdown action then
        // targets "localhost:port" instead of the focused row.
        console.initialServerPort = serverPort;
        console.serverShutdownAction.actionPerformed(null);
        // Exits, as Swing timers would keep the JVM alive.
        System.exit(0);
      }
    }
  }

  static void usage() {
    System.out.println("Usage: start_console [ {connect|stop} -server [ host:]port ]");
  }

  public MonitorConsole(String title) {
    super(title);
    // Closing the window ends the whole application.
    setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);

    // These maps must exist before ServerStatsTable is built, because its constructor reads
    // runtimeStatsMap.
    jmxServerConnections = new HashMap();
    jmxConnectors = new HashMap();
    runtimeStatsMap = new HashMap();

    // Create and connect to message pane
    messagePane = new MessagePane();
    messagePaneLogHandler = new MessagePaneLogHandler(messagePane);

    // Setup logger to catch console area messages
    logger = Logger.getLogger(MONITOR_LOGGER_NAME);
    // Records go only to the message pane handler, not to the parent handlers of the logging tree.
    logger.setUseParentHandlers(false);
    // ALL lets every record forwarded from the server reach the pane; filtering by level is done
    // on the server through the level selector.
    logger.setLevel(Level.ALL);
    logger.addHandler(messagePaneLogHandler);

    // lots of set-up initializing
    logListener  = new LogNotifyListener();
    statsListener = new StatsNotifyListener();

    serverStatsListMap = new HashMap();
    combinedServerStatsList = new LinkedList();

    // Period of 5000 ms for the stale-connection check in NotifyWatcherAction.
    notifyWatcher = new Timer(5000, new NotifyWatcherAction());

    // Each action keeps a reference to this console and works on its maps, table and status bar.
    connectAction    = new ConnectAction(this);
    disconnectAction = new DisconnectAction(this);

    setLogLevelAction = new SetLogLevelAction(this);
    serverShutdownAction = new ServerShutdownAction(this);

    closeSessionAction = new CloseSessionAction(this);

    // === Create the Menu Bar ===

    JMenuItem connect = new JMenuItem(connectAction);
    JMenuItem disconnect = new JMenuItem(disconnectAction);

    connect.setToolTipText("Connect to JMX connector on Java Server");
    disconnect.setToolTipText("Disconnect from JMX connector on Java Server");

    JMenuBar menuBar = new JMenuBar();

    JMenu menu = new JMenu("Connection");
    menu.add(connect);
    menu.add(disconnect);
    menuBar.add(menu);

    setJMenuBar(menuBar);

    // === Create the "Server Log" tab area ===

    JPanel logControlsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));

    // The pane supplies its own clear action, so the button empties the pane directly.
    JButton clearButton = new JButton(messagePane.getClearAction());
    clearButton.setToolTipText("Clear all of the messages in the window");

    // Offered from OFF to ALL in the standard java.util.logging order.
    Level[] logLevels = { Level.OFF, Level.SEVERE, Level.WARNING, Level.INFO, Level.CONFIG, 
        Level.FINE, Level.FINER, Level.FINEST, Level.ALL };

    logLevelSelector = new JComboBox(logLevels);
    // Any selection in the combo box starts a LogLevelSetterThread, including the selection made
    // while connecting.
    logLevelSelector.addActionListener(setLogLevelAction);
    logLevelSelector.setToolTipText("Minimum level of server messages logged to this console");

    // Starts at 100 messages and allows 10 to 10000 in steps of 10.
    SpinnerNumberModel maxMsgsModel = new SpinnerNumberModel(100, 10, 10000, 10);
    maxMsgsSpinner = new JSpinner(maxMsgsModel);
    maxMsgsSpinner.setToolTipText("The maximum number of messages displayed - older messages are removed");
    maxMsgsSpinner.addChangeListener(
      new ChangeListener() {
        public void stateChanged(ChangeEvent event) {
          Object newModelValue = maxMsgsSpinner.getValue();
          // This model yields Integer values; the instanceof check skips anything else.
          if (newModelValue instanceof Integer) setMaxMessageCount(((Integer)newModelValue).intValue());
        }
      }
    );

    logControlsPanel.add(new JLabel("  Log Level: ", SwingConstants.RIGHT));
    logControlsPanel.add(logLevelSelector);
    logControlsPanel.add(new JLabel("  Max Messages: ", SwingConstants.RIGHT));
    logControlsPanel.add(maxMsgsSpinner);
    logControlsPanel.add(clearButton);

    statusBar = new StatusBar();
    // Field 0 shows the connection state (Connected, Connect ERROR or Disconnected) and is sized
    // for 12 characters.
    statusBar.setStatusFieldSizeInChars(0, 12);
    statusBar.showTimeOfDay(true);

    JPanel statsTabSpecialButtonsPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 2));
    statsTabSpecialButtonsPanel.add(new JButton(serverShutdownAction));
    statsTabSpecialButtonsPanel.add(new JButton(closeSessionAction));

    // Built after the actions exist, because the table reports selections to this console, and
    // valueChanged enables those actions.
    statusTable = new ServerStatsTable(this);

    serverStatsPanel = new ServerStatsPanel();

    JPanel statsTabPanel = new JPanel(new BorderLayout());
    statsTabPanel.setBackground(Color.WHITE);
    statsTabPanel.add(statsTabSpecialButtonsPanel, BorderLayout.NORTH);
    statsTabPanel.add(new JScrollPane(statusTable), BorderLayout.CENTER);
    // The stats tab has the shutdown and close buttons on top, the table in the middle and the
    // detail form at the bottom.
    statsTabPanel.add(serverStatsPanel, BorderLayout.SOUTH);

    Color gray = new Color(240, 240, 240);
    Color lightBlue = new Color(208, 208, 255);
    statusTable.setBackground(gray);
    // The table was just placed in a JScrollPane, so its parent is the viewport; coloring it fills
    // the area below the last row.
    statusTable.getParent().setBackground(gray);
    statusTable.getTableHeader().setBackground(lightBlue);

    JPanel logTabPanel = new JPanel(new BorderLayout());
    logTabPanel.add(logControlsPanel, BorderLayout.NORTH);
    logTabPanel.add(new JScrollPane(messagePane), BorderLayout.CENTER);

    tabbedPane = new JTabbedPane();
    tabbedPane.add("Server Log", logTabPanel);
    // The log tab is added first, so it is the tab shown at start.
    tabbedPane.add("Runtime Stats", statsTabPanel);

    getContentPane().add(tabbedPane, BorderLayout.CENTER);
    getContentPane().add(statusBar, BorderLayout.SOUTH);
  }


  public void addNotify()
  {
    // The window's native resources now exist and the spinner's editor is in place, so its text
    // field can be adjusted.
    super.addNotify();

    String maxMsgsTip = maxMsgsSpinner.getToolTipText();

    // set tooltip on the actual value edit-field to prevent "displayed text" tooltip
    JComponent editor = maxMsgsSpinner.getEditor();
    editor.setToolTipText(maxMsgsTip);

    // set the edit-field uneditable to prevent value changes based on typing into the field
    if (editor instanceof JSpinner.NumberEditor) {
      JSpinner.NumberEditor numberEditor = (JSpinner.NumberEditor) editor;
      numberEditor.getTextField().setEditable(false);

      // set tooltips on the text field and the spinner control
      numberEditor.getTextField().setToolTipText(maxMsgsTip);
      numberEditor.getSpinner().setToolTipText(maxMsgsTip);
    }
  }


  public int getMaxMessageCount() { return messagePane.getMaxMessageCount(); }
  public void setMaxMessageCount(int maxMessages) { messagePane.setMaxMessageCount(maxMessages); }


  /*----------------------------------------------------------------------------------------*\
  |*                               Server Connection Support                                *|
  \*----------------------------------------------------------------------------------------*/

  protected MBeanServerConnection getServerConnection() throws IOException {

    // A command-line port is used once; after that every connect asks the user in a dialog.
    int port = (initialServerPort != -1) ? initialServerPort : promptForJavaServerPortNumber();
    initialServerPort = -1;

    // 0 comes from a cancelled dialog, and a typed 0 is handled the same way; the caller then
    // stops without connecting.
    if (port == 0) return null; // cancelled
    return getServerConnection(port);
  }


  protected MBeanServerConnection getServerConnection(int port) throws IOException {

    // Asks the server over its own client protocol where its JMX RMI connector can be reached.
    String serviceUrlPath = getJmxRmiServiceUrlPath(port);

    // Uses the rmi protocol with no host and port 0; where the connector can be reached comes from
    // the path the server returned.
    JMXServiceURL jmxServiceUrl = new JMXServiceURL("rmi", null, 0, serviceUrlPath);

    // Opens the connection now; a failure reaches ConnectRunnable as an IOException.
    JMXConnector connector = JMXConnectorFactory.connect(jmxServiceUrl);

    MBeanServerConnection conn = connector.getMBeanServerConnection();

    // The key uses "localhost" because JavaClient connects to the local host; makeServerKey must
    // yield the same string for stats to find this connection.
    String connectorName = "localhost" + ':' + port;

    // A second connect to the same port replaces both entries under that key.
    jmxConnectors.put(connectorName, connector);
    jmxServerConnections.put(connectorName, conn);

    return conn;
  }


  /**
   * Contacts the server to get the RMIServer and JMXServer host:port info we need to connect.
   */

  protected String getJmxRmiServiceUrlPath(int portNum) throws IOException {

    // Connects with the server's own client protocol on the given port, logging through the
    // monitor logger.
    com.zendazo.server.JavaClient client = new com.zendazo.server.JavaClient("localhost", portNum, logger);
    client.connect(true, true);
    com.zendazo.server.ServerSession serverSess = client.getServerSession();
    
    // Static lookup: invoked with a null target and the port as its one int argument, it returns a
    // reference to the server object for that port.
    com.zendazo.server.remote.RemoteMethod getServer = new com.zendazo.server.remote.RemoteMethod(
      serverSess,
      "com.zendazo.server.JavaServer",
      "getJavaServer", 
      new String[] { "int" }, 
      "com.zendazo.server.JavaServer");

    // Instance call on that server object that returns the JMX RMI path as a string.
    com.zendazo.server.remote.RemoteMethod getter = new com.zendazo.server.remote.RemoteMethod(
      serverSess,
      "com.zendazo.server.JavaServer",
      "getJmxRmiConnectionInfo", new String[0], 
      "java.lang.String");
    getter.setLimitReturnValueCopying(false);

    try {
      Object[] args = new Object[1];
      args[0] = new Integer(portNum); // server-port

      // A null target makes this a static call.
      Object objRef = getServer.invoke(null, args);

      Object[] noArgs = new Object[0];
      Object serviceUrlPath = getter.invoke(objRef, noArgs); // get service URL path
      // The result may come back as a StringProxy wrapper, whose value is unwrapped; any other
      // result is turned into a string with toString.
      String preparsedPath = (serviceUrlPath instanceof com.zendazo.server.proxy.StringProxy)
        ? ((com.zendazo.server.proxy.StringProxy)serviceUrlPath).getValue() 
        : serviceUrlPath.toString();

      // The session is only needed for this lookup and is closed with no error.
      serverSess.closeSession(null); // no error
      return preparsedPath;
    }
    catch (com.zendazo.server.RemoteException re) {
      serverSess.closeSession(re);
      // java.rmi.RemoteException extends IOException, so callers handle it on their IOException
      // path.
      throw new java.rmi.RemoteException("Connection Failure", re);
    }
  }


  protected int promptForJavaServerPortNumber() {

    String prompt = "Enter Zendazo JavaServer port number (on local host)";
    // Stays 0 when the dialog is cancelled, which getServerConnection treats as a cancel.
    int port = 0;

    // The dialog is shown again after each non-numeric entry until a number parses or the user
    // cancels; e.g. "abc" then "17857" returns 17857, and "abc" then cancel returns 0.
    for (String inputValue; (inputValue = JOptionPane.showInputDialog(this, prompt, "17857")) != null; ) {
      try {
        port = Integer.parseInt(inputValue);
        break;
      }
      catch (NumberFormatException nfe) { }
    }

    return port;
  }


  /*---- ListSelectionListener implementation ----*\
  |*                                               *|
  \*------------------------------------------------*/

  public void valueChanged(ListSelectionEvent event) {

    // Guards against calls made before the statusTable field is assigned; the table registers this
    // listener inside its own constructor.
    if (statusTable == null) return;

    int newRownum = statusTable.getSelectedRow();
    // A selected row of -1 means no selection and gives null.
    IRuntimeStats newFocusedStats = (newRownum < 0) 
      ? null 
      : (IRuntimeStats)statusTable.getModelListTableModel().getRowModel(newRownum);

    // No selection becomes id 0 and name null for the comparison below.
    int newId = (newFocusedStats == null) ? 0 : newFocusedStats.getId();
    String newName = (newFocusedStats == null) ? null : newFocusedStats.getName();

    // setFocusedStats runs only when the id or name changes, so repeated events for one row don't
    // resend FocusSession; while there is no focus, it runs every time.
    if (focusedStats == null || focusedStats.getId() != newId || !focusedStats.getName().equals(newName)) {
      setFocusedStats(newFocusedStats);
    }

    // Enabled from the resulting focus, which may be the same as before.
    serverShutdownAction.setEnabled(focusedStats instanceof ServerStats);

    closeSessionAction.setEnabled(focusedStats instanceof SessionStats);
  }


  /*---------------------------------------------------------------------------------------*\
  |*                                       Stats support                                   *|
  \*---------------------------------------------------------------------------------------*/

  /**
   * Refresh all of the active sessions on the server.
   */
  protected void refreshServerSessionInfo() {

    try {
      // Each server exposes its operations under this single MBean name.
      ObjectName serverMBeanName = new ObjectName("com.zendazo.javaserver:type=JavaServer");
      Object[] noArgs = new Object[0];
      String[] noSignature = new String[0];

      // An exception leaves the loop, so the connections after a failing one are not refreshed in
      // that round.
      Iterator namesIter = jmxServerConnections.keySet().iterator();
      while (namesIter.hasNext()) {
        MBeanServerConnection conn = (MBeanServerConnection)jmxServerConnections.get(namesIter.next());
        conn.invoke(serverMBeanName, "refreshAllSessions", noArgs, noSignature);
      }

      statusBar.showStatusMessage("");
    }
    catch (IOException ioe)  { ioe.printStackTrace(); statusBar.showStatusMessage(ioe.getMessage()); }
    catch (JMException jme)  { jme.printStackTrace(); statusBar.showStatusMessage(jme.getMessage()); }
  }


  protected Level getServerJmxLogLevel() {

    try {
      ObjectName serverMBeanName = new ObjectName("com.zendazo.javaserver:type=JavaServer");

      // With several connections the level from the last one iterated is returned; with none, ALL
      // is returned.
      Level serverLevel = Level.ALL;
      Iterator namesIter = jmxServerConnections.keySet().iterator();
      while (namesIter.hasNext()) {
        MBeanServerConnection conn = (MBeanServerConnection)jmxServerConnections.get(namesIter.next());
        serverLevel = (Level)conn.getAttribute(serverMBeanName, "JmxLogLevel");
      }

      statusBar.showStatusMessage("");
      return serverLevel;
    }
    catch (IOException ioe)  { ioe.printStackTrace(); statusBar.showStatusMessage(ioe.getMessage()); }
    catch (JMException jme)  { jme.printStackTrace(); statusBar.showStatusMessage(jme.getMessage()); }
    // Returned after an error, once the message has been shown in the status bar.
    return Level.INFO;
  }


  protected String makeServerKey(IRuntimeStats stats) {
    String serverName = stats.getServerName();
    int  serverPort = stats.getServerPort();
    // Null when the stats carry no server name, so such stats match no connection; e.g. name
    // "localhost" and port 17857 give "localhost:17857".
    return (serverName == null) ? null : (serverName + ':' + serverPort);
  }


  protected void setFocusedStats(IRuntimeStats focusedStats) {

    try {
      ObjectName serverMBeanName = new ObjectName("com.zendazo.javaserver:type=JavaServer");

      // The field is updated first, so the new focus is kept even if the old server call fails. In
      // that case the new server is never told. A server no longer connected is not called.
      IRuntimeStats oldFocusedStats = this.focusedStats;
      this.focusedStats = focusedStats;

      // clear old focused stats (if a session)
      if (oldFocusedStats instanceof SessionStats && oldFocusedStats.getServerName() != null) {
        // Clears the old session's focus on its server by setting FocusSession to 0.
        String oldServerKey = makeServerKey(oldFocusedStats);
        MBeanServerConnection oldConn = (MBeanServerConnection)jmxServerConnections.get(oldServerKey);
        if (oldConn != null) oldConn.setAttribute(serverMBeanName, new Attribute("FocusSession", new Integer(0)));
      }

      // set new focused stats
      if (this.focusedStats instanceof SessionStats && this.focusedStats.getServerName() != null) {
        String serverKey = makeServerKey(this.focusedStats);
        MBeanServerConnection conn  = (MBeanServerConnection)jmxServerConnections.get(serverKey);
        Integer focusId = new Integer(this.focusedStats.getId());
        // The new session's server is told which session id to focus; if that server is not in the
        // map, nothing is sent.
        if (conn != null) conn.setAttribute(serverMBeanName, new Attribute("FocusSession", focusId));
      }

      // An empty message clears any earlier error in the status bar.
      statusBar.showStatusMessage("");
    }
    catch (IOException ioe)  { ioe.printStackTrace(); statusBar.showStatusMessage(ioe.getMessage()); }
    catch (JMException jme)  { jme.printStackTrace(); statusBar.showStatusMessage(jme.getMessage()); }
  }


  /**
   * Returns a string representing a time-stamp for the statistics.
   */
  static String formatTimestamp(long timestamp) {

    // Stamps of zero or less count as unset and show as blank.
    if (timestamp <= 0) return "";
    return timeFormat.format(new Date(timestamp));
  }


  /**
   * Returns a string representing a time interval ending now.
   */
  static String formatDuration(long startTime) {

    if (startTime <= 0) return "no data";
    // Elapsed time to now is split into parts, e.g. a start 3,723,000 ms ago gives 3723 seconds,
    // 62 minutes and 1 hour, then 2 minutes and 3 seconds, printed as "01:02:03".
    int seconds = (int)((System.currentTimeMillis() - startTime) / 1000);
    int minutes = seconds / 60;
    int hours = minutes / 60;
    minutes = minutes % 60;
    seconds = seconds % 60;

    return twoDigitFormat.format(hours) + ':' + twoDigitFormat.format(minutes) + ':' 
      + twoDigitFormat.format(seconds);
  }



  static String formatPercent(double percent) {
    // Uses the default locale's percent format, which multiplies by 100, e.g. 0.25 shows as "25%".
    return NumberFormat.getPercentInstance().format(percent);
  }


  void removeOldEntries(LinkedList statsList, long expireBefore) {

    // The lists are newest-first, so expired entries sit at the tail and trimming stops at the
    // first one still in the window; e.g. an expireBefore of 84000 drops tail entries stamped
    // 80000 and 82000 and keeps one stamped 86000.
    while (!statsList.isEmpty() && ((IServerStats)statsList.getLast()).getRefreshTimestamp() < expireBefore) {
      statsList.removeLast();
    }
  }


  /*---- Class initialization ----*\
  |*                               *|
  \*------------------------------*/

  static {

    // kk is the hour of the day from 1 to 24.
    timeFormat = new SimpleDateFormat("MM/dd/yyyy kk:mm:ss");
    durationFormat = new SimpleDateFormat("kk:mm:ss");
    twoDigitFormat = new DecimalFormat("00");
    rateFormat = new DecimalFormat("######0.00");
  }


  /*---- Nested console-related classes ----*\
  |*                                         *|
  \*----------------------------------------*/

  static class LogNotifyListener implements NotificationListener {

    /**
     * Called for every notification from the JavaServer MBean; log records go to the pane and
     * anything else goes to standard output.
     */
    public void handleNotification(Notification notice, Object handback) {

      if (notice instanceof LogRecordNotification) {
        LogRecordNotification logNotice = (LogRecordNotification)notice;
        // The same logger the constructor set up, so the record reaches the message pane through
        // its handler.
        Logger rawLogger = Logger.getLogger(MONITOR_LOGGER_NAME);

        // The record is logged as it is, keeping its original level and message.
        rawLogger.log(logNotice.getLogRecord());
      }
      else {
        // Other notifications are printed with their sequence number, time, source and message; if
        // the user data is a Throwable, its stack trace goes to standard error.
        PrintStream out = System.out;
        out.println(
          notice.getClass().getName() + ": " 
          + notice.getSequenceNumber() + ": " 
          + new Date(notice.getTimeStamp()) + ": " 
          + notice.getSource() + "\n\t" 
          + notice.getMessage()
        );
        Object userData = notice.getUserData();
        if (userData != null) {
          out.println("\tUser-data = " + userData);
          if (userData instanceof Throwable) {
            out.println("\tException Stack-Trace:");
            ((Throwable)userData).printStackTrace();
          }
        }
      }
    }
  }

  /**
   * Separate class to allow running updates on the event dispatch thread.
   */
  class StatsNotifyUpdater implements Runnable {

    /**
     * Stats whose table row is updated, whichever stats the form shows.
     */
    IServerStats updatedServerStats;

    // This data is used by graphics updater - *not* necessarily same as relevant static data
    IServerStats oldServerStats, newServerStats;
    /**
     * Old and new pairs used for rate calculations; a pair with a null leaves that part of the
     * form as it was.
     */
    IRuntimeStats oldFocusStats, newFocusStats;

    StatsNotifyUpdater(IServerStats updatedServerStats,
      IServerStats oldServerStats, IServerStats newServerStats,
      IRuntimeStats oldFocusStats, IRuntimeStats newFocusStats) {

        this.updatedServerStats = updatedServerStats;
        this.oldServerStats = oldServerStats;
        this.newServerStats = newServerStats;
        this.oldFocusStats = oldFocusStats;
        this.newFocusStats = newFocusStats;
      }

      /**
       * Runs on the event dispatch thread, queued by processServerStatsNotification.
       */
      public void run() {

        if (this.newServerStats != null) {
          // The check reads newServerStats, so it is skipped when the updater carries no server
          // pair.
          checkForTerminatedFocusedStats();
        }
        // Table rows are updated for every notification, even when the form is left alone.
        statusTable.updateStats(updatedServerStats);

        if (oldServerStats != null && newServerStats != null) {
          serverStatsPanel.updateServerStatsData(oldServerStats, newServerStats);
        }
        if (oldFocusStats != null && newFocusStats != null) {
          serverStatsPanel.updateRuntimeStats(oldFocusStats, newFocusStats);
        }
        // Repaint makes elapsed-time cells advance even when no row changed.
        statusTable.repaint();
      }

      void checkForTerminatedFocusedStats() {

        // Looks for the focused session among the sessions updated in this notification and stops
        // at the first match.
        Iterator sessionStatsIter = newServerStats.getUpdatedSessionStats().iterator();
        while (sessionStatsIter.hasNext()) {
          IRuntimeStats sessionStats = (IRuntimeStats)sessionStatsIter.next();

          // A match needs the same server port, server name, id and session name; a focus with no
          // server name never matches.
          if (focusedStats != null && focusedStats.getServerName() != null
            && focusedStats.getServerPort() == sessionStats.getServerPort()
            && focusedStats.getServerName().equals(sessionStats.getServerName())
            && focusedStats.getId() == sessionStats.getId()
            && focusedStats.getName().equals(sessionStats.getName())) {

              if (sessionStats.isTerminated()) {
                // Clears the server-side focus first; selecting row 0 then fires valueChanged,
                // which makes that row the new focus.
                setFocusedStats(null); // no longer valid
                statusTable.setRowSelectionInterval(0, 0);
              }
              break;
            }
        }
      }
  }


  class StatsNotifyListener implements NotificationListener {

    /**
     * Extracts a ServerStats structure from the StatsTimer Notification's user-data.
     */
    public void handleNotification(Notification notice, Object handback) {

      // The StatsTimer notification carries a ServerStats as user data; this cast is outside the
      // try below.
      ServerStats newServerStats = (ServerStats)notice.getUserData();

      // Runs on the JMX notification thread; runtime failures are printed and stopped here instead
      // of going back to the JMX delivery code.
      try { processServerStatsNotification(newServerStats); }
      catch (RuntimeException rte) {
        System.err.println("### ERROR processing notification: " + rte);
        rte.printStackTrace();
      }
    }

    /**
     * Records the new server stats in the history lists (newest first), removes entries
     * older than STATS_TOO_OLD_TIME, and schedules a display update on the event dispatch
     * thread using the oldest retained stats and the newest ones.
     */
    void processServerStatsNotification(ServerStats newServerStats) {

      // Heartbeat read by NotifyWatcherAction.
      lastStatusNotifyTime = System.currentTimeMillis();

      // The parent is the combined stats in place before the copy made below.
      newServerStats.setParentStats(combinedServerStats);

      // e.g. a refresh stamp of 100000 gives 84000, and entries stamped earlier are dropped from
      // both histories.
      long expireBeforeTime = newServerStats.getRefreshTimestamp() - STATS_TOO_OLD_TIME;

      String serverKey = makeServerKey(newServerStats);
      LinkedList serverStatsList = (LinkedList)serverStatsListMap.get(serverKey);
      // The first notification from a server creates its history list.
      if (serverStatsList == null) {
        serverStatsList = new LinkedList();
        serverStatsListMap.put(serverKey, serverStatsList);
      }

      // Trimming happens before the new entry is added, so after the add the list's tail is the
      // oldest stats still in the window, or the new stats itself if none remain.
      removeOldEntries(serverStatsList, expireBeforeTime);
      removeOldEntries(combinedServerStatsList, expireBeforeTime);

      // --- Work on a copy of combinedServerStats so we don't clobber previous one still in-play -- 
      combinedServerStats = combinedServerStats.copy();
      // The fresh copy is refreshed and becomes the head of the combined history.
      combinedServerStats.refresh();
      combinedServerStatsList.addFirst(combinedServerStats); // make newer

      // Add new stats to the server's history list.
      serverStatsList.addFirst(newServerStats);

      // --------------------------------------------------------------------------------------

      IServerStats oldServerStats = (ServerStats)serverStatsList.getLast();

      if (focusedStats == null) {
        // With no focus, the combined row is used; the field is set directly, so no FocusSession
        // call is made.
        focusedStats = combinedServerStats;
      }

      // Three cases follow by the type of focus, each choosing which old and new pairs the form
      // gets; every updater passes newServerStats for the table rows.
      StatsNotifyUpdater updater;

      if (focusedStats instanceof CombinedServerStats) {
        // These are *not* directly related, since the combinedServerStats instance in static
        // data is swapped out each update.

        IServerStats newCombinedServerStats = combinedServerStats;
        // The oldest combined snapshot still in the window, paired with the newest for rates
        // across all servers; if the history held only one entry, both are the same and the rates
        // show "- no data -".
        IServerStats oldCombinedServerStats = (IServerStats)combinedServerStatsList.getLast();

        updater = new StatsNotifyUpdater(
          newServerStats, oldCombinedServerStats, newCombinedServerStats, 
          oldCombinedServerStats, newCombinedServerStats);
      }
      else if (focusedStats instanceof ServerStats) {
        // Server focus: the form changes only when the notification comes from the focused server;
        // other servers update just their table rows.
        boolean focusedStatsOnNewStats = (focusedStats.getServerPort() == newServerStats.getServerPort()
          && focusedStats.getServerName().equals(newServerStats.getServerName()));

        if (!focusedStatsOnNewStats) {
          updater = new StatsNotifyUpdater(newServerStats, null, null, null, null);
        }
        else {
          // The server's oldest retained stats and the new ones feed both the server half and the
          // detail half of the form.
          updater = new StatsNotifyUpdater(newServerStats, oldServerStats, newServerStats, 
            oldServerStats, newServerStats);
        }
      }
      else {
        // Session focus needs a notification from the session's server that also carries session
        // stats.
        boolean focusedStatsOnNewStats = (focusedStats.getServerPort() == newServerStats.getServerPort()
          && focusedStats.getServerName().equals(newServerStats.getServerName()));
        // Session stats in the notification, or null when it carries none.
        IRuntimeStats newStats = newServerStats.getFocusedStats();

        if (!focusedStatsOnNewStats || newStats == null) {
          updater = new StatsNotifyUpdater(newServerStats, null, null, null, null);
        }
        else {
          // Rates span back to the earliest entry in an unbroken run of history for the same
          // session.
          IRuntimeStats oldStats = findOldestSessionStats(serverStatsList, newStats, focusedStats);
          updater = new StatsNotifyUpdater(newServerStats, oldServerStats, newServerStats, 
            oldStats, newStats);
        }
      }

      // Changes to the table and form are made on the event thread.
      SwingUtilities.invokeLater(updater);
    }


    /**
     * Run back through the stats list and pick up the oldest session stats
     * that has the same ID and name as newStats.
     */
    IRuntimeStats findOldestSessionStats(LinkedList serverStatsList, 
      IRuntimeStats newStats, IRuntimeStats oldestStats) {

        // Index 1 skips the head, which is the notification just added.
        ListIterator serverStatsIter = serverStatsList.listIterator(1); // skip current

        while (serverStatsIter.hasNext()) {
          ServerStats prevServerStats = (ServerStats)serverStatsIter.next();
          IRuntimeStats prevStats = prevServerStats.getFocusedStats();
          // Walks from newer to older and stops at the first entry with no session stats or a
          // different session. e.g. for a history new(A5), s1(A5), s2(B7), s3(A5), it takes s1's
          // stats, stops at s2 and never reaches s3.
          if (prevStats == null) break;
          if (prevStats.getId() != newStats.getId() || !prevStats.getName().equals(newStats.getName()))
            break;
          oldestStats = prevStats;
        }
        // If even the second entry does not match, the value passed in, the current focusedStats,
        // is returned.
        return oldestStats;
      }
  }



  /**
   * Detail form: the upper half shows server-wide figures and the lower half the focused stats,
   * with each value label found by key in labelMap.
   */
  static class ServerStatsPanel extends FormPanel {

    // === Overall Server Information ===
    static final String LAST_CONNECT_TIME    = "Last Connection";
    static final String LAST_CONNECT_ELAPSED = "Since Connect";

    static final String ACTIVE_SESSIONS = "Active Sessions";
    static final String SESSION_CREATION_RATE = "New Session Rate";

    static final String ACTIVE_THREADS = "Active Threads";
    static final String THREAD_CREATION_RATE = "New Thread Rate";

    static final String HEAP_FREE_IN_USE = "Heap Free/In-Use";
    static final String HEAP_PERCENT_MAX = "Percent Max-Heap";

    static final String SESSIONS_KILLED = "Sessions Killed";
    static final String THREADS_KILLED  = "Threads Killed";

    // --- Per-Session detail info ---

    static final String START_TIME    = "Start-Time";
    static final String UP_TIME       = "Up-Time";

    static final String LAST_ACTIVITY_TIME    = "Last Activity";
    static final String LAST_ACTIVITY_ELAPSED = "Since Activity";

    static final String METHOD_CALLS   = "Method Calls";
    static final String CTOR_CALLS     = "Constructors";
    static final String FIELD_READS    = "Field Reads";
    static final String FIELD_WRITES   = "Field Writes";
    static final String CALL_DATA      = "Call Data (Kb)";
    static final String SERVER_GCS     = "Server GCs";
    static final String CLASS_DATA_SENT= "Class Data Sent";
    static final String CLIENT_ERRORS   = "Client Errors";
    static final String ACTIVE_PROXIES = "Active Proxies";
    static final String TOTAL_PROXIES  = "Total Proxies";

    static final String EXECUTION_TIME = "Execution Time";


    // === Instructions ===
    static final String UPDATE_INFO = "Server data is updated every 2 seconds";
    static final String TWO_NUMBER_INFO = "Some entries show stats for active sessions and for life of server";
    static final String DETAIL_INFO = "Showing details for ";


    // === Misc ===
    Border plainBorder = BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(Color.GRAY, 1), BorderFactory.createEmptyBorder(2, 4, 2, 4));

    Border warningBorder = BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(Color.ORANGE, 2), BorderFactory.createEmptyBorder(1, 3, 1, 3));

    Border errorBorder = BorderFactory.createCompoundBorder(
      BorderFactory.createLineBorder(Color.RED, 2), BorderFactory.createEmptyBorder(1, 3, 1, 3));

    Font MONITOR_VALUE_FONT = new Font("Dialog", Font.BOLD, 12);
    Font INSTRUCTIONS_FONT = new Font("SansSerif", Font.BOLD, 14);
    Color MONITOR_VALUE_BACKGROUND = new Color(240, 240, 240);
    Color INSTRUCTIONS_COLOR = new Color(32, 32, 128);

    /**
     * Keys are the plain header text for addFields values, and header+".total" and header+".rate"
     * for addRateFields values.
     */
    HashMap labelMap;

    /**
     * Heading of the lower half; updateRuntimeStats appends the focused stats' name to it.
     */
    JLabel detailLabel;


    ServerStatsPanel() {
      super(6);

      setBackground(Color.WHITE);
      setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));

      this.labelMap = new HashMap();

      createForm();
    }


    void createForm() {

      addInstructions(UPDATE_INFO);

      addHorizontalDivider(new Insets(2, 0, 2, 0), BorderFactory.createLineBorder(Color.GRAY));

      addFields(LAST_CONNECT_TIME, LAST_CONNECT_ELAPSED);
      addFields(ACTIVE_SESSIONS, SESSION_CREATION_RATE);
      addFields(HEAP_FREE_IN_USE, HEAP_PERCENT_MAX);
      addFields(SESSIONS_KILLED, THREADS_KILLED);

      addHorizontalDivider(new Insets(2, 0, 2, 0), BorderFactory.createLineBorder(Color.GRAY));

      // Kept so updateRuntimeStats can show which stats are being detailed.
      this.detailLabel = addInstructions(DETAIL_INFO);

      addFields(START_TIME,       UP_TIME);
      addFields(LAST_ACTIVITY_TIME, LAST_ACTIVITY_ELAPSED);
      addFields(ACTIVE_THREADS, THREAD_CREATION_RATE);

      // Heading row for the rate grid below: a blank over each title position, then "total count"
      // and "rate per minute".
      addElement(titleLabel(""),                0, 1, false, false);
      addElement(titleLabel("total count"),     1, 1, false, false);
      addElement(titleLabel("rate per minute"), 2, 1, false, false);
      addElement(titleLabel(""),                3, 1, false, false);
      addElement(titleLabel("total count"),     4, 1, false, false);
      addElement(titleLabel("rate per minute"), 5, 1, false, false);

      addRateFields(METHOD_CALLS,   FIELD_READS);
      addRateFields(CTOR_CALLS,     FIELD_WRITES);
      addRateFields(CALL_DATA,      SERVER_GCS);
      addRateFields(CLASS_DATA_SENT, CLIENT_ERRORS);
      addRateFields(TOTAL_PROXIES, ACTIVE_PROXIES);
    }


    /**
     * Adds a centered heading line in the instructions color and font, and returns it so its text
     * can be changed later.
     */
    JLabel addInstructions(String value) {

      JLabel instr = new JLabel(value, SwingConstants.CENTER);
      instr.setForeground(INSTRUCTIONS_COLOR);
      instr.setFont(INSTRUCTIONS_FONT);
      addElement(instr, 0, 6, false, true);
      return instr;
    }


    /**
     * Two title/value pairs per row; each value label is registered under its title text.
     */
    void addFields(String colHeader1, String colHeader2) {

      addElement(titleLabel(colHeader1), 0, 1, false, true);
      addElement(dataLabel(colHeader1), 1, 2, true, true);
      addElement(titleLabel(colHeader2), 3, 1, false, true);
      addElement(dataLabel(colHeader2), 4, 2, true, true);
    }


    /**
     * Two pairs per row like addFields, but each title gets a total cell and a per-minute rate
     * cell.
     */
    void addRateFields(String colHeader1, String colHeader2) {

      addElement(titleLabel(colHeader1),                        0, 1, false, true);
      addElement(dataLabel(colHeader1 + ".total"),              1, 1, true, true);
      addElement(dataLabel(colHeader1 + ".rate"),               2, 1, true, true);
      addElement(titleLabel(colHeader2),                        3, 1, false, true);
      addElement(dataLabel(colHeader2 + ".total"),              4, 1, true, true);
      addElement(dataLabel(colHeader2 + ".rate"),               5, 1, true, true);
    }


    JLabel titleLabel(String value) {

      JLabel label = new JLabel(value, SwingConstants.RIGHT);
      label.setForeground(INSTRUCTIONS_COLOR);
      return label;
    }


    MonitorLabel dataLabel(String field) {

      // Reuses a label already registered under this key; a new MonitorLabel registers itself in
      // labelMap from its constructor.
      MonitorLabel dataLabel = (MonitorLabel)labelMap.get(field);
      if (dataLabel == null) {
        dataLabel = new MonitorLabel(this, field);
      }
      return dataLabel;
    }


    void setData(String field, String value) {
      // The key must have been registered by createForm, or the lookup returns null and the call
      // throws NullPointerException; an empty value is shown as one space.
      if (value == null || value.length() == 0) value = " ";
      ((MonitorLabel)labelMap.get(field)).setText(value);
    }


    void setData(String field, long value) {
      ((MonitorLabel)labelMap.get(field)).setText(Long.toString(value));
    }


    /**
     * Updates *total* and *rate* with new total value.
     */
    public void updateData(String field, IRuntimeStats oldStats, IRuntimeStats newStats, long oldValue, long newValue) {

      // The total cell shows the new value as it stands; only the rate cell needs the old value.
      setData(field + ".total", newValue);

      setRate(field + ".rate", oldStats, newStats, oldValue, newValue);
}


    public void setRate(String field, IRuntimeStats oldStats, IRuntimeStats newStats, long oldValue, long newValue) {

      // Per-minute rate from the change over the refresh interval, e.g. a count going from 120 to
      // 150 over 2000 ms gives 30 × 60000 / 2000 = 900.00.
      long valueDelta = newValue - oldValue;
      long milliSecondsDelta = newStats.getRefreshTimestamp() - oldStats.getRefreshTimestamp();

      // A zero or negative interval, e.g. old and new being the same snapshot, shows "- no data -"
      // instead of dividing.
      if (milliSecondsDelta > 0) {
        double ratePerMinute = (valueDelta * 60000.0) / milliSecondsDelta;
        setData(field, rateFormat.format(ratePerMinute));
      }
      else {
        setData(field, "- no data -");
      }
    }


    public void updateServerStatsData(IServerStats oldServerStats, IServerStats newServerStats) {

      setData(LAST_CONNECT_TIME, formatTimestamp(newServerStats.getLastConnectTime()));
      setData(LAST_CONNECT_ELAPSED, formatDuration(newServerStats.getLastConnectTime()));

      // Active and total sessions, e.g. "3 / 40".
      setData(ACTIVE_SESSIONS, newServerStats.getNumActiveSessions() + " / " + newServerStats.getNumSessions());
      // Session creation rate, taken from the growth of the total session count.
      setRate(SESSION_CREATION_RATE, oldServerStats, newServerStats,
        oldServerStats.getNumSessions(), newServerStats.getNumSessions());

      // Bytes are shown in K by integer division by 1024, e.g. 5,000,000 bytes free shows "4882K
      // free".
      setData(HEAP_FREE_IN_USE,
        newServerStats.getFreeMemory() / 1024 + "K free, " + newServerStats.getHeapSize() /1024 + "K used");
      // Heap size as a fraction of the maximum heap, shown as a percent followed by the maximum in
      // K.
      setData(HEAP_PERCENT_MAX, 
        formatPercent(newServerStats.getHeapSize() * 1.0 / newServerStats.getMaxHeapSize()) 
        + " of " + newServerStats.getMaxHeapSize()/1024 + "K");

      setData(SESSIONS_KILLED, "" + newServerStats.getNumKilledSessions());
      setData(THREADS_KILLED,  "" + newServerStats.getNumKilledThreads());

      // The GC count is shown in the rate grid, although it comes from the server pair.
      updateData(SERVER_GCS, oldServerStats, newServerStats,
        oldServerStats.getGlobalGCs(), newServerStats.getGlobalGCs());
    }


    public void updateRuntimeStats(IRuntimeStats oldStats, IRuntimeStats newStats) {

      // Names the stats shown in the detail half, whether that is a session, a server or the
      // combined row.
      detailLabel.setText(DETAIL_INFO + newStats.getName());
      setData(START_TIME,         formatTimestamp(newStats.getStartTime()));
      setData(UP_TIME,            formatDuration(newStats.getStartTime()));

      setData(LAST_ACTIVITY_TIME,    formatTimestamp(newStats.getLastActivityTime()));
      setData(LAST_ACTIVITY_ELAPSED, formatDuration(newStats.getLastActivityTime()));

      // Active threads over all threads, where all threads counts active plus past ones, e.g. "4 /
      // 25".
      setData(ACTIVE_THREADS, newStats.getNumActiveThreads() + " / " 
        + (newStats.getNumActiveThreads() + newStats.getNumPastThreads()));
      setRate(THREAD_CREATION_RATE, oldStats, newStats,
        oldStats.getNumActiveThreads() + oldStats.getNumPastThreads(),
        newStats.getNumActiveThreads() + newStats.getNumPastThreads());
      updateData(METHOD_CALLS, oldStats, newStats,
        oldStats.getNumMethodCalls(), newStats.getNumMethodCalls());
      updateData(CTOR_CALLS, oldStats, newStats,
        oldStats.getNumCtorCalls(), newStats.getNumCtorCalls());
      updateData(FIELD_READS, oldStats, newStats,
        oldStats.getNumFieldReads(),newStats.getNumFieldReads());
      updateData(FIELD_WRITES, oldStats, newStats,
        oldStats.getNumFieldWrites(), newStats.getNumFieldWrites());
      // Bytes are turned into thousands before the difference is taken, e.g. 2,500,000 bytes gives
      // 2500.
      updateData(CALL_DATA, oldStats, newStats,
        oldStats.getNumCallDataBytes() /1000,
        newStats.getNumCallDataBytes() /1000);
      updateData(CLIENT_ERRORS, oldStats, newStats,
        oldStats.getNumErrors(), newStats.getNumErrors());
      updateData(CLASS_DATA_SENT, oldStats, newStats,
        oldStats.getNumClassDataSent(), newStats.getNumClassDataSent());
      updateData(TOTAL_PROXIES, oldStats, newStats,
        oldStats.getTotalProxies(), newStats.getTotalProxies());
      updateData(ACTIVE_PROXIES, oldStats, newStats,
        oldStats.getNumProxies(), newStats.getNumProxies());
    }


    static class MonitorLabel extends JLabel {

      private final ServerStatsPanel statsPanel;

      MonitorLabel(ServerStatsPanel statsPanel, String field) {
        // Starts with two spaces, so the label has text height before any data arrives.
        super("  ", SwingConstants.LEFT);
        this.statsPanel = statsPanel;

        setFont(statsPanel.MONITOR_VALUE_FONT);
        setForeground(Color.BLACK);
        setBackground(statsPanel.MONITOR_VALUE_BACKGROUND);
        setOpaque(true);
        setBorder(statsPanel.plainBorder);

        // Registering here makes the label reachable from setData.
        statsPanel.labelMap.put(field, this);
      }


      /*---- JComponent overrides ----*\
      |*                                *|
      \*---------------------------------*/

      public Dimension getPreferredSize() {
        Dimension d = super.getPreferredSize();
        // A fixed preferred width of 200 and a minimum of 100 keep the value columns steady as
        // their texts change.
        d.width = 200;
        return d;
      }

      public Dimension getMinimumSize() {
        Dimension d = super.getMinimumSize();
        d.width = 100;
        return d;
      }
    } // end nested MonitorLabel class
  } // end nested ServerStatsPanel class



  /**
   * Table of IRuntimeStats rows: the combined row plus a row for each server and session, with
   * inserts keeping the current sort.
   */
  static class ServerStatsTable extends ModelTableWithTooltips {

    private HashMap runtimeStatsMap;

    private ModelListTableModel statusTableModel;
    private MonitorConsole console;

    ServerStatsTable(MonitorConsole console) {
      super(IRuntimeStats.class, 
        makeTableColumnAdapters());
      this.console = console;
      // Read here, but clear() below replaces it and the console's field with one new map.
      this.runtimeStatsMap = console.runtimeStatsMap;

      statusTableModel = getModelListTableModel();

      ListSelectionModel sel = getSelectionModel();
      sel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      // Single selection, reported to the console's valueChanged.
      sel.addListSelectionListener(console);

      clear();
    }

    public void clear() {

      statusTableModel.clear();
      // The table gets a fresh map, which is shared with the console and the new CombinedServerStats
      // below.
      runtimeStatsMap = console.runtimeStatsMap = new HashMap();

      // After each clear, rows are sorted by column 0 (Name) in ascending order.
      statusTableModel.sortByColumn(0, true);
      // Each clear creates a new combined row over the new map; it becomes the only row of the
      // emptied table.
      console.combinedServerStats = new CombinedServerStats("Combined Servers", runtimeStatsMap);
      updateStatsRow(console.combinedServerStats);
    }


    /**
     * Updates the table with the argument stats and its updated-sessions map.
     */
    void updateStats(IServerStats serverStats) {

      // The sort state is saved because row changes may leave the model unsorted; it is restored
      // before each following row and once at the end.
      boolean wasSorted = statusTableModel.isSorted(); 
      int sortCol = statusTableModel.getSortColumn();
      boolean sortOrder = statusTableModel.isSortedInAscendingOrder();

      // The combined row is updated first, since each notification swaps in a new copy of it.
      updateStatsRow(console.combinedServerStats);
      updateStatsRow(serverStats);
      Iterator iter = serverStats.getUpdatedSessionStats().iterator();
      while (iter.hasNext()) {
        if (wasSorted && !statusTableModel.isSorted())
          statusTableModel.sortByColumn(sortCol, sortOrder);
        updateStatsRow((IRuntimeStats)iter.next());
      }

      if (wasSorted && !statusTableModel.isSorted())
        statusTableModel.sortByColumn(sortCol, sortOrder);
    }


    /**
     * Inserts, replaces or removes the table row for the argument stats.
     */
    void updateStatsRow(IRuntimeStats newStats) {
      // === Update the table data ===

      IRuntimeStats oldStats = (IRuntimeStats)runtimeStatsMap.get(newStats);

      // The lookup relies on the stats classes' equals and hashCode to match a new snapshot with
      // the stored older one. A live new object gets a row, a new object that is already
      // terminated gets none, and a known one is replaced or, if terminated, removed.
      if (oldStats == null && !newStats.isTerminated()) {
        if (newStats instanceof ServerStats) {
          ServerStats newServerStats = (ServerStats)newStats;
          // A new server is added to the combined totals and given them as its parent.
          console.combinedServerStats.addServerStats(newServerStats);
          newServerStats.setParentStats(console.combinedServerStats);
        }
        statusTableModel.getIndexOf(newStats);
        statusTableModel.insertRowMaintainSort(newStats);
        runtimeStatsMap.put(newStats, newStats);
      }
      else if (oldStats != null) {
        // If the old object is no longer in the model, e.g. after close-session deleted its row,
        // nothing changes.
        int updateRow = statusTableModel.getIndexOf(oldStats); // find the row to update
        if (updateRow >= 0) {
          if (newStats.isTerminated()) { // removed old
            statusTableModel.deleteRow(updateRow);
            runtimeStatsMap.remove(oldStats);
          }
          else {
            statusTableModel.replaceRow(newStats, updateRow); // replace old with new stats
            // Removing first makes the new object the stored key; put alone would keep the old key
            // object with the new value.
            runtimeStatsMap.remove(oldStats);
            runtimeStatsMap.put(newStats, newStats);
          }
        }
      }

    }


    static TableColumnAdapter[] makeTableColumnAdapters() {
      // Name and Status columns; all four columns wrap their comparators for row sorting.
      HierarchicalColumnAdapter nameAdapter = new HierarchicalColumnAdapter("name", "Name", 
        String.class, 
        50, 250, 1000);
      HierarchicalColumnAdapter statusAdapter = new HierarchicalColumnAdapter("statusString", "Status", 
        String.class, 
        50, 150, 1000);

      TableColumnAdapter startTimeAdapter = new HierarchicalColumnAdapter("startTime", "Start Time", 
        Long.class, 
        50, 150, 1000);
      // Reads the same startTime property as the column before, and its renderer shows it as
      // elapsed time.
      TableColumnAdapter elapsedAdapter = new HierarchicalColumnAdapter("startTime", "Elapsed Time", 
        Long.class, 
        50, 150, 1000);

      // Rendering obj's...
      elapsedAdapter.setCellRenderer(new ElapsedTimeCellRenderer());
      startTimeAdapter.setCellRenderer(new TimestampCellRenderer());

      return new TableColumnAdapter[] { nameAdapter, statusAdapter, startTimeAdapter, elapsedAdapter };
    }
  }


  static class TimestampCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {

        // Only Long values on real rows are converted; any other value is rendered as it is.
        if (value instanceof Long && row >= 0)
          value = formatTimestamp(((Long)value).longValue());

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }


  static class ElapsedTimeCellRenderer extends DefaultTableCellRenderer {

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
      boolean hasFocus, int row, int column) {

        if (value instanceof Long && row >= 0)
          value = formatDuration(((Long)value).longValue());

        return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
    }
  }


  static class HierarchicalColumnAdapter extends ExprTableColumnAdapter {

    // Row comparators are replaced by RuntimeStatsComparator wrappers of the column comparator.
    private Comparator specialNormalComparator;
    private Comparator specialReverseComparator;

    HierarchicalColumnAdapter(String fieldName, String columnTitle, Class type,
      int minWidth, int prefWidth, int maxWidth) {
        super(fieldName, columnTitle, false, type, minWidth, prefWidth, maxWidth);

        // Built from the column's own comparator, once in normal order and once reversed.
        specialNormalComparator = new RuntimeStatsComparator(this, getColumnComparator(), false);
        specialReverseComparator = new RuntimeStatsComparator(this, getColumnComparator(), true);
      }

      public Comparator getRowComparator() { return specialNormalComparator; }
      public Comparator getReverseRowComparator() { return specialReverseComparator; }
  }


  /*----------------------------------------------------------------------------------------*\
  |*                                     Thread Classes                                     *|
  \*----------------------------------------------------------------------------------------*/

  protected class ConnectRunnable implements Runnable {

    /**
     * Runs on its own thread when started by ConnectAction, or directly on the main thread in stop
     * mode.
     */
    public void run() {

      IOException ioe = null;
      JMException jme = null;

      try {
        // The table and combined row are reset before connecting.
        statusTable.clear();

        statusBar.showStatusMessage("Connecting to JMX server...");
        statusBar.monitorProgress(true);
        MBeanServerConnection conn = getServerConnection();
        // A cancelled prompt returns quietly; the finally block still ends the progress display.
        if (conn == null) return;

        ObjectName javaServerName = new ObjectName("com.zendazo.javaserver:type=JavaServer");
        ObjectName statsTimerName = new ObjectName("com.zendazo.javaserver:type=StatsTimer");

        // Server log records go to logListener, and periodic stats go to statsListener.
        conn.addNotificationListener(javaServerName, logListener, null, null);
        conn.addNotificationListener(statsTimerName, statsListener, null, null);

        Level serverLogLevel = getServerJmxLogLevel();
        // Selecting this level also fires the combo box's action listener, which sends it back to
        // the servers through SetLogLevelAction.
        logLevelSelector.setSelectedItem(serverLogLevel);

        // Invokes refreshAllSessions on every connection before reporting the state as connected.
        refreshServerSessionInfo();
        statusBar.showStatusMessage("");
        statusBar.setStatusField(0, "Connected");
      }
      catch (IOException ioe2) { ioe = ioe2; }
      catch (JMException jme2) { jme = jme2; }
      finally { statusBar.monitorProgress(false); }

      if (ioe != null || jme != null) {
        // Only one exception can have been caught, so whichever is set is reported.
        Exception caughtException = (ioe != null) ? ioe : jme;
        caughtException.printStackTrace();

        statusBar.showStatusMessage(caughtException.getMessage());
        statusBar.setStatusField(0, "Connect ERROR");
        // Stops the watcher started by ConnectAction, since no stats will arrive on a failed
        // connection.
        notifyWatcher.stop(); // stop the timer
      }
    }
  }


  /*---------------------------------------------------------------------------------------*\
  |*                                      Actions and Events                               *|
  \*---------------------------------------------------------------------------------------*/

  protected static class CloseSessionAction extends AbstractAction {

    private final MonitorConsole console;

    CloseSessionAction(MonitorConsole console) {
      super("Close Session...");
      this.console = console;
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent event) {

      // Only session rows can be closed.
      boolean removeSelectedRowFromTable = (console.focusedStats instanceof SessionStats);

      if (removeSelectedRowFromTable) {
        // The connection is found under the session's server key, as built by makeServerKey.
        String serverKey = console.makeServerKey(console.focusedStats);
        MBeanServerConnection conn = (MBeanServerConnection)console.jmxServerConnections.get(serverKey);
        int sessionID = console.focusedStats.getId();

        try {
          ObjectName javaServerName = new ObjectName("com.zendazo.javaserver:type=JavaServer");
          // closeSession takes the session id as a single int argument.
          conn.invoke(javaServerName, "closeSession", 
            new Object[] {new Integer(sessionID)}, new String[] {"int"});

          // The row is deleted at once instead of waiting for a later notification to report the
          // session terminated.
          IRuntimeStats matchedStats = (IRuntimeStats)console.runtimeStatsMap.get(console.focusedStats);
          if (matchedStats != null) {
            console.statusTable.getModelListTableModel().delete(matchedStats);
          }
        }
        catch (IOException ioe)  { ioe.printStackTrace(); console.statusBar.showStatusMessage(ioe.getMessage()); }
        catch (JMException jme)  { jme.printStackTrace(); console.statusBar.showStatusMessage(jme.getMessage()); }
      }
    }
  }


  protected class RemoveServerRowsRunnable implements Runnable {

    String serverKey;

    RemoveServerRowsRunnable(String serverKey) {
      this.serverKey = serverKey;
    }

    public void run() {

      ModelListTableModel tableModel = statusTable.getModelListTableModel();
      // Walks from the last row down, so deleting a row does not shift the rows still to be
      // visited.
      for (int i = tableModel.getRowCount()-1; i >= 0; --i) {
        IRuntimeStats stats = (IRuntimeStats)tableModel.getRowModel(i);
        // Rows whose makeServerKey is null never match.
        if (serverKey.equals(makeServerKey(stats))) tableModel.deleteRow(i);
      }
    }
  }


  protected static class ServerShutdownAction extends AbstractAction {

    private final MonitorConsole console;

    ServerShutdownAction(MonitorConsole console) {
      super("Shutdown Server...");
      this.console = console;
      setEnabled(false);
    }

    public void actionPerformed(ActionEvent event) {

      // A command-line port takes precedence over the focused row in choosing which server to shut
      // down.
      if (console.focusedStats instanceof ServerStats || console.initialServerPort != -1) {
        String serverKey = (console.initialServerPort != -1)
          ? ("localhost:" + console.initialServerPort)
          : console.makeServerKey(console.focusedStats);

        MBeanServerConnection conn = (MBeanServerConnection)console.jmxServerConnections.get(serverKey);
        JMXConnector connector = (JMXConnector)console.jmxConnectors.get(serverKey);
        // A server no longer connected (after a disconnect) is not called, and its rows stay.
        if (conn == null) { console.statusBar.showStatusMessage("not connected to " + serverKey); return; }

        // The entries are removed before the remote calls, so later lookups no longer find this
        // server whatever the outcome.
        console.jmxConnectors.remove(serverKey);
        console.jmxServerConnections.remove(serverKey);
        
        try {
          ObjectName javaServerName = new ObjectName("com.zendazo.javaserver:type=JavaServer");
          ObjectName statsTimerName = new ObjectName("com.zendazo.javaserver:type=StatsTimer");

          // Remove notification listeners
          conn.removeNotificationListener(javaServerName, console.logListener, null, null);
          // The listeners are removed before shutDown, so no more notifications arrive from a
          // server that is going down.
          conn.removeNotificationListener(statsTimerName, console.statsListener, null, null);

          Object[] params = new Object[1];
          // shutDown takes one Throwable argument, and null is passed.
          params[0] = null; // no Throwable

          String[] signature = new String[1]; // parameters: Throwable
          signature[0] = "java.lang.Throwable";

          conn.invoke(javaServerName, "shutDown", params, signature); // shutdown server

          connector.close();
        }
        catch (IOException ioe)  { 
          // An IOException counts as expected here, because the server may go down while
          // answering.
          System.out.println("## while shutting down server (expected): " + ioe);
          console.statusBar.showStatusMessage(ioe.getMessage());
        }
        catch (JMException jme)  { jme.printStackTrace(); console.statusBar.showStatusMessage(jme.getMessage()); }
        finally {
          // Row removal is queued on the event thread in every case, including a failed shutdown.
          SwingUtilities.invokeLater(console.new RemoveServerRowsRunnable(serverKey));
        }
      }
      else {
        System.out.println("## ShutdownAction: nothing to work with.");
      }
    }
  }


  protected static class LogLevelSetterThread extends Thread {

    Level logLevel;
    private final MonitorConsole console;

    LogLevelSetterThread(MonitorConsole console, Level logLevel) {
      this.console = console;
      this.logLevel = logLevel;
    }

    /**
     * Runs off the event thread, since each setAttribute is a remote call.
     */
    public void run() {

      System.out.println("##### setting server log-level to " + logLevel);

      try {
        ObjectName serverMBeanName = new ObjectName("com.zendazo.javaserver:type=JavaServer");

        Iterator namesIter = console.jmxServerConnections.keySet().iterator();
        while (namesIter.hasNext()) {
          MBeanServerConnection conn = (MBeanServerConnection)console.jmxServerConnections.get(namesIter.next());
          // Sets the level on every connection; an exception leaves the loop, so later connections
          // keep their old level.
          conn.setAttribute(serverMBeanName, new Attribute("JmxLogLevel", logLevel));
        }

        console.statusBar.showStatusMessage("");
      }
      catch (IOException ioe) { ioe.printStackTrace(); console.statusBar.showStatusMessage(ioe.getMessage()); }
      catch (JMException jme) { jme.printStackTrace(); console.statusBar.showStatusMessage(jme.getMessage()); }
    }
  }


  /**
   * Responsible for setting logger level on server side.
   */
  protected static class SetLogLevelAction extends AbstractAction {

    private final MonitorConsole console;

    public SetLogLevelAction(MonitorConsole console) {
      super("Set Log Level");
      this.console = console;
    }

    public void actionPerformed(ActionEvent e) {

      // The level the user just picked in the combo box.
      Level logLevel = (Level)console.logLevelSelector.getSelectedItem();
      LogLevelSetterThread updaterThread = new LogLevelSetterThread(console, logLevel);
      updaterThread.start();
    }
  }



  protected static class DisconnectAction extends AbstractAction {

    private final MonitorConsole console;

    public DisconnectAction(MonitorConsole console) {
      super(DISCONNECT_COMMAND);
      this.console = console;
    }

    public void actionPerformed(ActionEvent event) {

      // The watcher is stopped first, so it cannot start another disconnect during this one.
      console.notifyWatcher.stop();

      Iterator namesIter = console.jmxServerConnections.keySet().iterator();
      while (namesIter.hasNext()) {
        String connectorKey = (String)namesIter.next();
        MBeanServerConnection connection = (MBeanServerConnection)console.jmxServerConnections.get(connectorKey);
        JMXConnector connector = (JMXConnector)console.jmxConnectors.get(connectorKey);

        // Errors are caught per connection, so the loop goes on with the other connections.
        try {
          ObjectName javaServerName = new ObjectName("com.zendazo.javaserver:type=JavaServer");
          ObjectName statsTimerName = new ObjectName("com.zendazo.javaserver:type=StatsTimer");

          // Remove notification listeners
          connection.removeNotificationListener(javaServerName, console.logListener, null, null);
          connection.removeNotificationListener(statsTimerName, console.statsListener, null, null);

          connector.close();
        }
        catch (JMException jme)  { jme.printStackTrace(); console.statusBar.showStatusMessage(jme.getMessage()); 
        console.statusBar.setStatusField(0, "Connect ERROR"); }
        catch (IOException ioe)  { ioe.printStackTrace(); console.statusBar.showStatusMessage(ioe.getMessage()); 
        console.statusBar.setStatusField(0, "Connect ERROR"); }
      }

      // Both maps are emptied even for connections whose close failed; table rows stay as they
      // are.
      console.jmxServerConnections.clear();
      console.jmxConnectors.clear();
      console.statusBar.showStatusMessage("disconnected from server");
      console.statusBar.setStatusField(0, "Disconnected");
    }
  }


  protected static class ConnectAction extends AbstractAction {

    private final MonitorConsole console;

    public ConnectAction(MonitorConsole console) {
      super(CONNECT_COMMAND);
      this.console = console;
    }

    public void actionPerformed(ActionEvent event) {

      // Resetting to 0 keeps the watcher quiet until the first stats notification, because until
      // then the gap in seconds is far above 10000, outside the disconnect range.
      console.lastStatusNotifyTime = 0;
      console.notifyWatcher.start();

      Thread connectThread = new Thread(console.new ConnectRunnable());
      // The connect thread runs at priority 3 while the port dialog and remote calls run there.
      connectThread.setPriority(Thread.NORM_PRIORITY-2);
      connectThread.start();
    }
  }


  /**
   * Watcher that tracks how long since the last status notification
   * was received, and runs a disconnect sequence if too long.
   */
  protected class NotifyWatcherAction implements ActionListener {

    public void actionPerformed(ActionEvent e) {

      long msSinceNotice = System.currentTimeMillis() - lastStatusNotifyTime;
      // Whole seconds since the last stats notification.
      long secs = msSinceNotice/1000;

      // e.g. a last notice 12 s ago disconnects and 8 s ago does not; with checks every 5 s, a
      // lost connection is noticed between 10 and about 15 s after the last notice.
      if (secs > 10 && secs < 10000) { // no notice for more than 10 seconds
        // The disconnect stops this timer and closes every connection, so this happens once for
        // each lost connection.
        disconnectAction.actionPerformed(null);
        statusBar.showStatusMessage("server connection lost");
      }
    }
  }

}
