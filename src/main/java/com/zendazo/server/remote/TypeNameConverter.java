/*
 * Turns a Java type name into a JVM descriptor by rewriting the string alone. The shared instance
 * holds a fixed table of the nine primitive keywords. toJVM trims the input and passes descriptors
 * through unchanged; it removes one pair of brackets per recursive call and falls back to an
 * object descriptor for any other name.
 */
package com.zendazo.server.remote;

import java.util.HashMap;

/** Converts Java type names into the JVM type strings that the server's
 * MetadataMap.getJvmTypeString gives for the same types. Works on the names
 * alone: no class is loaded, since a type may exist only on the server.
 */
public class TypeNameConverter {

    // /////////////////////////////////////////////////////////////////////
    // Variables
    // /////////////////////////////////////////////////////////////////////

    private static final TypeNameConverter instance = new TypeNameConverter();

    /**
     * Filled once in the private constructor and only read afterwards; the keys are exact
     * lowercase keywords, so Integer or INT are treated as class names.
     */
    private final HashMap primitives = new HashMap();

    // /////////////////////////////////////////////////////////////////////
    // Constructors
    // /////////////////////////////////////////////////////////////////////

    private TypeNameConverter() {
        primitives.put("boolean", "Z");
        primitives.put("byte", "B");
        primitives.put("char", "C");
        primitives.put("short", "S");
        primitives.put("int", "I");
        primitives.put("long", "J");
        primitives.put("float", "F");
        primitives.put("double", "D");
        primitives.put("void", "V");
    }

    // /////////////////////////////////////////////////////////////////////
    // Public methods
    // /////////////////////////////////////////////////////////////////////

    public static TypeNameConverter getInstance() {
        return instance;
    }

    /** "int" gives "I", "java.util.Map$Entry[]" gives "[Ljava/util/Map$Entry;"
     * and the Class.getName() form "[Ljava.lang.String;" gives "[Ljava/lang/String;".
     */
    public String toJVM(String javaTypeName) {
        // A null name throws NullPointerException here; surrounding spaces are dropped at each
        // level of recursion.
        String name = javaTypeName.trim();
        if (name.startsWith("[")) {
            // already a descriptor; only the package separators differ.
            return name.replace('.', '/');
        }
        if (name.endsWith("[]")) {
            // Each trailing [] adds one [: int[][] gives [ plus the result for int[], which gives
            // [ plus I, so the result is [[I.
            return "[" + toJVM(name.substring(0, name.length() - 2));
        }
        String primitive = (String) primitives.get(name);
        if (primitive != null) {
            return primitive;
        }
        // Dots become slashes and the dollar signs of nested classes stay, so java.util.Map$Entry
        // gives Ljava/util/Map$Entry;.
        return "L" + name.replace('.', '/') + ";";
    }
}
