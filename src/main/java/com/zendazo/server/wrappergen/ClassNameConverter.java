package com.zendazo.server.wrappergen;

import com.zendazo.xmog.java.JavaClass;

import java.util.HashMap;

/**
 * utility class for converting java class/type name to generated wrapper class name;
 */

public class ClassNameConverter
{
    public static final  String DEFAULT_PACKAGE_NAME_PREFIX = "_remote_";
    public static final  String DEFAULT_CLASS_NAME_PREFIX   = "R_";
    public static final  String DEFAULT_ARRAY_WRAPPER_PREFIX   = "arrayof_";
    private String packageNamePrefix;
    private String classNamePrefix;
    private String arrayWrapperPrefix;

    /**
     * Each entry pairs a JVM class name with its wrapper name, and the java.lang base types map to
     * themselves. Every class here is loaded while this class initializes, so a missing one makes
     * ClassNameConverter fail to initialize.
     */
    private static String[][] PREDEFINED_TYPE_MAPPING =
        { 
        	{ loadClass("java.lang.Object").getName(), loadClass("java.lang.Object").getName() }, 
        	{ loadClass("java.lang.Throwable").getName(), loadClass("java.lang.Throwable").getName() },
            { loadClass("java.lang.Exception").getName(), loadClass("java.lang.Exception").getName() },
            { loadClass("java.lang.RuntimeException").getName(), loadClass("java.lang.RuntimeException").getName() },
            { loadClass("java.lang.Error").getName(), loadClass("java.lang.Error").getName() },
            { loadClass("[Ljava.lang.Object;").getName(), loadClass("com.zendazo.server.localwrapper.LocalObjectArrayWrapper").getName() },
            { loadClass("[Z").getName(),  loadClass("com.zendazo.server.localwrapper.LocalBooleanArrayWrapper").getName() },
            { loadClass("[B").getName(),  loadClass("com.zendazo.server.localwrapper.LocalByteArrayWrapper").getName() },
            { loadClass("[C").getName(),  loadClass("com.zendazo.server.localwrapper.LocalCharArrayWrapper").getName() },
            { loadClass("[S").getName(),  loadClass("com.zendazo.server.localwrapper.LocalShortArrayWrapper").getName() },
            { loadClass("[I").getName(),  loadClass("com.zendazo.server.localwrapper.LocalIntArrayWrapper").getName() },
            { loadClass("[J").getName(),  loadClass("com.zendazo.server.localwrapper.LocalLongArrayWrapper").getName() },
            { loadClass("[F").getName(),  loadClass("com.zendazo.server.localwrapper.LocalFloatArrayWrapper").getName() },
            { loadClass("[D").getName(),  loadClass("com.zendazo.server.localwrapper.LocalDoubleArrayWrapper").getName() }, 
        };

    protected static HashMap<String,String> predefinedTypenameMap = new HashMap<String,String>();

    static {
        // This runs after PREDEFINED_TYPE_MAPPING and the map are initialized, because static
        // initializers run in textual order.
        for (String[] strings : PREDEFINED_TYPE_MAPPING) {
            predefinedTypenameMap.put(strings[0], strings[1]);
        }
    }

    public ClassNameConverter()
    {
        this(DEFAULT_PACKAGE_NAME_PREFIX, DEFAULT_CLASS_NAME_PREFIX, DEFAULT_ARRAY_WRAPPER_PREFIX);
    }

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
     * Each of these is loaded on first use and then reused.
     */
    static Class<?> stringClass;
    static Class<?> booleanClass;
    static Class<?> byteClass;
    static Class<?> characterClass;
    static Class<?> shortClass;
    static Class<?> integerClass;
    static Class<?> longClass;
    static Class<?> floatClass;
    static Class<?> doubleClass;

    public boolean isSimpleSpecialType(JavaClass jc)
    {
        // Compares by name, so a JavaClass model matches without its class being loaded.
        String name = jc.getName();
        return (name.equals((stringClass == null ?  stringClass = loadClass("java.lang.String") : stringClass).getName())
		            || name.equals((booleanClass == null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass).getName())
		            || name.equals((byteClass == null ? byteClass = loadClass("java.lang.Byte") : byteClass).getName())
                    || name.equals((characterClass ==  null ? characterClass = loadClass("java.lang.Character") : characterClass).getName())
		            || name.equals((shortClass == null ? shortClass = loadClass("java.lang.Short") : shortClass).getName())
                    || name.equals((integerClass == null ? integerClass = loadClass("java.lang.Integer") : integerClass).getName())
		            || name.equals((longClass == null ? longClass = loadClass("java.lang.Long") : longClass).getName())
                    || name.equals((floatClass == null ? floatClass = loadClass("java.lang.Float") : floatClass).getName()) 
                    || name.equals((doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass).getName()));
    }

