/*
 * Derives the names of generated wrapper classes from Java types, using a package prefix, a class
 * prefix and an array prefix held per instance, plus a static table of predefined types.
 * getWrapperClassName passes primitives, String and the boxed types through unchanged, takes
 * predefined names from the table, names arrays after their element's wrapper and gives other
 * classes a prefixed package and class name. getRemoteSuperclassName walks up the superclass chain
 * and hands the chosen ancestor to getSuperclassWrapperName. convertJvmTypeNameToJavaTypeName
 * turns JVM type names into Java source names. All naming methods read the prefixes, so changing
 * them between calls yields different names for the same type.
 */
package com.zendazo.server.wrappergen;

import com.zendazo.server.localwrapper.LocalBooleanArrayWrapper;
import com.zendazo.server.localwrapper.LocalByteArrayWrapper;
import com.zendazo.server.localwrapper.LocalCharArrayWrapper;
import com.zendazo.server.localwrapper.LocalDoubleArrayWrapper;
import com.zendazo.server.localwrapper.LocalExceptionWrapper;
import com.zendazo.server.localwrapper.LocalFloatArrayWrapper;
import com.zendazo.server.localwrapper.LocalInstanceWrapper;
import com.zendazo.server.localwrapper.LocalIntArrayWrapper;
import com.zendazo.server.localwrapper.LocalLongArrayWrapper;
import com.zendazo.server.localwrapper.LocalObjectArrayWrapper;
import com.zendazo.server.localwrapper.LocalRuntimeExceptionWrapper;
import com.zendazo.server.localwrapper.LocalShortArrayWrapper;
import com.zendazo.server.localwrapper.LocalThrowableWrapper;
import com.zendazo.xmog.java.JavaClass;

import java.util.HashMap;

/**
 * utility class for converting java class/type name to generated wrapper class name;
 */

public class ClassNameConverter
{
    /**
     * Package prefix for generated wrappers; with the default, the package "com.foo" becomes
     * "_remote_.com.foo".
     */
    public static final  String DEFAULT_PACKAGE_NAME_PREFIX = "_remote_";
    /**
     * Prepended to the simple class name, so "Bar" becomes "R_Bar".
     */
    public static final  String DEFAULT_CLASS_NAME_PREFIX   = "R_";
    /**
     * Inserted before the element wrapper's simple name when naming array wrappers.
     */
    public static final  String DEFAULT_ARRAY_WRAPPER_PREFIX   = "arrayof_";
    private String packageNamePrefix;
    private String classNamePrefix;
    private String arrayWrapperPrefix;

    /**
     * Keys are Class.getName() values, so array keys are JVM names such as "[I" or
     * "[Ljava.lang.Object;", and only one-dimensional arrays are listed; Object and the exception
     * types map to themselves.
     */
    private static String[][] PREDEFINED_TYPE_MAPPING =
        { 
        	{ Object.class.getName(), Object.class.getName() }, 
        	{ Throwable.class.getName(), Throwable.class.getName() },
            { Exception.class.getName(), Exception.class.getName() },
            { RuntimeException.class.getName(), RuntimeException.class.getName() },
            { Error.class.getName(), Error.class.getName() },
            { Object[].class.getName(), LocalObjectArrayWrapper.class.getName() },
            { boolean[].class.getName(),  LocalBooleanArrayWrapper.class.getName() },
            { byte[].class.getName(),  LocalByteArrayWrapper.class.getName() },
            { char[].class.getName(),  LocalCharArrayWrapper.class.getName() },
            { short[].class.getName(),  LocalShortArrayWrapper.class.getName() },
            { int[].class.getName(),  LocalIntArrayWrapper.class.getName() },
            { long[].class.getName(),  LocalLongArrayWrapper.class.getName() },
            { float[].class.getName(),  LocalFloatArrayWrapper.class.getName() },
            { double[].class.getName(),  LocalDoubleArrayWrapper.class.getName() }, 
        };

    /**
     * Filled once from PREDEFINED_TYPE_MAPPING and shared by every instance; it does not depend on
     * the prefixes.
     */
    protected static HashMap<String,String> predefinedTypenameMap = new HashMap<String,String>();

    static {
        for (String[] strings : PREDEFINED_TYPE_MAPPING) {
            predefinedTypenameMap.put(strings[0], strings[1]);
        }
    }

    public ClassNameConverter()
    {
        this(DEFAULT_PACKAGE_NAME_PREFIX, DEFAULT_CLASS_NAME_PREFIX, DEFAULT_ARRAY_WRAPPER_PREFIX);
    }

    /**
     * Prefixes are stored unchecked; a null prefix would appear as "null" in names built by string
     * concatenation.
     */
    public ClassNameConverter(String packageNamePrefix, String classNamePrefix, String arrayWrapperPrefix)
    {
        this.packageNamePrefix = packageNamePrefix;
        this.classNamePrefix   = classNamePrefix;
        this.arrayWrapperPrefix = arrayWrapperPrefix;
    }

