package com.zendazo.server.wrappergen;

import com.zendazo.xmog.java.ImportCommand;
import com.zendazo.xmog.java.JavaClass;
import com.zendazo.xmog.java.JavaClassComparator;
import com.zendazo.xmog.java.JavaMethod;
import com.zendazo.xmog.java.JavaMethodArgument;
import com.zendazo.xmog.java.JavaModel;
import com.zendazo.xmog.java.JavaVisibility;
import com.zendazo.xmog.java.NewJavaModelCommand;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 *  LocalInstanceWrapperGenerator is a code generator which produces wrapper
 *  source files for local (POJO) instances, so that the wrappers may be
 *  refered to explicitly by other parts of an application, if needed.
 */
public class LocalInstanceWrapperGenerator extends ClassNameConverter
{
    // This properties file is written into the root directory, holding the
    // type mapping of the wrappered types.  Local wrappered objects
    // which have the same name as their remote counterpart (e.g., java.lang.String),
    // are mapped to 'void'.

    public static final String TYPEMAP_PROPERTIES_FILE = "local_wrapper_typemap.properties";



    public static void main(String[] argv)
    {
        // The first argument is the name of the root directory, to
        // place the generated source files in.

        File rootDir = new File(argv[0]);

        // The rest of the arguments are the names of the JAR files (or zip files)
        // containing classes to wrapper.

        String[] jarFileNames = new String[argv.length-1];
        // argv[0] is the root directory, so argument i lands at index i-1; three arguments give
        // two JAR names. With no arguments at all, reading argv[0] above throws
        // ArrayIndexOutOfBoundsException.
        for (int i=1, numArgs=argv.length; i < numArgs; i++)
        {
            jarFileNames[i-1] = argv[i];
        }

        // Assume the current classpath holds all the classes to wrapper.

        String CLASSPATH = System.getProperty("java.class.path");

        System.out.println("Generate-Source Root Directory = " + rootDir);

        try
        {
            // Given the JAR files (or zip files) to wrapper and the current classpath, contstruct a
            // JavaModel which will allow the generation of unique wrapper class names.

            String xmogHome = System.getProperty("com.zendazo.xmog.home");
            if (xmogHome != null)
            {
                xmogHome = new File(xmogHome).getAbsolutePath();
            }
            else
            {
                xmogHome = "C:/Zendazo/XMOG/staging/";
            }
            // The home property is written back as an absolute path, or as the fixed fallback when
            // it was unset, before the JavaModel is created.
            System.setProperty("com.zendazo.xmog.home", xmogHome);
            System.setProperty("com.zendazo.xmog.productName", "SharedJVM");

            System.out.println("Creating JavaModel: CLASSPATH = " + CLASSPATH);
            JavaModel javaModel = new JavaModel("cmdlinemodel",
                                                new File(new File(System.getProperty("java.home")),"lib"),
                                                CLASSPATH,
                                                NewJavaModelCommand.convertPathToFiles(CLASSPATH));
            Set classpathRoots = javaModel.getAllClasspathRoots();

            System.out.println("JavaModel roots = " + classpathRoots);

            // The JavaModel will be complete once the ImportCommand is run ....

            ArrayList jarFiles = new ArrayList();
            for (int i=0, numJarFiles=jarFileNames.length; i < numJarFiles; i++)
            {
                File file = new File(jarFileNames[i]);
                // Missing files are reported and skipped rather than ending the run. If none
                // exist, the import gets an empty array.
                if (file.exists())
                {
                    jarFiles.add(file);
                }
                else
                {
                    System.out.println("File not found: " + jarFileNames[i]);
                }
            }
            File[] jarFilesArray = new File[jarFiles.size()];
            jarFiles.toArray(jarFilesArray);

            // The import must run before getGeneratingClasses is read, since it completes the
            // model.
            ImportCommand importCommand = new ImportCommand(jarFilesArray, javaModel);
            importCommand.execute();

            // Now decide which of these are actually in the jar file's java packages
            // and are the only ones which needed wrappered.

            Collection toGenerate = javaModel.getGeneratingClasses();

            // Create a set of properties for the type-map of all the wrappered types ...

            System.out.println("JavaModel contains "+toGenerate.size()+" generating classes");
            Properties typemap = new Properties();
            String predefinedWrapper;
            for (Iterator iter = predefinedTypenameMap.keySet().iterator(); iter.hasNext(); )
            {
                String key = (String) iter.next();
                predefinedWrapper = predefinedTypenameMap.get(key);
                // A predefined type whose wrapper name is its own name maps to "void", the same
                // rule applied to generated classes below.
                if (key.equals(predefinedWrapper))
                {
                    typemap.put(key, "void");
                }
                else
                {
                    typemap.put(key, predefinedWrapper);
                }
            }

            // Loop thru all the classes to look for new wrappers to generate ....

            generateWrapperClasses(rootDir, javaModel, typemap, toGenerate);

            // Finally, write out the new property file of all the wrappered types ....

            File propertyFile = new File(rootDir, TYPEMAP_PROPERTIES_FILE);
            // The type map is written only after every pass, so it includes the types queued by
            // later passes.
            OutputStream os = new FileOutputStream(propertyFile);
            typemap.store(os, "Local Wrapper Type Mapping");
            os.close();
            System.out.println("### generated mappings for "+typemap.size()+" types into "+propertyFile.getPath());

        }
        catch (Exception ex)
        {
            // Any failure is printed and main returns normally; the type map file is only written
            // when generation finishes.
            ex.printStackTrace();
        }
    }


