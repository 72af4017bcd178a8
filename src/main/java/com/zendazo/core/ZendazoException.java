/*
 * A checked exception whose nested exception is simply its cause, so standard exception chaining
 * sees it too.
 */
package com.zendazo.core;

import java.io.PrintWriter;

/**
 * A checked exception with a nested exception, which is also its cause.
 */
public class ZendazoException extends Exception implements ZendazoExceptionIfc {
    public ZendazoException(Throwable nested, String msg) {
        super(msg, nested);
    }

    public Throwable getNestedException() {
        return getCause();
    }

    /**
     * Unlike printStackTrace, no Caused by lines are printed; the nested exception's trace is left
     * to the caller.
     */
    public void superPrintStackTrace(PrintWriter pw) {
        pw.println(this);
        StackTraceElement[] trace = getStackTrace();
        for (int i = 0; i < trace.length; i++) {
            pw.println("\tat " + trace[i]);
        }
    }
}
