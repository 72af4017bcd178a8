/*
 * A static helper that splits a path string into Files without checking that they exist.
 */
package com.zendazo.xmog.java;

import java.io.File;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Helpers for building a JavaModel from a class path.
 */
public class NewJavaModelCommand
{
    /**
     * One File per entry of a path separated by File.pathSeparator, in order; empty entries are
     * dropped.
     */
    public static ArrayList convertPathToFiles(String path)
    {
        ArrayList files = new ArrayList();
        // StringTokenizer skips empty entries: on Unix, lib/a.jar::classes gives two Files,
        // lib/a.jar and classes.
        for (StringTokenizer entries = new StringTokenizer(path, File.pathSeparator); entries.hasMoreTokens(); )
        {
            files.add(new File(entries.nextToken()));
        }
        return files;
    }
}
