package com.zendazo.server.remote;

/** Utility class for converting Strings in other processes.
 */
public class RemoteStringUtils {

    // /////////////////////////////////////////////////////////////////////
    // Public static methods
    // /////////////////////////////////////////////////////////////////////

    /** Converts a remote String into a local String object. */
    public static final String toString(String remoteString) {
        // Returns its argument unchanged, so null maps to null.
        return remoteString;
    }
}