    // Iterate thru all the given classes, generating wrapper classes.
    // Types found to be needed by the generated wrappers are collected
    // and processed in a further pass.

    static void generateWrapperClasses(File rootDir, JavaModel javaModel, Properties typemap)
        throws IOException
    {
        // Look at all the generating classes of the JavaModel.

        Collection toGenerate = javaModel.getGeneratingClasses();
        generateWrapperClasses(rootDir, javaModel, typemap, toGenerate);
    }



    static void generateWrapperClasses(File rootDir, JavaModel javaModel, Properties typemap,
                                       Collection toGenerate)
        throws IOException
    {
        // These are used only to label the log output below.
        JavaClass throwableClass = javaModel.importClassFromClasspath("java.lang.Throwable");
        JavaClass exceptionClass = javaModel.importClassFromClasspath("java.lang.Exception");
        JavaClass runtimeExceptionClass = javaModel.importClassFromClasspath("java.lang.RuntimeException");

        // Generate wrappers for all the classes in the list ....

        ClassNameConverter classNameConverter = new ClassNameConverter();
        // This collects the types queued during this pass; each pass starts with a fresh set.
        Set newWrapperSet = new HashSet();
        for (Iterator iter = toGenerate.iterator(); iter.hasNext(); )
        {
            JavaClass javaClass = (JavaClass) iter.next();
            boolean generateWrapper = true;
            boolean addToMap = true;

            // Get the schema for this instance ....

            String javaSchema = javaClass.getName();
            String wrapperSchema = classNameConverter.getWrapperClassName(javaClass);

            System.out.println("### looking at class: "+javaClass.getName());
            System.out.println("  #   wrapper-schema: "+wrapperSchema);

            // The order of these tests matters. Primitives and primitive arrays are neither mapped
            // nor generated. Same-named types and predefined wrappers are mapped but not
            // generated. The interface and Throwable branches only log, so those types are still
            // mapped and generated.
            if (javaClass.isPrimitive())
            {
                System.out.println("  #   -- primitive --");
                addToMap = false;
                generateWrapper = false;
            }
            else if (javaClass.isArray() && javaClass.getBasicType().isPrimitive())
            {
                System.out.println("  #   -- primitive array --");
                addToMap = false;
                generateWrapper = false;
            }
            else if (javaClass.getName().equals(wrapperSchema))
            {
                System.out.println("  #   -- simple non-wrappered type --");
                generateWrapper = false;
            }
            else if (classNameConverter.hasPredefinedWrapperClass(javaClass))
            {
                System.out.println("  #   -- predefined wrapper class --");
                generateWrapper = false;
            }
            else if (javaClass.isInterface())
            {
                System.out.println("  #   -- interface --");
            }
            else if (JavaModel.isSubtypeOf(javaClass, runtimeExceptionClass))
            {
                System.out.println("  #   -- RuntimeException --");
            }
            else if (JavaModel.isSubtypeOf(javaClass, exceptionClass))
            {
                System.out.println("  #   -- Exception --");
            }
            else if (JavaModel.isSubtypeOf(javaClass, throwableClass))
            {
                System.out.println("  #   -- Throwable --");
            }

            // Add this type to the map, if it is not already obvious from using
            // the JVM-type-converter, or the class-properties list  .....

            if (addToMap)
            {
                // In this case the key is stored as it stands, without the slash-to-dot conversion
                // below.
                if (javaSchema.equals(wrapperSchema))
                {
                    // Not the normal case, but represent this class as "void".

                    typemap.put(javaSchema, "void");
                }
                else
                {
                    // Slash-separated names are stored with dots as type-map keys.
                    typemap.put(javaSchema.replace('/','.'), wrapperSchema);
                }
            }

            // Generate a wrapper file for this item if it is a Java-level type ....

            if (generateWrapper)
            {
                generateWrapperClass(rootDir, javaClass, javaModel, wrapperSchema, newWrapperSet);
            }
        }

        // See if there are any more classes to be generated ....

        if (newWrapperSet.size() > 0)
        {
            System.out.println("######## Additional classes to generate: "+newWrapperSet.size());
            for (Iterator iter=newWrapperSet.iterator(); iter.hasNext(); )
            {
                JavaClass javaClass = (JavaClass) iter.next();
                // The new types are marked as generating before the next pass, so usingAllTypes
                // does not queue them again. The recursion ends when a pass queues nothing new.
                javaClass.setGenerating(true);
            }
            generateWrapperClasses(rootDir, javaModel, typemap, newWrapperSet);
        }
    }


