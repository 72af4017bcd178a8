/*
 * Stand-in for modelobjects.framework.swing.StatusBar, which no package registry serves. Written
 * for the monitor console: a bar with a status message, numbered status fields, a progress
 * indicator and the time of day. Every method may be called from any thread.
 */
package modelobjects.framework.swing;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

public class StatusBar extends JPanel {

  private final JLabel messageLabel = new JLabel(" ");
  private final JPanel fieldsPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 4, 0));
  private final ArrayList<JLabel> statusFields = new ArrayList<>();
  private final JProgressBar progressBar = new JProgressBar();
  private final JLabel timeLabel = new JLabel();

  /** Runs only while the bar is displayable, so it never keeps the JVM alive on its own. */
  private final Timer clock = new Timer(1000,
    event -> timeLabel.setText(new SimpleDateFormat("HH:mm:ss").format(new Date())));

  public StatusBar() {
    super(new BorderLayout());
    setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));
    messageLabel.setName("statusMessage");
    progressBar.setIndeterminate(true);
    progressBar.setVisible(false);
    timeLabel.setVisible(false);
    fieldsPanel.add(progressBar);
    fieldsPanel.add(timeLabel);
    add(messageLabel, BorderLayout.CENTER);
    add(fieldsPanel, BorderLayout.EAST);
  }

  public void addNotify() {
    super.addNotify();
    clock.start();
  }

  public void removeNotify() {
    clock.stop();
    super.removeNotify();
  }

  public void setStatusFieldSizeInChars(int field, int chars) {
    onEventThread(() -> {
      JLabel label = statusField(field);
      label.setPreferredSize(new Dimension(label.getFontMetrics(label.getFont()).charWidth('0') * chars,
        label.getPreferredSize().height));
      fieldsPanel.revalidate();
    });
  }

  public void setStatusField(int field, String text) {
    onEventThread(() -> statusField(field).setText(text));
  }

  public void showTimeOfDay(boolean show) {
    onEventThread(() -> timeLabel.setVisible(show));
  }

  /** Shows the message; null or empty clears it. */
  public void showStatusMessage(String message) {
    onEventThread(() -> messageLabel.setText((message == null || message.length() == 0) ? " " : message));
  }

  public void monitorProgress(boolean inProgress) {
    onEventThread(() -> progressBar.setVisible(inProgress));
  }

  /** The numbered field, created with those before it on first use. */
  private JLabel statusField(int field) {
    while (statusFields.size() <= field) {
      JLabel label = new JLabel(" ");
      label.setName("statusField" + statusFields.size());
      label.setBorder(BorderFactory.createLoweredBevelBorder());
      fieldsPanel.add(label, statusFields.size());
      statusFields.add(label);
    }
    return statusFields.get(field);
  }

  private static void onEventThread(Runnable action) {
    if (SwingUtilities.isEventDispatchThread()) action.run();
    else SwingUtilities.invokeLater(action);
  }
}