    public boolean isSimpleSpecialType(Class<?> c)
    {
        // Compares Class identity, so a class with the same name from another class loader does
        // not match.
        return (c == (stringClass == null ?  stringClass = loadClass("java.lang.String") : stringClass)
		            || c == (booleanClass == null ? booleanClass = loadClass("java.lang.Boolean") : booleanClass)
		            || c == (byteClass == null ? byteClass = loadClass("java.lang.Byte") : byteClass)
                    || c == (characterClass ==  null ? characterClass = loadClass("java.lang.Character") : characterClass)
		            || c == (shortClass == null ? shortClass = loadClass("java.lang.Short") : shortClass)
                    || c == (integerClass == null ? integerClass = loadClass("java.lang.Integer") : integerClass)
		            || c == (longClass == null ? longClass = loadClass("java.lang.Long") : longClass)
                    || c == (floatClass == null ? floatClass = loadClass("java.lang.Float") : floatClass) 
                    || c == (doubleClass == null ? doubleClass = loadClass("java.lang.Double") : doubleClass));
    }

    public boolean hasPredefinedWrapperClass(JavaClass jc)
    {
        String name = jc.getName();

        // The map holds no null values, so this is a membership test.
        return predefinedTypenameMap.get(name) != null;
    }

    static Class<?> objectClass;
    static Class<?> throwableClass;
    static Class<?> exceptionClass;
    static Class<?> runtimeExceptionClass;
    static Class<?> errorClass;

    static Class<?> objectArrayClass;
    static Class<?> localObjectArrayWrapperClass;
    static Class<?> byteArrayClass;
    static Class<?> localByteArrayWrapperClass;
    static Class<?> charArrayClass;
    static Class<?> localCharArrayWrapperClass;
    static Class<?> shortArrayClass;
    static Class<?> localShortArrayWrapperClass;
    static Class<?> intArrayClass;
    static Class<?> localIntArrayWrapperClass;
    static Class<?> longArrayClass;
    static Class<?> localLongArrayWrapperClass;
    static Class<?> floatArrayClass;
    static Class<?> localFloatArrayWrapperClass;
    static Class<?> doubleArrayClass;
    static Class<?> localDoubleArrayWrapperClass;

