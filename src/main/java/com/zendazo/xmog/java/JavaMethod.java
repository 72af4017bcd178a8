/*
 * Wraps one reflected method or constructor for a JavaModel. Every type it reports, whether
 * return, parameter or thrown, is mapped through the model, so it is the same JavaClass the rest
 * of the model uses.
 */
package com.zendazo.xmog.java;

import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;

/**
 * A method or constructor of a JavaClass.
 */
public class JavaMethod
{
    private JavaModel model;
    private Executable member;

    JavaMethod(JavaModel model, Executable member)
    {
        this.model = model;
        this.member = member;
    }

    public String getName()
    {
        return member.getName();
    }

    public boolean isConstructor()
    {
        return member instanceof Constructor;
    }

    public boolean isStatic()
    {
        return Modifier.isStatic(member.getModifiers());
    }

    /**
     * The modifiers, less the class-file flags (varargs, bridge) that share bits with the
     * modifiers of fields.
     */
    public int getModifiers()
    {
        // Reflection sets the varargs and bridge flags on bits that also mean transient and
        // volatile; the mask keeps only real modifiers, so a public static varargs method gives
        // 0x09 instead of 0x89.
        return member.getModifiers() & (isConstructor() ? Modifier.constructorModifiers() : Modifier.methodModifiers());
    }

    /**
     * The return type, void included, or null for a constructor.
     */
    public JavaClass getReturnType()
    {
        // void maps to the JavaClass of void.class, a primitive type, so only a constructor gives
        // null.
        return isConstructor() ? null : model.getJavaClass(((Method) member).getReturnType());
    }

    public JavaMethodArgument[] getArguments()
    {
        Parameter[] parameters = member.getParameters();
        JavaMethodArgument[] arguments = new JavaMethodArgument[parameters.length];
        for (int i = 0; i < parameters.length; i++)
        {
            // Without the MethodParameters attribute, reflection makes up names such as arg0, so
            // null is stored instead.
            arguments[i] = new JavaMethodArgument(parameters[i].isNamePresent() ? parameters[i].getName() : null,
                                                  model.getJavaClass(parameters[i].getType()));
        }
        return arguments;
    }

    public JavaClass[] getThrowables()
    {
        return model.getJavaClasses(member.getExceptionTypes());
    }

    public String toString()
    {
        return member.toString();
    }
}
