/*
 * Imports a set of jar files into a JavaModel in two passes. First all jars go onto the model's
 * class path, so a class in one jar whose superclass sits in a later jar can still load. Then each
 * jar is opened in turn, and every .class entry is loaded through the model's loader. If the class
 * qualifies, it is flagged as generating on the model's JavaClass.
 */
package com.zendazo.xmog.java;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Imports jars into a JavaModel: adds them to the model's class loader and marks their public
 * classes as generating.
 */
public class ImportCommand
{
    private static final Logger logger = Logger.getLogger(ImportCommand.class.getName());

    private File[] jars;
    private JavaModel model;

    public ImportCommand(File[] jars, JavaModel model)
    {
        this.jars = jars;
        this.model = model;
    }

    /**
     * Marks as generating every class in the jars that is public (a nested one only if its outer
     * classes are too), not synthetic, not anonymous and not local. A class that fails to load
     * is logged and skipped.
     */
    public void execute()
        throws IOException
    {
        for (int i = 0; i < jars.length; i++)
        {
            // A file that is not a readable jar throws IOException here, which stops the command
            // before any class is marked.
            model.addClasspathRoot(jars[i]);
        }
        for (int i = 0; i < jars.length; i++)
        {
            // An IOException while opening a jar ends the run; classes from the jars before it
            // stay marked.
            JarFile jarFile = new JarFile(jars[i]);
            try
            {
                for (Enumeration entries = jarFile.entries(); entries.hasMoreElements(); )
                {
                    String entryName = ((JarEntry) entries.nextElement()).getName();
                    if (entryName.endsWith(".class"))
                    {
                        // An entry a/b/C$D.class becomes the binary name a.b.C$D.
                        importClass(entryName.substring(0, entryName.length() - ".class".length()).replace('/', '.'));
                    }
                }
            }
            finally
            {
                jarFile.close();
            }
        }
    }

    private void importClass(String className)
    {
        try
        {
            // Passing false keeps the static initialisers of imported classes from running.
            Class type = Class.forName(className, false, model.getClassLoader());
            boolean generating = !type.isSynthetic() && !type.isAnonymousClass() && !type.isLocalClass();
            for (Class c = type; c != null; c = c.getDeclaringClass())
            {
                // Each enclosing class must be public too, so a public Inner inside a
                // package-private Outer is not marked.
                generating &= Modifier.isPublic(c.getModifiers());
            }
            if (generating)
            {
                model.getJavaClass(type).setGenerating(true);
            }
        }
        catch (ClassNotFoundException | LinkageError ex)
        {
            // A NoClassDefFoundError from a missing dependency is a LinkageError, so that class is
            // skipped instead of stopping the import.
            logger.log(Level.WARNING, "Skipping class " + className, ex);
        }
    }
}