    // Generate the wrapper class for a usable type, but flag the types (if any)
    // for which wrappers need to be generated, too.

    static void generateWrapperClass(File rootDir, JavaClass javaClass, JavaModel javaModel, String wrapperSchema,
                                     Set newWrapperSet)
        throws IOException
    {
        char fsep = File.separatorChar;
        // wrapperSchema must be package-qualified: with no dot, substring(0, -1) throws
        // StringIndexOutOfBoundsException. Example: "a.b.W" gives package "a.b", class "W", and
        // the file rootDir/a/b/W.java.
        int lastDot = wrapperSchema.lastIndexOf('.');
        String wrapperPackage = wrapperSchema.substring(0,lastDot);
        String wrapperClassName = wrapperSchema.substring(lastDot+1);

        String fileSubDir = wrapperPackage.replace('.',fsep);
        File directory = new File(rootDir, fileSubDir);
        File javaOutputFile = new File(directory, wrapperClassName + ".java");

        System.out.println("  # generating wrapper for "+javaClass.getName());
        System.out.println("  #   into "+javaOutputFile.getPath());

        // Create the directory, if it does not exist.

        directory.mkdirs();

        // Open the file, and generate the wrapper code into it ....

        PrintWriter out = new PrintWriter(new FileWriter(javaOutputFile));
        // A new generator is built per class because it holds per-class state and its own indent
        // level.
        LocalInstanceWrapperGenerator generator = new LocalInstanceWrapperGenerator(javaModel, javaClass, out);
        generator.generateWrapperClass(newWrapperSet);
        out.close();
    }





    // All of this is done after the X-MOG has finished importing all the classes,
    // and has a complete description of all the classes used.

    private JavaModel javaModel;
    private JavaClass localClass;
    private boolean isArrayType;
    private boolean isInterface;
    private boolean isAbstractClass;
    private JavaClass[] localInterfaces;
    private String localClassName;
    private String remoteClassName;
    private String remoteSuperclassName;
    private String remotePackageName;

    private PrintWriter out;
    private int indentLevel;



