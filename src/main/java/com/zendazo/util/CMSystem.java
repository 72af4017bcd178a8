/*
 * Computes the JVM's classpath with every entry under the product home directory removed, and
 * caches the result in a static field after the first successful call.
 */
package com.zendazo.util;

import com.zendazo.core.InternalErrorException;
import com.zendazo.xmog.java.NewJavaModelCommand;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * A cache of general system info.
 */

public class CMSystem {
    private static String homeKey = "com.zendazo.xmog.home";

    private static String usercp;
    public static final String getUserClasspath()	{
        if (usercp != null)	{
            return usercp;
        }

        // Canonicalising the home path lets it be compared by prefix with the canonical entry
        // paths below.
        File home = new File(System.getProperty(homeKey));
        try	{
            usercp = getClasspathMinusDir(home.getCanonicalPath());
        } catch (IOException e) {
            throw new InternalErrorException(e, "Couldn't getCanonicalPath()");
        }

        return usercp;
    }

    private static String getClasspathMinusDir(String dirToFilter)
        throws IOException {

        ArrayList classpath = NewJavaModelCommand.convertPathToFiles(System.getProperty("java.class.path"));

        StringBuffer new_classpath = new StringBuffer();
        // The index advances only when an entry is kept, because remove shifts the next entry into
        // the same slot; a separator goes before every kept entry except one at index 0.
        for(int aa=0;aa<classpath.size();)	{
            File current = (File) classpath.get(aa);
            String current_as_string = current.getCanonicalPath();
            if (current_as_string.startsWith(dirToFilter))	{
                classpath.remove(aa);
            } else	{
                if (aa != 0)
                    {
                        new_classpath.append(File.pathSeparator);
                    }
                new_classpath.append(current_as_string);
                ++aa;
            }
        }

        return new_classpath.toString();
    }

}
