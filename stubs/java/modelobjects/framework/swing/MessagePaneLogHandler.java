/*
 * Stand-in for modelobjects.framework.swing.MessagePaneLogHandler, which no package registry
 * serves. Written for the monitor console: a log handler that shows each record it publishes in a
 * MessagePane.
 */
package modelobjects.framework.swing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

public class MessagePaneLogHandler extends Handler {

  private final MessagePane messagePane;

  public MessagePaneLogHandler(MessagePane messagePane) {
    this.messagePane = messagePane;
    setFormatter(new Formatter() {
      public String format(LogRecord record) {
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        out.println(new SimpleDateFormat("HH:mm:ss").format(new Date(record.getMillis())) + ' '
          + record.getLevel() + ": " + formatMessage(record));
        if (record.getThrown() != null) record.getThrown().printStackTrace(out);
        out.flush();
        return text.toString();
      }
    });
  }

  public void publish(LogRecord record) {
    if (isLoggable(record)) messagePane.appendMessage(getFormatter().format(record));
  }

  public void flush() { }

  public void close() { }
}