    public String getPackageNamePrefix()
    {
        return packageNamePrefix;
    }

    public void setPackageNamePrefix(String packageNamePrefix)
    {
        this.packageNamePrefix = packageNamePrefix;
    }

    public String getClassNamePrefix()
    {
        return classNamePrefix;
    }

    public void setClassNamePrefix(String classNamePrefix)
    {
        this.classNamePrefix = classNamePrefix;
    }

    /**
     * True for String and the eight boxed primitive types, which are used directly rather than
     * wrapped; jc must not be null.
     */
    public boolean isSimpleSpecialType(JavaClass jc)
    {
        String name = jc.getName();
        return (name.equals(String.class.getName())
		            || name.equals(Boolean.class.getName())
		            || name.equals(Byte.class.getName())
                    || name.equals(Character.class.getName())
		            || name.equals(Short.class.getName())
                    || name.equals(Integer.class.getName())
		            || name.equals(Long.class.getName())
                    || name.equals(Float.class.getName()) 
                    || name.equals(Double.class.getName()));
    }

    /**
     * Same test as the JavaClass overload, but by reference comparison of Class objects.
     */
    public boolean isSimpleSpecialType(Class<?> c)
    {
        return (c == String.class
		            || c == Boolean.class
		            || c == Byte.class
                    || c == Character.class
		            || c == Short.class
                    || c == Integer.class
		            || c == Long.class
                    || c == Float.class 
                    || c == Double.class);
    }

    /**
     * True for Object, Throwable, Exception, RuntimeException, Error and the one-dimensional
     * arrays listed in the table.
     */
    public boolean hasPredefinedWrapperClass(JavaClass jc)
    {
        String name = jc.getName();

        return predefinedTypenameMap.get(name) != null;
    }

    // wrapper name to use as a superclass: Object, Throwable (and Error, which has no wrapper base class of
    // its own), Exception and RuntimeException map to the local wrapper base classes; arrays get no
    // special handling here.
    public String getSuperclassWrapperName(JavaClass jc)
    {
        String name = jc.getName();
        // Order matters: Object, Throwable, Error, Exception and RuntimeException are also keys in
        // predefinedTypenameMap and map to themselves. These checks must come before the map
        // lookup so that they yield the Local*Wrapper base classes. jc must not be null.
        if (isSimpleSpecialType(jc))
        {
            // String and boxed types are returned unchanged, as in getWrapperClassName.
            return name;
        }
        else if (name.equals(Object.class.getName())) 
        {
            return LocalInstanceWrapper.class.getName();
        }
        else if (name.equals(Throwable.class.getName())
                 || name.equals(Error.class.getName()))
        {
            return LocalThrowableWrapper.class.getName();
        }
        else if (name.equals(Exception.class.getName()))
        {
            return LocalExceptionWrapper.class.getName();
        }
        else if (name.equals(RuntimeException.class.getName()))
        {
            return LocalRuntimeExceptionWrapper.class.getName();
        }
		else 
		{
			String wrapperName;
			// Only array names remain to be found in the table here, so "[I" yields
			// LocalIntArrayWrapper.
			if ((wrapperName = predefinedTypenameMap.get(name)) != null)
			{
				return wrapperName;
			}
			// For example "com.foo.Bar" becomes "_remote_.com.foo.R_Bar" with the default
			// prefixes.
			return getRemotePackageName(name) + "." + getRemoteClassName(name);
		}
    }

    /**
     * Returns "void" for a null type, the name unchanged for primitives, String and boxed types,
     * and a wrapper name otherwise.
     */
    public String getWrapperClassName(JavaClass jc)
    {
        if (jc == null)
        {
            return "void";
        }

        String name = jc.getName();

        if (jc.isPrimitive() || isSimpleSpecialType(jc))
		{ // simple type;
			return name;
		}

        String wrapperName;
        // Looked up before the array branch so listed arrays such as "[I" get their Local*Wrapper
        // instead of a generated array name.
        if ((wrapperName = predefinedTypenameMap.get(name)) != null)
        {
            return wrapperName;
        }

        if (jc.isArray())
        { // array wrapper named after the wrapper of the element type
            // For String[]: the element gives "java.lang.String", which makeArrayTypeWrapperName
            // turns into "_remote_.java.lang.arrayof_String".
            return makeArrayTypeWrapperName(getWrapperClassName(jc.getBasicType()));
        }
		else
		{ // ordinary class
			return getRemotePackageName(name) + "." + getRemoteClassName(name);
		}
    }

