/*
 * A checked exception: the entry's name becomes the message and nested becomes the cause, with the
 * arguments in reversed order.
 */
package com.zendazo.xmog.java.reflect;

import com.zendazo.core.ZendazoException;

/**
 * Reports a file or directory that is not an entry of the class path.
 */
public class NotClasspathEntryException extends ZendazoException {
    public NotClasspathEntryException(String entry, Throwable nested) {
        super(nested, entry);
    }
}
