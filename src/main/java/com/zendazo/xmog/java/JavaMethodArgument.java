/*
 * An immutable pair of a parameter name and its model type, built within this package by
 * JavaMethod.getArguments.
 */
package com.zendazo.xmog.java;

/**
 * A parameter of a JavaMethod.
 */
public class JavaMethodArgument
{
    private String name;
    private JavaClass type;

    JavaMethodArgument(String name, JavaClass type)
    {
        this.name = name;
        this.type = type;
    }

    /**
     * The parameter's name, or null when the class file holds no parameter names.
     */
    public String getName()
    {
        return name;
    }

    public JavaClass getType()
    {
        return type;
    }
}
