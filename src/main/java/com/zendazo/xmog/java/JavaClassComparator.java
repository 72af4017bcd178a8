/*
 * Sorting with this comparator puts every subclass before its superclasses, because a subclass
 * always has a longer chain.
 */
package com.zendazo.xmog.java;

import java.util.Comparator;

/**
 * Orders classes most specific first: the deeper superclass chain first, then by name.
 */
public class JavaClassComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        JavaClass c1 = (JavaClass) o1;
        JavaClass c2 = (JavaClass) o2;
        int byDepth = depth(c2) - depth(c1);
        return byDepth != 0 ? byDepth : c1.getName().compareTo(c2.getName());
    }

    private static int depth(JavaClass javaClass)
    {
        int depth = 0;
        // Counts superclass links up to Object: Object and the primitives give 0, String and any
        // interface give 1, and ArrayList gives 3; compare subtracts c1's depth from c2's, so the
        // deeper class sorts first.
        for (JavaClass c = javaClass.getSuperClass(); c != null; c = c.getSuperClass())
        {
            depth++;
        }
        return depth;
    }
}