    static Class<?> localInstanceWrapperClass;
    static Class<?> localThrowableWrapperClass;
    static Class<?> localExceptionWrapperClass;
    static Class<?> localRuntimeExceptionWrapperClass;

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
            return name;
        }
        else if (name.equals((objectClass == null ? objectClass = loadClass("java.lang.Object") : objectClass).getName())) 
        {
            return (localInstanceWrapperClass == null ? localInstanceWrapperClass = loadClass("com.zendazo.server.localwrapper.LocalInstanceWrapper") : localInstanceWrapperClass).getName();
        }
        else if (name.equals((throwableClass == null ? throwableClass = loadClass("java.lang.Throwable") : throwableClass).getName())
                 || name.equals((errorClass == null ? errorClass = loadClass("java.lang.Error") : errorClass).getName()))
        {
            return (localThrowableWrapperClass == null ? localThrowableWrapperClass = loadClass("com.zendazo.server.localwrapper.LocalThrowableWrapper") : localThrowableWrapperClass).getName();
        }
        else if (name.equals((exceptionClass == null ? exceptionClass = loadClass("java.lang.Exception") : exceptionClass).getName()))
        {
            return (localExceptionWrapperClass == null ? localExceptionWrapperClass = loadClass("com.zendazo.server.localwrapper.LocalExceptionWrapper") : localExceptionWrapperClass).getName();
        }
        else if (name.equals((runtimeExceptionClass == null ? runtimeExceptionClass = loadClass("java.lang.RuntimeException") : runtimeExceptionClass).getName()))
        {
            return (localRuntimeExceptionWrapperClass == null ? localRuntimeExceptionWrapperClass = loadClass("com.zendazo.server.localwrapper.LocalRuntimeExceptionWrapper") : localRuntimeExceptionWrapperClass).getName();
        }
		else 
		{
			String wrapperName;
			if ((wrapperName = predefinedTypenameMap.get(name)) != null)
			{
				return wrapperName;
			}
			// With the default prefixes, "a.b.Foo" becomes "_remote_.a.b.R_Foo".
			return getRemotePackageName(name) + "." + getRemoteClassName(name);
		}
    }

    public String getWrapperClassName(JavaClass jc)
    {
        // A null class stands for a void return type.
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
        // This is checked before isArray so that primitive arrays and Object[] use their local
        // wrappers rather than a generated array wrapper.
        if ((wrapperName = predefinedTypenameMap.get(name)) != null)
        {
            return wrapperName;
        }

        if (jc.isArray())
        { // array wrapper named after the wrapper of the element type
            // With element type java.lang.String, the element wrapper "java.lang.String" becomes
            // "_remote_.java.lang.arrayof_String".
            return makeArrayTypeWrapperName(getWrapperClassName(jc.getBasicType()));
        }
		else
		{ // ordinary class
			return getRemotePackageName(name) + "." + getRemoteClassName(name);
		}
    }

    private String getRemoteClassName(String fullName)
    {
        int index = fullName.lastIndexOf('.');
        // Only '.' splits the name, so "a.Outer$Inner" yields "R_Outer$Inner".
        String name = index == -1 ? fullName : fullName.substring(index + 1);
        return classNamePrefix + name;
    }

    private String getRemotePackageName(String fullName)
    {
        int index = fullName.lastIndexOf('.');
        // A name without a dot is in the default package and goes directly under the prefix
        // package.
        String name = index == -1 ? null : fullName.substring(0, index);
        return name == null ? packageNamePrefix : (packageNamePrefix + "." + name);
    }

    public String getRemoteSuperclassName(JavaClass jc)
    {
    	// Arrays of references all extend the local object array wrapper, whatever their element
    	// type.
    	if (jc.isArray() && jc.getBasicType().isPrimitive() == false) // arrays of objects
    	{
    		return (localObjectArrayWrapperClass == null ? localObjectArrayWrapperClass = loadClass("com.zendazo.server.localwrapper.LocalObjectArrayWrapper") : localObjectArrayWrapperClass).getName();
    	}
        JavaClass superClass = jc.getSuperClass();	// we only extend used classes.
		// Skips unused ancestors unless they have a predefined wrapper. java.lang.Object is in the
		// map, so a chain that reaches it stops there at the latest. If the loop ends on null,
		// getSuperclassWrapperName throws NullPointerException.
		while (superClass != null && superClass.isUsed() == false && predefinedTypenameMap.get(superClass.getName()) == null)
		{
			superClass = superClass.getSuperClass();
		}
        return getSuperclassWrapperName(superClass);
    }

    protected String makeArrayTypeWrapperName(String typeName)
    { // e.g., "_remote_.pkg.R_Foo" => "_remote_.pkg.arrayof_R_Foo"; "int" => "_remote_.arrayof_int" (with default prefixes)
        int index = typeName.lastIndexOf('.');
        if (index == -1)
        {
            return packageNamePrefix + "." + arrayWrapperPrefix + typeName;
        }

        String prefix = typeName.substring(0, index + 1);
        String suffix = typeName.substring(index + 1);

        // Names already under the remote package, such as generated wrappers, are left as they are
        // so the prefix is not doubled.
        if (prefix.startsWith(packageNamePrefix + ".") == false)
        { // add package name prefix to array type names
            prefix = packageNamePrefix + "." + prefix;
        }
        return prefix + arrayWrapperPrefix + suffix;
    }

	public String convertJvmTypeNameToJavaTypeName(JavaClass jc) {
		// converts JVM names such as "[[I" or "[Ljava/lang/String;" to Java source names like "int[][]" or "java.lang.String[]"
		String name;
		
        if (jc.isArray()) { // element type name followed by "[]"
        	return convertJvmTypeNameToJavaTypeName(jc.getBasicType()) + "[]";
        }

        JavaClass outerClass = jc.getOuterClass();
        if (outerClass != null) { // inner class
        	String outerName = convertJvmTypeNameToJavaTypeName(outerClass);
        	// Assumes the inner name starts with the outer name plus one separator character, e.g.
        	// "a.Outer$Inner" becomes "a.Outer.Inner".
        	name = jc.getName().substring(outerName.length() + 1);
        	return outerName + "." + name;
        }
        else {
        	name = jc.getName();
        	int dimension = 0;
        	// Only a JVM array name on a class not flagged as an array reaches this loop.
        	while(name.startsWith("[")) { // count array dimensions
        		name = name.substring(1);
        		dimension++;
        	}
        	if (dimension > 0) {
           	   // An unrecognised descriptor letter leaves the name unchanged, but the brackets are
           	   // still appended.
           	   switch(name.charAt(0)) {
        	   case 'I': name = "int"; break;
        	   case 'J': name = "long"; break;
        	   case 'D': name = "double"; break;
        	   case 'F': name = "float"; break;
        	   case 'B': name = "byte"; break;
        	   case 'Z': name = "boolean"; break;
        	   case 'C': name = "char"; break;
        	   case 'S': name = "short"; break;
        	   // Strips the leading 'L' and the trailing ';'.
        	   case 'L': name = name.substring(1, name.length() - 1).replace('/', '.'); break;
        	   }
        	   for(int i=0; i < dimension; i++) {
        		   name += "[]";
        	   }
           }
           return name;
        }
    }
    /**
     * Wraps the checked ClassNotFoundException in an Error so this can be called from field
     * initializers and expressions without throws clauses.
     */
    static Class<?> loadClass(String className) {
    	try {
    		return Class.forName(className);
    	} catch (ClassNotFoundException ex) {
    		throw new NoClassDefFoundError(ex.getMessage());
    	}
    }
}