    public LocalInstanceWrapperGenerator(JavaModel javaModel, JavaClass localClass, PrintWriter out)
    {
        this.javaModel = javaModel;
        this.localClass = localClass;
        this.out = out;

        this.localClassName = convertJvmTypeNameToJavaTypeName(localClass);

        // Get information about the type (interface or class, etc.)

        this.isInterface = localClass.isInterface();
        this.isArrayType = localClass.isArray();
        this.isAbstractClass = localClass.isAbstract();

        this.localInterfaces = localClass.getInterfaces();
        this.remoteSuperclassName = getRemoteSuperclassName(localClass);

        // Determine the package, and class names for the code being generated ....

        String remoteClassSchema = getWrapperClassName(localClass);
        // The same package-qualified precondition applies as in the static generateWrapperClass.
        int lastDot = remoteClassSchema.lastIndexOf('.');
        this.remoteClassName = remoteClassSchema.substring(lastDot+1);
        this.remotePackageName = remoteClassSchema.substring(0,lastDot);

        this.indentLevel = 0;
    }


    public void generateWrapperClass(Set newWrapperSet)
    {
        // Print this out first ....

        println("package "+remotePackageName+";");
        println();

        if (isInterface)
        {
            println("/**");
            println(" *  "+remoteClassName+" is a wrapper interface");
            println(" *  for "+localClassName);
            println(" */");
        }
        else
        {
            println("/**");
            println(" *  "+remoteClassName+" is a subtype of LocalInstanceWrapper");
            println(" *  for "+localClassName+" instances.");
            println(" */");
        }

        if (isInterface)
        {
            print("public interface "+remoteClassName);
        }
        else
        {
            // Imports are emitted only for classes, since interface wrappers declare methods
            // without bodies and never reference these types.
            final String wrapperPackageName = "com.zendazo.server.localwrapper.";
            println();
            println("import "+wrapperPackageName+"ILocalInstanceWrapper;");
            println("import "+wrapperPackageName+"LocalInstanceWrapperMap;");
            println();
            if (isAbstractClass)
            {
                print("public abstract class "+remoteClassName);
            }
            else
            {
                print("public class "+remoteClassName);
            }

            startLine(2);
            print("extends "+remoteSuperclassName);
        }

        if (localInterfaces != null && localInterfaces.length > 0)
        {
            ArrayList interfaceNames = new ArrayList();
            for (int i=0, numInterfaces = localInterfaces.length; i < numInterfaces; i++)
            {
                // Interfaces not marked used are left out; if none remain, the whole
                // extends/implements clause is omitted.
                if (localInterfaces[i].isUsed())
                {
                    interfaceNames.add(getWrapperClassName(localInterfaces[i]));
                }
            }
            if (interfaceNames.size() > 0)
            {
                startLine(2);
                // A wrapper interface extends its superinterfaces, while a wrapper class
                // implements them.
                print(isInterface ? "extends " : "implements ");
                for (int i = 0, numInterfaces = interfaceNames.size(); i < numInterfaces; i++)
                {
                    if (i > 0)
                    {
                        print(",");
                        startLine(4);
                    }
                    print(interfaceNames.get(i).toString());
                }
            }
        }
        println();
        println("{");
        indentLevel++;

        // Interfaces get no constructors. Abstract classes get only the special constructor, since
        // new cannot be applied to the abstract local class.
        if (!isInterface)
        {
            generateSpecialConstructor();
            if (!isAbstractClass)
            {
                generateWrapperConstructors(newWrapperSet);
            }
        }

        if (localClass.isArray())
        {
            // Generate special methods for accessing array contents, when
            // the elements are not primitives.

            JavaClass componentType = localClass.getBasicType();
            // Only arrays with non-primitive elements get the typed element accessors, which
            // refer to the component's wrapper.
            if (!componentType.isPrimitive())
            {
                generateObjectArrayMethods();
                addNewWrapperType(componentType, newWrapperSet);
            }
        }

        generateWrapperMethods(newWrapperSet);

        indentLevel--;
        println("}");
    }


