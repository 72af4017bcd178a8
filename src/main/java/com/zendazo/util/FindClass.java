package com.zendazo.util;

/**
 * A class utility for finding classes based on their string name. For a
 * class name, you can specify one of:
 * <PRE>
 *    package.package....class    => named class
 *    primitive type              => computed primitive type class
 *    package.package....class[]  => ANY class array corresponding to class named
 *    [[[...ClassnameHere         => ANY class array (info in string)
 *    primitive[]                 => primitive class array (one dimension?)
 *    primitive[]...              => computed primitive class array (multiple dimensions)
 * </PRE>
 * @see Class
 */
public class FindClass
{

   /**
    * Find a class given the class name. Returns a Class object.
    * @param aname The class name to find.
    * @return Returns a Class object corresponding to a class with the
    * specified name.
    * @exception ClassNotFoundException Thrown if the class could not 
    * be found.
    */
   public static Class forName(String aname) throws 
      ClassNotFoundException
   {
      // Resolves names through the loader that loaded FindClass, initializing the class found.
      return forName( aname, true, 
                      FindClass.class.getClassLoader());
   }

   /**
    * Find a class given the class name. Returns a Class object. 
    * See {@link Class#forName(String, boolean, ClassLoader)} for 
    * more information on class names and array types.
    * @param aname The class name to find.
    * @param initialize Perform class initialization.
    * @param loader The classLoader to use to find the class.
    * @return Returns a Class object corresponding to a class with the
    * specified name.
    * @exception ClassNotFoundException Thrown if the class could not 
    * be found.
    */
   public static Class forName(String aname, boolean initialize, 
                               ClassLoader loader)
      throws ClassNotFoundException
   {
      String cname = aname;
      int dm = 0;
      // Strips trailing "[]" pairs, trimming between them, so "java.lang.String [] []" gives cname
      // "java.lang.String" and dm 2.
      while (cname.endsWith("[]")) {
          cname = cname.substring(0, cname.length() - 2).trim();
          dm++;
      }

      if (dm>0) {
          // obtains array using an array descriptor
          return findArrayType(cname, dm, initialize, loader);
      }

      // checks for primitive type, could be array type
      if (cname.indexOf('.')==-1) { // no package components, just done for preformance
          if (cname.equals("boolean")) return Boolean.TYPE;
          else if (cname.equals("int")) return Integer.TYPE;
          else if (cname.equals("char")) return Character.TYPE;            
          else if (cname.equals("byte")) return Byte.TYPE;
          else if (cname.equals("short")) return Short.TYPE;
          else if (cname.equals("long")) return Long.TYPE;
          else if (cname.equals("float")) return Float.TYPE;
          else if (cname.equals("double")) return Double.TYPE;
          else if (cname.equals("void")) return Void.TYPE;
      }
      
      // Everything else goes straight to Class.forName, including descriptor names such as
      // "[Ljava.lang.String;" and names with no package.
      return Class.forName(cname, initialize, loader);
   }

	
   /** 
    * Returns the name of the class in the same style as class.forName.
    * @param clazz The class to generate a name for.
    * @param genericName If true, the package prefix is stripped.
    * @return Returns the class name, according to style.
    */
   public static String getName( Class clazz, boolean genericName )
   {
       // Array names come back as descriptors: "[[I" gives ad 2 and str "I", which becomes
       // "int[][]".
       String str = clazz.getName();
       int ad=0;
       while (str.startsWith("[")) {
           str = str.substring(1);
           ad++;
       }

       if (ad>0) {
           switch (str.charAt(0)) {
           case 'Z':
               str = "boolean";
               break;
               
           case 'B':
               str = "byte";
               break;
               
           case 'C':
               str = "char";
               break;
               
           case 'I':
               str = "int";
               break;
               
           case 'S':
               str = "short";
               break;
               
           case 'J':
               str = "long";
               break;
               
           case 'F':
               str = "float";
               break;
               
           case 'D':
               str = "double";
               break;
               
           // Object element descriptors look like "Ljava/lang/String;". The L and ; are dropped,
           // and any '/' becomes '.'.
           case 'L':
               str = str.substring(1, str.length()-1);
               str = str.replace('/','.');
               break;
           }
           for (int j=0; j<ad; j++) str = str + "[]";
           
       } 
       // Strips the package after "[]" is appended, which is safe because "[]" holds no dot.
       // "java.lang.String[]" becomes "String[]".
       if (genericName) 
       {
           int idx = str.lastIndexOf('.');
           if (idx != -1) str = str.substring(idx+1);
       }
       return str;
   }

   /**
    * Find an array type and load it as a class.
    * @param tname The array type name.
    * @param ndim The number of dimenstions.
    * @param initialize Perform class initialization.
    * @param loader The classLoader to use to find the class.
    * @return Returns the found class type.
    */
   private static Class findArrayType(String tname, int ndim, 
                                      boolean initialize, ClassLoader loader)
      throws ClassNotFoundException
   {
      // One '[' per dimension, so ndim 2 gives "[[".
      StringBuffer bname = new StringBuffer("[");
      for (int j=ndim-1; j>0; j--) bname.append("[");

      String xname = bname.toString();
      // A dotted element name becomes an object descriptor: "java.lang.String" with 2 dimensions
      // gives "[[Ljava.lang.String;".
      if (tname.indexOf('.')!=-1) { // package components
         bname.append("L").append(tname).append(";");
         xname = bname.toString();
      } else { // check for primitive type
         // Primitives use their one-letter descriptor, so "int" with 2 dimensions gives "[[I". An
         // undotted non-primitive name is treated as a class in the default package.
         if (tname.equals("char")) bname.append("C");
         else if (tname.equals("boolean")) bname.append("Z");
         else if (tname.equals("int")) bname.append("I");
         else if (tname.equals("byte")) bname.append("B");
         else if (tname.equals("short")) bname.append("S");
         else if (tname.equals("long")) bname.append("J");
         else if (tname.equals("float")) bname.append("F");
         else if (tname.equals("double")) bname.append("D");
         else if (tname.equals("void")) bname.append("V");
         else {
            bname.append("L").append(tname).append(";");
         }
         xname = bname.toString();
      }
      return Class.forName(xname, initialize, loader);
   }

   /**
    * Only static members; no instances.
    */
   private FindClass()
   {
   }

}