    /**
     * Takes the part after the last dot, or the whole name if there is none, so "Foo" becomes
     * "R_Foo".
     */
    private String getRemoteClassName(String fullName)
    {
        int index = fullName.lastIndexOf('.');
        String name = index == -1 ? fullName : fullName.substring(index + 1);
        return classNamePrefix + name;
    }

    /**
     * A name without a dot is in the default package and gets just the prefix, e.g. "_remote_";
     * otherwise the prefix and original package are joined with a dot.
     */
    private String getRemotePackageName(String fullName)
    {
        int index = fullName.lastIndexOf('.');
        String name = index == -1 ? null : fullName.substring(0, index);
        return name == null ? packageNamePrefix : (packageNamePrefix + "." + name);
    }

    /**
     * Object arrays always extend LocalObjectArrayWrapper; otherwise the nearest used or
     * predefined ancestor is chosen, so isUsed must already be set on the classes in the chain.
     */
    public String getRemoteSuperclassName(JavaClass jc)
    {
    	if (jc.isArray() && jc.getBasicType().isPrimitive() == false) // arrays of objects
    	{
    		return LocalObjectArrayWrapper.class.getName();
    	}
        JavaClass superClass = jc.getSuperClass();	// we only extend used classes.
		// Stops at Object at the latest because it is a table key; e.g. Foo extends Bar extends
		// Object with Bar unused skips Bar and yields LocalInstanceWrapper.
		while (superClass != null && superClass.isUsed() == false && predefinedTypenameMap.get(superClass.getName()) == null)
		{
			superClass = superClass.getSuperClass();
		}
        return getSuperclassWrapperName(superClass);
    }

    protected String makeArrayTypeWrapperName(String typeName)
    { // e.g., "_remote_.pkg.R_Foo" => "_remote_.pkg.arrayof_R_Foo"; "int" => "_remote_.arrayof_int" (with default prefixes)
        int index = typeName.lastIndexOf('.');
        // Names without a dot, such as primitives, go straight into the prefixed package, e.g.
        // "_remote_.arrayof_int".
        if (index == -1)
        {
            return packageNamePrefix + "." + arrayWrapperPrefix + typeName;
        }

        String prefix = typeName.substring(0, index + 1);
        String suffix = typeName.substring(index + 1);

        // Names already under the remote package keep their package; others, such as
        // "java.lang.String" or local wrapper names, are moved under it. The trailing dot keeps a
        // package that only begins with the same letters from matching.
        if (prefix.startsWith(packageNamePrefix + ".") == false)
        { // add package name prefix to array type names
            prefix = packageNamePrefix + "." + prefix;
        }
        return prefix + arrayWrapperPrefix + suffix;
    }

	public String convertJvmTypeNameToJavaTypeName(JavaClass jc) {
		// converts JVM names such as "[[I" or "[Ljava/lang/String;" to Java source names like "int[][]" or "java.lang.String[]"
		String name;
		
        // One level of "[]" is added per recursion, so nested arrays build up "[][]" from the
        // innermost type outward.
        if (jc.isArray()) { // element type name followed by "[]"
        	return convertJvmTypeNameToJavaTypeName(jc.getBasicType()) + "[]";
        }

        JavaClass outerClass = jc.getOuterClass();
        if (outerClass != null) { // inner class
        	String outerName = convertJvmTypeNameToJavaTypeName(outerClass);
        	// Cuts the outer name and one separator from jc's name, e.g. "a.Outer$Inner" with
        	// outer "a.Outer" gives "Inner" and returns "a.Outer.Inner"; jc's name must start with
        	// that many characters of the outer name.
        	name = jc.getName().substring(outerName.length() + 1);
        	return outerName + "." + name;
        }
        else {
        	name = jc.getName();
        	int dimension = 0;
        	// Handles names still in JVM form, e.g. "[[I" gives dimension 2 and leaves "I".
        	while(name.startsWith("[")) { // count array dimensions
        		name = name.substring(1);
        		dimension++;
        	}
        	if (dimension > 0) {
           	   // JVM type letters map to primitive names; "Ljava/lang/String;" drops the 'L' and
           	   // ';' and uses dots. An unknown letter leaves the name as it is.
           	   switch(name.charAt(0)) {
        	   case 'I': name = "int"; break;
        	   case 'J': name = "long"; break;
        	   case 'D': name = "double"; break;
        	   case 'F': name = "float"; break;
        	   case 'B': name = "byte"; break;
        	   case 'Z': name = "boolean"; break;
        	   case 'C': name = "char"; break;
        	   case 'S': name = "short"; break;
        	   case 'L': name = name.substring(1, name.length() - 1).replace('/', '.'); break;
        	   }
        	   for(int i=0; i < dimension; i++) {
        		   name += "[]";
        	   }
           }
           // A name without a leading "[" is returned unchanged.
           return name;
        }
    }
}
