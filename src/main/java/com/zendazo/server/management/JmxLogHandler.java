/*
 * Bridges java.util.logging to JMX: every record that passes this handler's level is wrapped in a
 * LogRecordNotification and handed to the server's sendNotification, with the server's name as the
 * notification source. The level is copied from the server once, at construction, so a later
 * change to the server's log level reaches this handler only if setLevel is called again.
 * getNotificationInfo describes the one notification type that publish emits.
 */
package com.zendazo.server.management;

import com.zendazo.server.JavaServer;

import java.util.logging.Handler;
import java.util.logging.LogRecord;

import javax.management.MBeanNotificationInfo;

/**
 * Intercepts all {@link java.util.logging.LogRecord}s sent to the logger
 * associated with the server. Logs received LogRecords to the related
 * {@link com.zendazo.server.JavaServer}. 
 *
 * @see java.util.logging.LogRecord
 */
public class JmxLogHandler
    extends Handler
{
    private Object eventSource;
    private JavaServer javaServer;

    public static final String LOG_RECORD_NOTIFICATION_TYPE = "java.util.logging.LogRecord";

    private static final MBeanNotificationInfo[] NOTIFICATION_INFO = {
            new MBeanNotificationInfo(new String[] { LOG_RECORD_NOTIFICATION_TYPE },
                                      LOG_RECORD_NOTIFICATION_TYPE,
                                      LOG_RECORD_NOTIFICATION_TYPE) 
    };

    /** Constructs a JmxLogHandler for the given <var>javaServer</var>. */
    public JmxLogHandler(JavaServer javaServer) {
        this.javaServer = javaServer;
        // The name is read once here, so every notification from this handler carries the name the
        // server had at construction.
        this.eventSource = javaServer.getName();
        this.setLevel(javaServer.getLogLevel());
    }
      
    /**
     * Receives a log message from the logger associated with the related
     * <code>JavaServer</code> and converts the <code>LogRecord</code> to a
     * notification, which is then sent to the server.
     */
    public void publish(LogRecord record) {
        // Handler.isLoggable returns false for a null record, for a level below this handler's
        // level, and for a record the filter rejects.
        if (isLoggable(record)) {
            LogRecordNotification notification = new LogRecordNotification(eventSource, record);
	    javaServer.sendNotification(notification);
        }
    }

    public void flush() {
        return;
    }

    /**
     * Performs no operation when invoked. This is different from the standard
     * implementation of <code>close()</code>.
     */
    public void close() {
        return;
    }

    /** Returns information about the possible notifications sent. */
    public static MBeanNotificationInfo[] getNotificationInfo() {
        // Every caller gets the same array instance.
        return NOTIFICATION_INFO;
    }

}
