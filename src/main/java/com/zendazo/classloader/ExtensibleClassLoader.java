/*
 * Loads classes and resources from ResourceRoot objects kept in two lists, preferred and normal,
 * which callers may extend at any time. Every lookup first copies a list under the loader's
 * monitor and then walks the copy without the lock, so a root added during a lookup is seen only
 * by later ones. Class lookup checks loaded classes, then preferred roots, then the parent, then
 * normal roots, and resource lookup follows the same order. getJarFileResourceRoots is a static
 * helper that opens one ResourceRoot per jar file in a directory.
 */
package com.zendazo.classloader;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

/**
 * A class loader that reads from resource roots added after it is made. Lookup order: classes
 * already loaded, then the preferred roots (child first, in the order added; java.* always comes
 * from the parent), then the parent, then the normal roots in the order added.
 */
public class ExtensibleClassLoader extends ClassLoader
{
   /**
    * Both lists are guarded by this loader's monitor, and only addResourceRoot and getRoots touch
    * them.
    */
   private List preferredRoots = new ArrayList();
   private List normalRoots = new ArrayList();

   public ExtensibleClassLoader(ClassLoader parent)
   {
      super(parent);
   }

   public synchronized void addResourceRoot(ResourceRoot root, boolean preferred)
   {
      (preferred ? preferredRoots : normalRoots).add(root);
   }

   /**
    * Adds a directory of loose classes and resources.
    */
   public void addLocalResourceRoot(File dir, boolean preferred)
         throws IOException
   {
      addResourceRoot(new ResourceRoot(dir), preferred);
   }

   /**
    * Adds every *.jar in dir.
    */
   public void addDirectoryJarFiles(File dir, boolean preferred)
         throws IOException
   {
      // The jars are always added sorted by file name, so the search order does not depend on how
      // the file system lists them.
      ResourceRoot[] roots = getJarFileResourceRoots(dir, true);
      for (int i = 0; i < roots.length; i++)
      {
         addResourceRoot(roots[i], preferred);
      }
   }

   /**
    * One root per *.jar in dir, an empty array for none; sorted by file name when sortByName is
    * set, else in the order the directory lists them.
    */
   public static ResourceRoot[] getJarFileResourceRoots(File dir, boolean sortByName)
         throws IOException
   {
      // The match ignores case, so A.JAR counts; listFiles gives null when dir is not a readable
      // directory, and that becomes an empty result.
      File[] jars = dir.listFiles((d, name) -> name.toLowerCase().endsWith(".jar"));
      if (jars == null)
      {
         return new ResourceRoot[0];
      }
      if (sortByName)
      {
         Arrays.sort(jars);
      }
      ResourceRoot[] roots = new ResourceRoot[jars.length];
      for (int i = 0; i < jars.length; i++)
      {
         // Each ResourceRoot opens its jar at once, so an unreadable jar throws here and no roots
         // are returned.
         roots[i] = new ResourceRoot(jars[i]);
      }
      return roots;
   }

   protected Class loadClass(String name, boolean resolve)
         throws ClassNotFoundException
   {
      // Locking on the name's loading lock keeps two threads from defining the same class twice,
      // which defineClass would reject with a LinkageError.
      synchronized (getClassLoadingLock(name))
      {
         Class c = findLoadedClass(name);
         // Names in java.* skip the preferred roots because defineClass refuses that package with
         // a SecurityException.
         if (c == null && !name.startsWith("java."))
         {
            // A read error in a preferred root ends the lookup here with ClassNotFoundException,
            // before the parent is asked.
            c = defineFromRoots(name, getRoots(true));
         }
         if (c == null)
         {
            try
            {
               c = getParent().loadClass(name);
            }
            catch (ClassNotFoundException e)
            {
               // Normal roots are consulted only when the parent fails, so a class the parent has
               // always wins over a copy in a normal root.
               c = defineFromRoots(name, getRoots(false));
               if (c == null)
               {
                  // Rethrowing the parent's exception keeps its message when no root holds the
                  // class.
                  throw e;
               }
            }
         }
         if (resolve)
         {
            resolveClass(c);
         }
         return c;
      }
   }

   public URL getResource(String name)
   {
      // Unlike loadClass, resources under java/ are also looked up in the preferred roots first.
      URL url = findInRoots(name, getRoots(true));
      if (url == null)
      {
         url = getParent().getResource(name);
      }
      if (url == null)
      {
         url = findInRoots(name, getRoots(false));
      }
      return url;
   }

   public Enumeration getResources(String name)
         throws IOException
   {
      List urls = new ArrayList();
      addFromRoots(urls, name, getRoots(true));
      // Duplicates are kept, so a resource present in several places yields one URL per place, in
      // search order.
      urls.addAll(Collections.list(getParent().getResources(name)));
      addFromRoots(urls, name, getRoots(false));
      return Collections.enumeration(urls);
   }

   public String toString()
   {
      return getClass().getName() + "[preferred=" + getRoots(true) + ", normal=" + getRoots(false) + "]";
   }

   private synchronized List getRoots(boolean preferred)
   {
      // Returning a copy lets callers iterate without holding the lock.
      return new ArrayList(preferred ? preferredRoots : normalRoots);
   }

   private Class defineFromRoots(String name, List roots)
         throws ClassNotFoundException
   {
      // For example, a.b.C becomes the resource a/b/C.class in the package a.b.
      String resourceName = name.replace('.', '/') + ".class";
      for (int i = 0; i < roots.size(); i++)
      {
         try
         {
            byte[] bytes = ((ResourceRoot) roots.get(i)).getBytes(resourceName);
            if (bytes != null)
            {
               int dot = name.lastIndexOf('.');
               // A dot at index zero or none at all means the unnamed package, which gets no
               // package definition; a named package is defined once, with no manifest attributes,
               // and later classes in it reuse it.
               if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null)
               {
                  definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
               }
               return defineClass(name, bytes, 0, bytes.length);
            }
         }
         catch (IOException e)
         {
            // An IOException stops the search instead of trying the remaining roots.
            throw new ClassNotFoundException(name, e);
         }
      }
      return null;
   }

   private static URL findInRoots(String name, List roots)
   {
      for (int i = 0; i < roots.size(); i++)
      {
         URL url = ((ResourceRoot) roots.get(i)).getResource(name);
         if (url != null)
         {
            return url;
         }
      }
      return null;
   }

   private static void addFromRoots(List urls, String name, List roots)
   {
      for (int i = 0; i < roots.size(); i++)
      {
         URL url = ((ResourceRoot) roots.get(i)).getResource(name);
         if (url != null)
         {
            urls.add(url);
         }
      }
   }
}
