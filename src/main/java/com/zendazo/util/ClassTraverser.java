/*
 * Walks a directory or archive of .class files, turns each relative path into a class name, loads
 * that class without initialising it and hands it to the subclass's visitClass.
 */
package com.zendazo.util;

import java.io.File;
import java.io.IOException;

public abstract class ClassTraverser extends FileTraverser {
    public ClassTraverser(File root) {
        super(root);
    }

    protected abstract void visitClass(Class c);

    protected boolean shouldVisitClass(String name) { return true; }
    protected void visitFileLikeThing(FileLikeThing flt) {
        // For example, "a/b/C.class" becomes "a.b.C.class" and then "a.b.C" once the suffix is
        // cut.
        String className = flt.getRelativeName().replace('/', '.').replace('\\', '.');
        className = className.substring(0, className.length() - ".class".length());

        if(!shouldVisitClass(className)) {
            return;
        }

        Class theClass;
        try {
            // Passing false for initialize keeps static initialisers from running while classes
            // are only being inspected.
            theClass = Class.forName(className, false, this.getClass().getClassLoader());
        }
        catch(ClassNotFoundException e) {
            handleNotFound(className, e);
            return;
        }

        visitClass(theClass);
    }

    protected boolean isInterestedFile(String name) {
        return name.toLowerCase().endsWith(".class");
    }

    /**
     * Called instead of visitClass when loading fails; subclasses may override this default report
     * to standard output.
     */
    protected void handleNotFound(String className, ClassNotFoundException e) {
        System.out.println("Perhaps the starting directory wasn't the root of the package hierarchy. Trying to load "
                           + className + " caused: " + e);
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args[0]);
        TestClassTraverser t = new TestClassTraverser(root);

        t.traverse();
    }
};
