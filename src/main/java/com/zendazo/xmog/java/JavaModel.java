/*
 * Builds and caches the JavaClass wrappers for one class path. The constructor adds each existing
 * class-path file as a normal root of the model's own loader, and ImportCommand adds jars the same
 * way through addClasspathRoot. Classes are loaded without being initialised and are wrapped on
 * demand by getJavaClass. getJavaClass keeps one JavaClass per Class in a map ordered by first
 * request, and getGeneratingClasses filters that map.
 */
package com.zendazo.xmog.java;

import com.zendazo.classloader.ExtensibleClassLoader;
import com.zendazo.classloader.ResourceRoot;
import com.zendazo.xmog.TechnologyModel;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A model of the Java classes reachable from a class path, read through reflection. The
 * classes are loaded, without being initialised, by a class loader of the model's own over the
 * class path roots and the imported jars; the JDK's classes come from the platform class loader,
 * so the JRE library directory is not read.
 */
public class JavaModel extends TechnologyModel
{
    /**
     * With the platform loader as parent, this program's own class path is left out of lookups, so
     * only JDK classes can take precedence over the model's roots.
     */
    private ExtensibleClassLoader classLoader = new ExtensibleClassLoader(ClassLoader.getPlatformClassLoader());
    /**
     * Keeps insertion order and drops a file whose path equals one added before, although the
     * loader still gets a new root for it.
     */
    private Set classpathRoots = new LinkedHashSet();
    private Map classes = new LinkedHashMap();

    /**
     * classpathFiles are the entries of classpath as Files; those that do not exist are left out.
     */
    public JavaModel(String name, File jreLibDir, String classpath, List classpathFiles)
        throws IOException
    {
        for (Iterator iter = classpathFiles.iterator(); iter.hasNext(); )
        {
            File file = (File) iter.next();
            // Missing entries are skipped without notice; one that exists but cannot be opened
            // throws IOException and aborts construction.
            if (file.exists())
            {
                addClasspathRoot(file);
            }
        }
    }

    public Set getAllClasspathRoots()
    {
        return new LinkedHashSet(classpathRoots);
    }

    /**
     * The class of the given Class.getName() form name, or null if the model cannot load it.
     */
    public JavaClass importClassFromClasspath(String className)
    {
        try
        {
            // Accepts binary and array names such as p.Outer$Inner or [Lp.C;. A primitive keyword
            // such as int is not found and gives null, and a LinkageError is not caught here.
            return getJavaClass(Class.forName(className, false, classLoader));
        }
        catch (ClassNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * A copy of the classes marked as generating, in the order they entered the model.
     */
    public Collection getGeneratingClasses()
    {
        ArrayList generating = new ArrayList();
        // The map also holds types met only as superclasses, parameters and the like, which are
        // left out unless flagged.
        for (Iterator iter = classes.values().iterator(); iter.hasNext(); )
        {
            JavaClass javaClass = (JavaClass) iter.next();
            if (javaClass.isGenerating())
            {
                generating.add(javaClass);
            }
        }
        return generating;
    }

    public static boolean isSubtypeOf(JavaClass sub, JavaClass sup)
    {
        // Uses reflection's assignability: a class is a subtype of itself and of Object, but int
        // is not a subtype of Integer.
        return sup.getType().isAssignableFrom(sub.getType());
    }

    void addClasspathRoot(File file)
        throws IOException
    {
        // The root is built first, so a file that fails to open is never recorded in
        // classpathRoots.
        classLoader.addResourceRoot(new ResourceRoot(file), false);
        classpathRoots.add(file);
    }

    ClassLoader getClassLoader()
    {
        return classLoader;
    }

    /**
     * The one JavaClass of type in this model, or null for null.
     */
    JavaClass getJavaClass(Class type)
    {
        if (type == null)
        {
            return null;
        }
        // The map is keyed by Class identity, so two classes of the same name from different
        // loaders get separate wrappers.
        JavaClass javaClass = (JavaClass) classes.get(type);
        if (javaClass == null)
        {
            javaClass = new JavaClass(this, type);
            classes.put(type, javaClass);
        }
        return javaClass;
    }

    JavaClass[] getJavaClasses(Class[] types)
    {
        JavaClass[] javaClasses = new JavaClass[types.length];
        for (int i = 0; i < types.length; i++)
        {
            javaClasses[i] = getJavaClass(types[i]);
        }
        return javaClasses;
    }
}
