package com.zendazo.util;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

/**
 * A utility class designed to parse out attribute values in a jar file.
 */
public class JarInspector
{
   public JarInspector(String jarfile, String name, String attribute)
   {
      this.jarfile = jarfile;
      this.name = name;
      this.attribute = attribute;
   }

   /**
    * Reads a named per-entry section of the manifest (getEntries), not the main attributes, and
    * prints the value to standard output. Exits with 2 if the jar cannot be read, 3 if the section
    * is missing (a jar without a manifest has no sections) and 4 if the attribute is missing.
    */
   public void inspect() 
   {
      try 
      {
         JarFile file = new JarFile( jarfile );
         Manifest manifest = file.getManifest();
         Map entries = manifest != null ? manifest.getEntries() : java.util.Collections.EMPTY_MAP;
         Attributes attrs = (Attributes)entries.get(name);
         
         if (attrs != null) 
         {
            String val = attrs.getValue(attribute);
            if (val != null) {
               System.out.println( val );
            } 
            else 
            {
               System.err.println( "Value '" + attribute + "' not found." );
               System.exit( 4 );
            }
         } 
         else 
         {
            System.err.println( "Attribute '" + name + "' not found." );
            System.exit( 3 );
         }
      } 
      catch (IOException exc) {
         System.err.println( "File '" + jarfile + "' cannot be read: " + exc );
         System.exit( 2 );
      }
   }
 
   /**
    * Exits with 1 for fewer than three arguments and 2 if the jar file does not exist or cannot be
    * read. Extra arguments are ignored.
    */
   public static final void main(String[] args) 
   {
      if (args.length < 3) 
      {
         System.err.println( "JarInspector takes three arguments: jarfile, attribute name, and attribute value name" );
         System.exit( 1 );
      } 
      else 
      {
         if (!new File(args[0]).exists()) 
         {
            System.err.println( "JarInspector takes three arguments: jarfile, attribute name, and attribute value name" );
            System.err.println( "File '" + args[0] + "' does not exist." );
            System.exit( 2 );
         } 
         else 
         {
            JarInspector inspect = new JarInspector( args[0], args[1], args[2] );
            inspect.inspect();
         }
      }
   }
   private String jarfile;
   private String name;
   private String attribute;
}
