/*
 * Wraps one reflected Class for a JavaModel and answers what a wrapper generator asks about it.
 * Every related type it returns, such as a superclass, interface, outer class or array component,
 * is fetched through the model's getJavaClass. So each Class maps to one JavaClass per model, and
 * a generating flag set on it is seen wherever that type appears. isUsed combines that flag with
 * the primitives and a fixed set of core classes to tell whether a type can be wrapped.
 */
package com.zendazo.xmog.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A class, interface, array or primitive type of a JavaModel.
 */
public class JavaClass
{
    /**
     * The types, besides primitives, void and generating classes, that have a wrapper.
     */
    private static final Set USED_TYPES = new HashSet(Arrays.asList(new Class[] {
        Object.class, String.class, Boolean.class, Byte.class, Character.class, Short.class,
        Integer.class, Long.class, Float.class, Double.class,
        Throwable.class, Exception.class, RuntimeException.class, Error.class }));

    private JavaModel model;
    private Class type;
    /**
     * Starts false; it is set through setGenerating and read by isUsed and
     * JavaModel.getGeneratingClasses.
     */
    private boolean generating;

    JavaClass(JavaModel model, Class type)
    {
        this.model = model;
        this.type = type;
    }

    Class getType()
    {
        return type;
    }

    /**
     * The name in Class.getName() form, such as "p.Outer$Inner" or "[Ljava.lang.String;".
     */
    public String getName()
    {
        return type.getName();
    }

    public boolean isPrimitive()
    {
        return type.isPrimitive();
    }

    public boolean isArray()
    {
        return type.isArray();
    }

    public boolean isInterface()
    {
        return type.isInterface();
    }

    public boolean isAbstract()
    {
        // Arrays are excluded because reflection reports every array class as abstract and final.
        return !type.isArray() && Modifier.isAbstract(type.getModifiers());
    }

    /**
     * The component type one level down for an array, this class otherwise.
     */
    public JavaClass getBasicType()
    {
        // Only one level is removed: for int[][] this gives int[].
        return type.isArray() ? model.getJavaClass(type.getComponentType()) : this;
    }

    /**
     * The superclass as the class file names it: java.lang.Object for an interface, null for
     * Object and the primitives.
     */
    public JavaClass getSuperClass()
    {
        // Reflection gives null as an interface's superclass, so Object is used in its place; an
        // array's superclass is Object as well.
        return model.getJavaClass(type.isInterface() ? Object.class : type.getSuperclass());
    }

    public JavaClass[] getInterfaces()
    {
        return model.getJavaClasses(type.getInterfaces());
    }

    /**
     * The class this one is a member of, or null.
     */
    public JavaClass getOuterClass()
    {
        // getDeclaringClass is null for top-level, local and anonymous classes, so none of them
        // reports an outer class.
        return model.getJavaClass(type.getDeclaringClass());
    }

    public JavaVisibility getVisibility()
    {
        int modifiers = type.getModifiers();
        // Private and protected can appear only on member classes, so a top-level class is always
        // PUBLIC or PACKAGE.
        return Modifier.isPublic(modifiers) ? JavaVisibility.PUBLIC
            : Modifier.isProtected(modifiers) ? JavaVisibility.PROTECTED
            : Modifier.isPrivate(modifiers) ? JavaVisibility.PRIVATE
            : JavaVisibility.PACKAGE;
    }

    /**
     * True when a wrapper for this type exists or will be generated.
     */
    public boolean isUsed()
    {
        if (type.isArray())
        {
            // The recursion removes one level at a time, so int[][] is used because int is, and
            // Foo[] is used only if Foo is.
            return getBasicType().isUsed();
        }
        return type.isPrimitive() || generating || USED_TYPES.contains(type);
    }

    public boolean isGenerating()
    {
        return generating;
    }

    public void setGenerating(boolean generating)
    {
        this.generating = generating;
    }

    /**
     * The declared constructors; none for a non-static inner class, whose constructors take the
     * outer instance.
     */
    public JavaMethod[] getConstructors()
    {
        // Local and anonymous classes have no declaring class, so their constructors are still
        // listed.
        if (type.getDeclaringClass() != null && !Modifier.isStatic(type.getModifiers()))
        {
            return new JavaMethod[0];
        }
        // Interfaces, primitives and array types declare no constructors, so they give an empty
        // array.
        Constructor[] constructors = type.getDeclaredConstructors();
        JavaMethod[] methods = new JavaMethod[constructors.length];
        for (int i = 0; i < constructors.length; i++)
        {
            methods[i] = new JavaMethod(model, constructors[i]);
        }
        return methods;
    }

    /**
     * The declared methods, without synthetic or bridge methods; for an interface only its
     * abstract methods.
     */
    public JavaMethod[] getMethods()
    {
        List methods = new ArrayList();
        Method[] declared = type.getDeclaredMethods();
        for (int i = 0; i < declared.length; i++)
        {
            // Synthetic methods, such as lambda bodies, and bridge methods for generic or
            // covariant overrides are left out; default, static and private interface methods are
            // not abstract, so they are dropped as well.
            if (!declared[i].isSynthetic() && !declared[i].isBridge()
                && (!type.isInterface() || Modifier.isAbstract(declared[i].getModifiers())))
            {
                methods.add(new JavaMethod(model, declared[i]));
            }
        }
        // The order follows getDeclaredMethods, which reflection returns in no particular order.
        return (JavaMethod[]) methods.toArray(new JavaMethod[methods.size()]);
    }

    public String toString()
    {
        return getName();
    }
}
