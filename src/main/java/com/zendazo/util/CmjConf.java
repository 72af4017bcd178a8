/*
 * Queries and sets classpath settings by running a native configuration program from the product's
 * bin directory with -vers and -conf options and one action flag. Read queries take the first line
 * the program prints, or an empty string when it prints nothing. The JavaModel overloads first
 * pull the version and configuration names from the model's preferences.
 */
package com.zendazo.util;

import com.zendazo.core.MissingFileException;
import com.zendazo.xmog.java.JavaModel;

import java.io.File;

/* A query/set utility for the client-side classpath configuration. */
public class CmjConf {
    /**
     * Both paths are built at class load. If com.zendazo.xmog.home is unset, the literal text
     * "null" ends up in them.
     */
    private static String binDir = System.getProperty("com.zendazo.xmog.home") + File.separator + "bin";
    private static String confFile = System.getProperty("com.zendazo.xmog.home") +File.separator+"bin"+File.separator+ "cmjconf20" + ending();
    private static String confKey = "com.zendazo.xmog.cmjConfiguration";
    private static String versKey = "com.zendazo.xmog.cmjVersion";

    /**
     * Appends ".exe" on Windows so the exists check and the launch both name the real program
     * file.
     */
    static private String ending() {
        if (isWindows()) {
            return ".exe";
        }
        else {
            return "";
        }
    }

    /**
     * Throws MissingFileException before launching when the program file is absent; for example,
     * output lines {"/a.jar:/b.jar", "done"} give "/a.jar:/b.jar".
     */
    static public String getClasspath(String vers, String conf) {
        if (!new File(confFile).exists()) {
            throw new MissingFileException(confFile);
        }
        ProcessRunner ps = new ProcessRunner(confFile, new String[] {"-vers", vers, "-conf", conf, "-reportcp"}, null, binDir);
        ps.run();
        String[] cplines = ps.getOutputLines();
        String cl;
        if (cplines != null && cplines.length > 0) {
            cl = cplines[0];
        }
        else {
            cl = "";
        }
        return cl;
    }

    /**
     * Same pattern as getClasspath, but the -reportjvm flag asks the program for the runtime
     * library it reports.
     */
    static public String getRuntimeLib(String vers, String conf) {		
        if (!new File(confFile).exists()) {
            throw new MissingFileException(confFile);
        }
        ProcessRunner ps = new ProcessRunner(confFile, new String[] {"-vers", vers, "-conf", conf, "-reportjvm"}, null, binDir);
        ps.run();
        String[] cplines = ps.getOutputLines();
        String cl;
        if (cplines != null && cplines.length > 0) {
            cl = cplines[0];
        }
        else {
            cl = "";
        }
        return cl;
    }	

    static public String getClasspath(JavaModel model) {
        String conf = model.getPreferences().get(confKey);
        String vers = model.getPreferences().get(versKey);
        return getClasspath(vers, conf);		
    }

    static public void setClasspath(JavaModel model, String cp) {
        String conf = model.getPreferences().get(confKey);
        String vers = model.getPreferences().get(versKey);
        setClasspath(vers, conf, cp);
    }

	
    /**
     * Runs the program with -cp and the new classpath; its exit status and output are not read
     * here.
     */
    static private void setClasspath(String vers, String conf, String cp) {
        ProcessRunner ps = new ProcessRunner(confFile, new String[] {"-vers", vers, "-conf", conf, "-cp", cp}, null, binDir);
        ps.run();
    }
    static public boolean isWindows() {
        String OS = System.getProperty("os.name");
        if (OS.startsWith("Windows")) {
            return true;
        }
        else {
            return false;
        }
    }		
}
