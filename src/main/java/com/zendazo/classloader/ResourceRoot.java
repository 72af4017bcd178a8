/*
 * Wraps one canonical directory or jar file and answers, for a slash-separated resource name,
 * whether it holds that entry, its URL and its bytes. A directory is checked on the file system at
 * each call. A jar is opened once in the constructor, and that same JarFile serves every lookup,
 * while each read opens and closes its own stream.
 */
package com.zendazo.classloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * One directory or jar file that classes and resources are read from. A root is shared by many
 * class loaders, so it stays open and every read leaves it as it was.
 */
public class ResourceRoot
{
   private File file;
   private JarFile jarFile;
   private URL baseURL;

   public ResourceRoot(File file)
         throws IOException
   {
      // A path that is not a directory is opened as a jar, so a missing file or one that is not a
      // zip archive fails here with an IOException.
      this.file = file.getCanonicalFile();
      if (this.file.isDirectory())
      {
         // File.toURI ends a directory's URI with a slash, so resolving a name against it appends
         // the name instead of replacing the last segment.
         this.baseURL = this.file.toURI().toURL();
      }
      else
      {
         this.jarFile = new JarFile(this.file);
         // For /x/y.jar the base is jar:file:/x/y.jar!/, and a/b/C.class resolves to
         // jar:file:/x/y.jar!/a/b/C.class.
         this.baseURL = new URL("jar:" + this.file.toURI().toURL() + "!/");
      }
   }

   public File getFile()
   {
      return file;
   }

   /**
    * The URL of the named resource ("a/b/C.class"), or null when this root does not hold it.
    */
   public URL getResource(String name)
   {
      if (jarFile == null)
      {
         if (!new File(file, name.replace('/', File.separatorChar)).isFile())
         {
            return null;
         }
      }
      else if (jarFile.getJarEntry(name) == null)
      {
         return null;
      }
      try
      {
         return new URL(baseURL, name);
      }
      catch (MalformedURLException e)
      {
         return null;
      }
   }

   /**
    * The contents of the named resource, or null when this root does not hold it.
    */
   public byte[] getBytes(String name)
         throws IOException
   {
      InputStream in;
      if (jarFile == null)
      {
         File f = new File(file, name.replace('/', File.separatorChar));
         if (!f.isFile())
         {
            return null;
         }
         in = new FileInputStream(f);
      }
      else
      {
         JarEntry entry = jarFile.getJarEntry(name);
         if (entry == null)
         {
            return null;
         }
         in = jarFile.getInputStream(entry);
      }
      try
      {
         ByteArrayOutputStream out = new ByteArrayOutputStream();
         byte[] buf = new byte[8192];
         int n;
         // Reading stops at the first call that yields no bytes.
         while ((n = in.read(buf)) > 0)
         {
            out.write(buf, 0, n);
         }
         return out.toByteArray();
      }
      finally
      {
         // Closing in finally releases the file or entry stream even when a read fails; the
         // JarFile itself stays open.
         in.close();
      }
   }

   public String toString()
   {
      return file.getPath();
   }
}
