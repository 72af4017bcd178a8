/*
 * An unchecked wrapper that keeps the original failure as its cause, alongside a message.
 */
package com.zendazo.core;

/**
 * Reports a failure that should not happen, such as a constant pattern that does not compile.
 */
public class InternalErrorException extends RuntimeException {
    public InternalErrorException(Throwable cause, String msg) {
        super(msg, cause);
    }
}
