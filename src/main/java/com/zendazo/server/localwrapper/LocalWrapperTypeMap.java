package com.zendazo.server.localwrapper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Keeps the map from local types to types that serve to wrap them.
 */
public class LocalWrapperTypeMap
{
   // 
   //---------  Static constants  ---------
   // 
   private static final String TYPEMAP_PROPERTIES_PATH =
         "local_wrapper_typemap.properties";

   // 
   //---------  Instance data  ---------
   // 
   private ClassLoader classLoader;
   private Logger logger;
   private HashMap typeMap;
   private HashMap typeNameMap;

   public LocalWrapperTypeMap(ClassLoader classLoader, Logger logger)
   {
      this.classLoader = classLoader;
      this.logger = logger;

      typeMap = new HashMap();
      typeNameMap = new HashMap();

      // A missing or unreadable properties resource is only logged. The name map stays empty, so
      // every lookup then yields null and nothing gets wrapped.
      try
      {
         initFromProperties();
      }
      catch (IOException ioe)
      {
         logger.log(Level.WARNING,
               "Unable to initialize LocalWrapperTypeMap.", ioe);
      }
   }

   /**
    * Get the wrapper class that provides access to a local
    * (in-Java-server) object.
    */
   public Class getWrapperClassFor(Object localObject)
         throws ClassNotFoundException
   {
      if (localObject == null)
      {
         return null;
      }
      return getWrapperClassForLocalType(localObject.getClass());
   }

   /**
    * Get the wrapper class that provides access to a local
    * (in-Java-server) Class object.
    */
   public Class getWrapperClassForLocalType(Class localType)
         throws ClassNotFoundException
   {
      // A cached null cannot be told apart from a miss, so unmapped types are searched again on
      // every call.
      Class wrapperClass = (Class) typeMap.get(localType);
      if (wrapperClass == null)
      {
         wrapperClass = findWrapperClass(localType);
         typeMap.put(localType, wrapperClass);
      }
      return wrapperClass;
   }

   /**
    * Return true if the local object of this type must be
    * mapped to itself (i.e., it cannot be wrapped), which is
    * the case when its type is mapped to "void".
    */
   public boolean isNonMappedType(Class localType)
         throws ClassNotFoundException
   {
      // void.class marks pass-through types; it comes from the value "void" in the properties.
      return (getWrapperClassForLocalType(localType) == void.class);
   }

   // 
   //---------  Private Properties init  ---------
   // 
   /**
    * Initialize typeNameMap from a hard-coded relative-resource property file.
    */
   private void initFromProperties()
         throws IOException
   {
      // ClassLoader resource names are resolved from the loader's root, not from this class's
      // package.
      InputStream is = classLoader.getResourceAsStream(TYPEMAP_PROPERTIES_PATH);
      if (is == null)
      {
         throw new FileNotFoundException(TYPEMAP_PROPERTIES_PATH);
      }
      else
      {
         Properties typeNameMappings = new Properties();
         try { typeNameMappings.load(is); }  // may throw IOException
         finally { is.close(); }

         // Keys are local class names as returned by Class.getName. Values are wrapper class names
         // or "void".
         typeNameMap.putAll(typeNameMappings);
      }
   }

   /**
    * Return the type to be used in place of <code>localType</code>
    * in the wrapper, or <code>void.class</code> if the local type
    * is one for which the instance itself should be passed,
    * with no wrapper-instance creation involved.
    */
   private Class findWrapperClass(Class localType)
         throws ClassNotFoundException
   {
      // No superclass left (past Object, or an interface): no mapping exists.
      if (localType == null)
      {
         return null;
      }

      String mappedTypeName = (String) typeNameMap.get(localType.getName());
      if (mappedTypeName != null)
      {
         // Loaded through the configured loader without running static initializers. An unknown
         // name throws ClassNotFoundException to the caller.
         return (mappedTypeName.equals("void"))? void.class:
                     Class.forName(mappedTypeName, false, classLoader);
      }

      // Walks up the superclass chain, so a superclass's mapping covers its subclasses. For
      // example, ArrayList with no entry of its own takes AbstractList's. Interfaces are never
      // consulted.
      return findWrapperClass(localType.getSuperclass());
   }
}
