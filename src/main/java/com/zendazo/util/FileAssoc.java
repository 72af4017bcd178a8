/*
 * Serializable record pairing a path with a description and a version, all public fields, printed
 * as "[path, desc, version]".
 */
package com.zendazo.util;

import java.io.Serializable;

public class FileAssoc implements Serializable {
    public String path;
    public String desc;
    public String version;

    public FileAssoc(String path, String desc, String version) {
        this.path = path;
        this.desc = desc;
        this.version = version;
    }

    public final String toString() {
        return "[" + path + ", " + desc + ", " + version + "]";
    }
}