    void generateSpecialConstructor()
    {
        println("/**");
        println(" *  This is a special constructor used to generate wrapper instances");
        println(" *  automatically for local values returned from methods or fields.");
        println(" *  It should not be used by application code.");
        println(" */");
        println("public "+remoteClassName+"(ILocalInstanceWrapper ignored) {");
        println("super(ignored);", 1);
        println("}");
    }


    void generateObjectArrayMethods()
    {
        println();
        String wrapperClassName = getWrapperClassName(localClass.getBasicType());

        println("public "+wrapperClassName+" getArrayElement(int index) {");
        indentLevel++;
        println("return ("+wrapperClassName+") LocalInstanceWrapperMap.getWrapper(getElement(index));");
        indentLevel--;
        println("}");
        println();
        println("public void setArrayElement(int index, "+wrapperClassName+" value) {");
        indentLevel++;
        println("setElement(index, LocalInstanceWrapperMap.getLocalInstance(value));");
        indentLevel--;
        println("}");
    }




    // Used internally by generateWrapperConstructor/Method to see
    // if the types are publicly visible, used primitives/wrappers,
    // or need to be added as a new type to be wrappered.

    private boolean isUsableType(JavaClass type)
    {
        // primitives are fine ...

        if (type.isPrimitive())
        {
            return true;
        }

        // For an array, the visibility test uses its basic (element) type, while isUsed is asked
        // of the array type itself.
        if (type.isUsed() && type.getBasicType().getVisibility() == JavaVisibility.PUBLIC)
        {
            return true;
        }
        return false;
    }


    // This checks to see if all the components of the method signature are
    // either public or specially mapped by the wrapper generator.

    boolean usingAllTypes(JavaMethodArgument[] arguments, JavaClass retval, JavaClass[] throwables,
                          Set newWrapperSet)
    {
        // Every type is checked even after one fails, but only a fully usable signature queues its
        // return and argument types.
        boolean usable = true;

        // Look at the method or constructor's argument types ...

        for (int i=0, numArguments=arguments.length; i < numArguments; i++)
        {
            JavaClass argType = arguments[i].getType();

            if (!isUsableType(argType))
            {
                usable = false;
            }
        }

        // Look at the return value, if any ...

        if (retval != null)
        {
            if (!isUsableType(retval))
            {
                usable = false;
            }
        }

        // Look at all the Throwables ...

        for (int i=0, numThrowables=throwables.length; i < numThrowables; i++)
        {
            JavaClass throwable = throwables[i];

            if (!isUsableType(throwable))
            {
                usable = false;
            }
        }

        // If the method signature is usable, the non-primitive return and
        // argument types have to be wrappered, too. Throwable types must already
        // be usable, or the whole member is skipped.

        if (usable)
        {
            addNewWrapperType(retval, newWrapperSet);
            for (int i=0, numArguments=arguments.length; i < numArguments; i++)
            {
                addNewWrapperType(arguments[i].getType(), newWrapperSet);
            }
        }

        return usable;
    }


    // Queue a non-primitive type for a further pass, unless it is already being
    // generated or was already added.

    static void addNewWrapperType(JavaClass type, Set newWrapperSet)
    {
        if (type != null && !type.isPrimitive() && !type.isGenerating() && !newWrapperSet.contains(type))
        {
            System.out.println("######## Adding new type to generate: "+type);
            newWrapperSet.add(type);
        }
    }



