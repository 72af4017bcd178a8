/*
 * Stand-in for modelobjects.framework.swing.MessagePane, which no package registry serves.
 * Written for the monitor console: a read-only text area of log messages that keeps the newest
 * getMaxMessageCount() of them.
 */
package modelobjects.framework.swing;

import java.awt.event.ActionEvent;
import java.util.LinkedList;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class MessagePane extends JTextArea {

  /** Length of each message shown, oldest first; read and changed on the event thread only. */
  private final LinkedList<Integer> messageLengths = new LinkedList<>();
  private volatile int maxMessageCount = 100;

  private final Action clearAction = new AbstractAction("Clear") {
    public void actionPerformed(ActionEvent event) {
      setText("");
      messageLengths.clear();
    }
  };

  public MessagePane() {
    setEditable(false);
  }

  public int getMaxMessageCount() { return maxMessageCount; }

  public void setMaxMessageCount(int maxMessageCount) {
    this.maxMessageCount = maxMessageCount;
    SwingUtilities.invokeLater(this::removeOldMessages);
  }

  public Action getClearAction() { return clearAction; }

  /** Appends a message from any thread; the oldest messages go past the maximum count. */
  public void appendMessage(String message) {
    SwingUtilities.invokeLater(() -> {
      append(message);
      messageLengths.add(message.length());
      removeOldMessages();
    });
  }

  private void removeOldMessages() {
    int length = 0;
    while (messageLengths.size() > maxMessageCount) length += messageLengths.removeFirst();
    if (length > 0) replaceRange("", 0, length);
  }
}
