/*
 * Sets up server-wide class loading under a root directory and caches one AppConfig per
 * application name. The constructor builds a shared parent class loader from the shared/lib folder
 * and collects jar resource roots from the common/lib folder. If either folder is missing, it logs
 * a warning and falls back instead of failing. getAppConfig creates an AppConfig on the first
 * request for a name and returns the cached one after that, until releaseAppConfig drops it.
 */
package com.zendazo.server;

import com.zendazo.classloader.ExtensibleClassLoader;
import com.zendazo.classloader.ResourceRoot;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServerConfig
{
   private final static char SEPCHAR = File.separatorChar;

   private File serverRootDirectory;
   private Logger serverLogger;
   /**
    * Keyed by application name, with AppConfig values filled in lazily by getAppConfig.
    */
   private HashMap appConfigMap;
   private HashMap attributes;
   private ClassLoader sharedParentClassLoader;
   private ResourceRoot[] commonResourceRoots;
   /**
    * Stays 0 until setMaxSessions is called.
    */
   private int maxSessions;

   public ServerConfig(File serverRootDirectory, Logger serverLogger)
         throws IOException
   {
      this.serverRootDirectory = serverRootDirectory;
      // Must be assigned before the two helper calls below, because both of them log through this
      // field.
      this.serverLogger = serverLogger;
      this.appConfigMap = new HashMap();
      this.attributes = new HashMap();

      // These protected helpers run from the constructor, so a subclass override runs before that
      // subclass's own fields are initialized.
      this.sharedParentClassLoader = makeSharedClassLoader(serverRootDirectory);
      this.commonResourceRoots =
         collectCommonResourceRoots(serverRootDirectory);
   }

   public File getServerRootDirectory()
   {
      return serverRootDirectory;
   }

   public ClassLoader getSharedParentClassLoader()
   {
      return sharedParentClassLoader;
   }

   public ResourceRoot[] getCommonResourceRoots()
   {
      return commonResourceRoots;
   }

   public AppConfig getAppConfig(String appName)
         throws IOException
   {
      AppConfig config = (AppConfig) appConfigMap.get(appName);
      if (config == null)
      {
         config = new AppConfig(this, appName);
         // After releaseAppConfig, the next request for the same name builds a new AppConfig.
         appConfigMap.put(appName, config);
      }
      return config;
   }

   public void releaseAppConfig(String appName)
   {
      appConfigMap.remove(appName);
   }

   protected ClassLoader makeSharedClassLoader(File serverRootDirectory)
         throws IOException
   {
      File dir = new File(serverRootDirectory,
                          "shared" + SEPCHAR + "lib");
      // The parent is the loader that loaded this class, so classes it can see stay visible
      // through the shared loader.
      ExtensibleClassLoader cl = new ExtensibleClassLoader(getClass().getClassLoader());
      if (dir.exists() && dir.isDirectory())
      {
         cl.addLocalResourceRoot(dir, false);
         cl.addDirectoryJarFiles(dir, false);
      }
      else
      {
         // The loader is still returned with no local roots, so a missing folder does not stop
         // construction.
         serverLogger.log(Level.WARNING, "Server directory not found: " + dir);
      }
      serverLogger.log(Level.CONFIG, "ServerConfig shared ClassLoader = " + cl);
      return cl;
   }

   protected ResourceRoot[] collectCommonResourceRoots(File serverRootDirectory)
         throws IOException
   {
      File dir = new File(serverRootDirectory,
                          "common" + SEPCHAR + "lib");
      if (dir.exists() && dir.isDirectory())
      {
         return ExtensibleClassLoader.getJarFileResourceRoots(dir, true);
      }
      else
      {
         serverLogger.log(Level.WARNING, "Server directory not found: " + dir);
         // Returns an empty array rather than null, so callers can loop over it without a null
         // check.
         return new ResourceRoot[0];
      }
   }

   public int getMaxSessions()
   {
      return maxSessions;
   }

   public void setMaxSessions(int maxSessions)
   {
      this.maxSessions = maxSessions;
   }

   public Logger getServerLogger()
   {
      return serverLogger;
   }
}