    void generateWrapperConstructor(JavaMethod method, Set newWrapperSet)
    {
        JavaMethodArgument[] arguments = method.getArguments();
        JavaClass[] throwables = method.getThrowables();
        String modifiers = Modifier.toString(filterModifiers(method.getModifiers()));

        // If the method signature uses any classes which are not
        // public and used, skip this method....

        if (!usingAllTypes(arguments, null, throwables, newWrapperSet))
        {
            System.out.println("  # skipping constructor "+method);
            return;
        }

        // Start the printing the method signature ....
        // a constructor doesn't return anything ...

        startLine(0);
        print(modifiers + " " + remoteClassName);
        printParameterList(arguments);

        // Print any exceptions that this method throws ....

        printThrowsClause(throwables);

        startLine(0);
        print("{");

        indentLevel++;
        startLine(0);
        // Java requires the superclass constructor call to be the first statement, so it is
        // emitted before the try block. The cast to ILocalInstanceWrapper selects the superclass's
        // special constructor, and the real local instance is only attached afterwards through
        // _$setLocalInstance.
        print("super((ILocalInstanceWrapper) null);");

        startLine(0);
        print("try {");

        indentLevel++;
        startLine(0);

        // Now "print" out the new expression for this argument
        // so it wraps the values passed in the constructor.

        String[] unwrappedArgs = generateUnwrappedArgStrings(arguments);
        print("_$setLocalInstance(new "+localClassName+"(");
        for (int i=0, numUnwrappedArgs=unwrappedArgs.length; i < numUnwrappedArgs; i++)
        {
            if (i > 0)
            {
                print(",");
            }
            startLine(2);
            print(unwrappedArgs[i]);
        }
        print("));");

        indentLevel--;
        startLine(0);
        print("}");

        printCatchClauses(throwables);

        indentLevel--;
        println("}");
    }




    void generateWrapperMethod(JavaMethod method, Set newWrapperSet)
    {
        JavaMethodArgument[] arguments = method.getArguments();
        JavaClass[] throwables = method.getThrowables();
        JavaClass retval = method.getReturnType();

        // If the method signature uses any classes which are not
        // public and used, skip this method....

        if (!usingAllTypes(arguments, retval, throwables, newWrapperSet))
        {
            System.out.println("  # skipping method "+method);
            return;
        }

        // Start the printing the method signature ....

        String modifiers = Modifier.toString(filterModifiers(method.getModifiers()));
        String remoteReturn = getWrapperClassName(retval);

        startLine(0);
        print(modifiers + " " + remoteReturn + " " + method.getName());
        printParameterList(arguments);

        // Print any exceptions that this method throws ....

        printThrowsClause(throwables);

        // If the method is in an interface, declare it and return,
        // otherwise generate the wrapped code, too.

        if (isInterface)
        {
            print(";");
            println();
            return;
        }

        startLine(0);
        print("{");

        indentLevel++;
        startLine(0);
        print("try {");

        // Declare a local variable and initialize it with the value of the
        // method call (or just call the method if it is void).

        indentLevel++;
        // A missing return type and one named "void" are both treated as void.
        boolean voidType = (retval == null || retval.getName().equals("void"));
        // With a return value, the call continues on the line after "_$ret =", one tab deeper. A
        // void call starts at the current level. Arguments go three tabs past that level.
        int retIndentLevel = 1;
        if (voidType)
        {
            retIndentLevel = 0;
        }
        else
        {
            startLine(0);
            print(convertJvmTypeNameToJavaTypeName(retval)+" _$ret =");
        }

        startLine(retIndentLevel);
        if (method.isStatic())
        {
            print(localClassName+"."+method.getName());
        }
        else
        {
            print("(("+localClassName+") _$getLocalInstance()).");
            print(method.getName());
        }
        print("(");

        // Now "print" out the local arguments, which are the remote
        // args which had LocalInstanceWrapperMap.getLocalInstance(remoteArg)
        // added around it.

        String[] unwrappedArgs = generateUnwrappedArgStrings(arguments);
        for (int i=0, numUnwrappedArgs=unwrappedArgs.length; i < numUnwrappedArgs; i++)
        {
            if (i > 0)
            {
                print(",");
            }
            startLine(retIndentLevel + 3);
            print(unwrappedArgs[i]);
        }
        print(");");

        if (!voidType)
        {
            startLine(0);
            // Primitives and simple special types are returned as they are. Other values are
            // swapped for their wrapper and cast to the wrapper type.
            if (retval.isPrimitive() || isSimpleSpecialType(retval))
            {
                print("return _$ret;");
            }
            else
            {
                // In the non-void case, we will add conversion code to get a remote stub for the value.

                remoteReturn = getWrapperClassName(retval);
                print("return ("+remoteReturn+") "+"LocalInstanceWrapperMap.getWrapper(_$ret);");
            }
        }

        indentLevel--;
        startLine(0);
        print("}");

        printCatchClauses(throwables);

        indentLevel--;
        println("}");
    }



