/*
 * An unchecked exception with no cause; the only data it carries is the name it is given.
 */
package com.zendazo.core;

/**
 * Reports a file or resource bundle that cannot be found; the message is its name.
 */
public class MissingFileException extends RuntimeException {
    public MissingFileException(String fileOrBundleName) {
        super(fileOrBundleName);
    }
}
