/*
 * Lets code treat checked and other exceptions alike when walking a nested chain and printing each
 * link's own frames.
 */
package com.zendazo.core;

import java.io.PrintWriter;

/**
 * An exception that carries a nested exception. Viewers and reports list the chain themselves, so
 * superPrintStackTrace prints this throwable's own trace only.
 */
public interface ZendazoExceptionIfc {
    public Throwable getNestedException();
    public void superPrintStackTrace(PrintWriter pw);
}
