/*
 * Wraps a LogRecord as a JMX notification. The record's sequence number, timestamp and message
 * fill the notification's own fields, and the record's throwable becomes the user data. The record
 * itself is kept whole for getLogRecord.
 */
package com.zendazo.server.management;

import java.io.Serializable;
import java.util.logging.LogRecord;

import javax.management.Notification;

/**
 * An MBean notification that is sent when a log message is received.
 *
 * @see java.util.logging.LogRecord
 */
public class LogRecordNotification
    extends Notification
    implements Serializable
{
    private LogRecord logRecord;

    /** Constructs a LogRecordNotification with the given parameters. */
    public LogRecordNotification(Object source, LogRecord logRecord) {
        // Uses the type constant that JmxLogHandler declares in its notification info, so
        // listeners that filter on that type receive these notifications.
        super(JmxLogHandler.LOG_RECORD_NOTIFICATION_TYPE,
              source,
              logRecord.getSequenceNumber(),
              logRecord.getMillis(),
              logRecord.getMessage());
              
        this.logRecord = logRecord;
        // The user data stays null when the record carries no throwable.
        this.setUserData(logRecord.getThrown());
    }

    /** Returns the log record that this notification represents. */
    public LogRecord getLogRecord() {
        return logRecord;
    }

    /** Returns a string representation of this log record. */
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<LogRecordNotification ");
        sb.append(" source=\"");
        sb.append(getSource());
        sb.append("\" message=\"");
        // This is the record's raw message, so any parameter placeholders in it appear as written,
        // not substituted.
        sb.append(getLogRecord().getMessage());
        sb.append("\">");
        return sb.toString();
    }

}
