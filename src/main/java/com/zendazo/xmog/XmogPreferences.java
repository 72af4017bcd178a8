/*
 * Reads settings live from the JVM system properties with no caching, so a System.setProperty call
 * is seen at once; an unset key gives null or the given default.
 */
package com.zendazo.xmog;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.TreeSet;

/**
 * The product's settings, read from the system properties, so -Dcom.zendazo.xmog.smtpServer=...
 * and the like set them.
 */
public class XmogPreferences {
    public String get(String key) {
        return System.getProperty(key);
    }

    public String get(String key, String defaultValue) {
        return System.getProperty(key, defaultValue);
    }

    /**
     * Prints every setting as key=value, sorted by key.
     */
    public void dump(PrintWriter pw) {
        // Only properties whose key and value are both strings are listed; each value is read
        // again, so one removed in the meantime prints as null.
        Iterator keys = new TreeSet(System.getProperties().stringPropertyNames()).iterator();
        while (keys.hasNext()) {
            String key = (String) keys.next();
            pw.println(key + "=" + System.getProperty(key));
        }
    }
}