    void printCatchClauses(JavaClass[] remoteExceptions)
    {
        // Now generate a catch block ....

        int numRemoteExceptions = remoteExceptions == null ? 0 : remoteExceptions.length;
        startLine(0);
        print("catch (Throwable _$t) {");
        if (remoteExceptions != null && remoteExceptions.length > 0)
        {
            // Sort the throwables in most-specific to least-specific order.

            Arrays.sort(remoteExceptions, new JavaClassComparator());
            // The generated checks form an if/else-if chain where the first match wins. After
            // sorting, a subclass is tested before any of its superclasses; in the other order it
            // would be rethrown as the superclass's wrapper.
            for (int i=0, numRemoteErrors=remoteExceptions.length; i < numRemoteErrors; i++)
            {
                startLine(1);
                if (i > 0)
                {
                    print("else ");
                }
                print("if (_$t instanceof "+convertJvmTypeNameToJavaTypeName(remoteExceptions[i])+")");
                startLine(2);
                print("throw ("+getWrapperClassName(remoteExceptions[i])+")");
                startLine(3);
                print("LocalInstanceWrapperMap.getWrapper(_$t);");
            }
        }
        startLine(1);
        // The "else" joins this check onto the chain of declared exceptions; when none are
        // declared, the chain starts here.
        if (numRemoteExceptions > 0)
        {
            print("else ");
        }
        // Errors are rethrown unchanged, while runtime exceptions are replaced by their wrapper
        // from LocalInstanceWrapperMap.
        print("if (_$t instanceof Error)");
        println();
        println("throw (Error) _$t;", 2);
        println("else if (_$t instanceof RuntimeException)", 1);
        println("throw (RuntimeException) LocalInstanceWrapperMap.getWrapper(_$t);", 2);
        // Any other Throwable is a checked exception this signature does not declare, so it is
        // wrapped in UndeclaredThrowableException rather than rethrown.
        println("else", 1);
        println("throw new java.lang.reflect.UndeclaredThrowableException(_$t);", 2);
        println("}");
    }




    void printParameterList(JavaMethodArgument[] arguments)
    {
        String[] remoteArgs = genRemoteParamList(arguments);
        print("(");
        for (int i=0, numRemoteArgs = remoteArgs.length; i < numRemoteArgs; i++)
        {
            if (i > 0)
            {
                print(", ");
            }
            startLine(2);
            print(remoteArgs[i]);
        }
        print(")");
    }


    void printThrowsClause(JavaClass[] throwables)
    {
        // Print any exceptions that this method throws ....

        if (throwables != null && throwables.length > 0)
        {
            startLine(1);
            String[] remoteExceptions = generateRemoteExceptions(throwables);
            for (int i=0, numRemoteExceptions = remoteExceptions.length; i < numRemoteExceptions; i++)
            {
                if (i == 0)
                {
                    print("throws ");
                }
                else
                {
                    print(",");
                    startLine(3);
                }
                print(remoteExceptions[i]);
            }
        }
    }


    /**
     * Abstract and native are removed because class wrapper members always get a delegating body;
     * final and synchronized are not carried over either. Example: public final synchronized (0x1
     * | 0x10 | 0x20) becomes public (0x1), and static is kept.
     */
    int filterModifiers(int modifiers)
    {
        return modifiers & ~ (Modifier.ABSTRACT | Modifier.NATIVE
                              | Modifier.SYNCHRONIZED
                              | Modifier.FINAL );
    }


    /**
     * This starts a new line first and then indents; a negative total offset gives no tabs.
     */
    void startLine(int indentOffset)
    {
        out.print("\n");
        for (int i = Math.max(indentLevel+indentOffset, 0); i > 0; i--)
        {
            out.print("\t");
        }
    }

    void print(String s)
    {
        out.print(s);
    }

    /**
     * Unlike startLine, this indents without beginning a new line.
     */
    void print(String s, int indentOffset)
    {
        for (int i = Math.max(indentLevel+indentOffset, 0); i > 0; i--)
        {
            out.print("\t");
        }
        out.print(s);
    }

    void println()
    {
        out.print("\n");
    }

    void println(String s)
    {
        println(s,0);
    }

    void println(String s, int indentOffset)
    {
        for (int i = Math.max(indentLevel+indentOffset, 0); i > 0; i--)
        {
            out.print("\t");
        }
        out.print(s);
        out.print("\n");
    }


    void generateWrapperConstructors(Set newWrapperSet)
    {
        JavaMethod[] constructors = localClass.getConstructors();
        for (int i=0, numConstructors = constructors.length; i < numConstructors; i++)
        {
            int modifiers = constructors[i].getModifiers();
            // Only public constructors are wrapped, and each may still be skipped by
            // usingAllTypes.
            if (Modifier.isPublic(modifiers))
            {
                generateWrapperConstructor(constructors[i], newWrapperSet);
            }
        }
    }



    void generateWrapperMethods(Set newWrapperSet)
    {
        JavaMethod[] methods = localClass.getMethods();
        for (int i=0, numMethods = methods.length; i < numMethods; i++)
        {
            // Skip constructors and non-public methods ....

            if (methods[i].isConstructor())
            {
                continue;
            }

            int modifiers = methods[i].getModifiers();
            if (!Modifier.isPublic(modifiers))
            {
                continue;
            }
            generateWrapperMethod(methods[i], newWrapperSet);
        }
    }


    // Convert a method argument-list into
    // a list of strings that can be used to define the arguments
    // of a remote method, using the remote-stub classes ....

    String[] genRemoteParamList(JavaMethodArgument[] arguments)
    {
        String[] remoteParams = new String[arguments.length];
        for (int i=0, numRemoteParams = arguments.length; i < numRemoteParams; i++)
        {
            String name = arguments[i].getName();
            // An unnamed argument is named by position: "arg1", "arg2", and so on.
            // generateUnwrappedArgStrings uses the same rule. The two must stay in step, or the
            // generated body would refer to parameters the signature never declared.
            if (name == null)
            {
                name = "arg"+(i+1);
            }
            String remoteType = getWrapperClassName(arguments[i].getType());
            remoteParams[i] = remoteType + " " + name;
        }
        return remoteParams;
    }


    // Convert a method argument-list into
    // a list of strings that can be used to invoke a LOCAL
    // method, from the remote stub versions ....

    String[] generateUnwrappedArgStrings(JavaMethodArgument[] arguments)
    {
        String[] localArgs = new String[arguments.length];
        for (int i=0, numLocalParams = arguments.length; i < numLocalParams; i++)
        {
            JavaClass argType = arguments[i].getType();
            String name = arguments[i].getName();
            // This must match the fallback in genRemoteParamList. For example, an unnamed second
            // argument is "arg2" in both the signature and the call.
            if (name == null)
            {
                name = "arg"+(i+1);
            }
            // Primitives and simple special types are passed by name. Any other argument x becomes
            // "(LocalType) LocalInstanceWrapperMap.getLocalInstance(x)", with LocalType its Java
            // type name.
            if (argType.isPrimitive() || isSimpleSpecialType(argType))
            {
                localArgs[i] = name;
            }
            else
            {
                localArgs[i] = "(" + convertJvmTypeNameToJavaTypeName(argType) + ") " +
                               "LocalInstanceWrapperMap.getLocalInstance(" + name + ")";
            }
        }
        return localArgs;
    }



    String[] generateRemoteExceptions(JavaClass[] throwables)
    {
        int numThrowables = (throwables == null) ? 0 : throwables.length;
        // This returns null rather than an empty array when there are no throwables;
        // printThrowsClause checks for that before calling.
        if (numThrowables == 0)
        {
            return null;
        }
        String[] remoteThrowables = new String[numThrowables];
        for (int i=0, numExceptions=throwables.length; i < numExceptions; i++)
        {
            remoteThrowables[i] = getWrapperClassName(throwables[i]);
        }
        return remoteThrowables;
    }
}
