package com.zendazo.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;
import java.util.PropertyResourceBundle;

/**
 * A dedicated class loader that loads classes from the product jar file
 * (and optionally from the lib directory) and launches the configured
 * startup class.
 */
public class zendazoDCL extends ClassLoader {
    private static String currentKey = "com.zendazo.xmog.currentVersion";
    private static String rtlKey = "com.zendazo.xmog.rtl";
    private static String homeKey = "com.zendazo.xmog.home";
    private static String classKey = "com.zendazo.xmog.startup";
    private static String debugKey = "com.zendazo.xmog.debug";
    private static String jarFileKey = "com.zendazo.xmog.jarFileName";
    private static String methodKey = "com.zendazo.xmog.method";
    private static String libDirKey = "com.zendazo.xmog.libDir";
    private static String libDir;
    private static String urlBase;
    private static boolean tryLib = false;
    private static String jarName = null;
    private static String method = null;

    /**
     * The constructor overwrites the static libDir, jarName and urlBase, so a second instance
     * changes these values for every instance.
     */
    public zendazoDCL() {
        super(ClassLoader.getSystemClassLoader());

        // If the home property is unset, the path starts with the text "null". A home of /opt/x
        // gives /opt/x/lib/.
        libDir = System.getProperty(homeKey) + File.separator + "lib"
                + File.separator;
        jarName = System.getProperty(jarFileKey);
        String urlPath = libDir + jarName;
        try {
            URL jarInTheSky = new java.io.File(urlPath).toURL();
            // urlBase ends in "!/", so appending an entry name yields a jar URL that points at
            // that entry.
            urlBase = "jar:" + jarInTheSky + "!/";
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    protected Class findClass(String name) throws ClassNotFoundException {
        byte[] bell = null;
        Class out = null;
        // When lib lookup is on, a class file found in the lib directory wins over the jar.
        if (tryLib) {
            out = libLoad(name);
            // if it doesn't work, just keep going.
            if (out != null)
                return out;
        }
        // read throws ClassNotFoundException for a missing entry, and loadClass turns that into
        // delegation to the parent.
        bell = read(name);
        if (out == null) {
            out = defineClass(name, bell, 0, bell.length);
        }

        return out;
    }

    private final int[] getKey(String currentClass) {
        // Placeholder key bytes.
        final int[] THE_KEY = { 0 };
        String className = currentClass.substring(0, currentClass
                .lastIndexOf('.'));
        int offset = className.length();
        int[] out = new int[offset];
        int keyOffset = 0;
        for (int i = 0; i < offset; i++) {
            out[i] = (className.charAt(offset - 1 - i) * THE_KEY[keyOffset])
                    % 256;
            if (keyOffset == (THE_KEY.length - 1))
                keyOffset = 0;
            else
                keyOffset++;
        }
        // Each entry is a key byte times a char of the reversed class name, mod 256.
        return out;
    }

    private final int pickCutPoint(String unpacked, int start) {
        // Placeholder key bytes.
        final int[] THE_KEY = { 0 };
        int total = 0;
        // Drop everything from the last '.' on.
        String className = unpacked.substring(0, unpacked.lastIndexOf('.'));
        int offset = className.length();
        int keyOffset = 0;
        for (int i = 0; i < offset; i++) {
            total += className.charAt(i) * THE_KEY[keyOffset];
        }
        return total % (start - 1);
    }

    private final byte[] transpose(byte[] curClass, int startPoint, int endPoint) {
        if (endPoint < startPoint)
            throw new IllegalArgumentException("point less than start!");
        byte[] out = new byte[curClass.length];
        // first, catchall the prior stuff...
        System.arraycopy(curClass, 0, out, 0, startPoint);
        // now put the second half one first.
        System.arraycopy(curClass, endPoint, out, startPoint, curClass.length
                - endPoint);
        // now put what was in between (startPoint <= out < endPoint.) from
        //  its present location to where out[cL-endPoint+startPoint] is.
        System.arraycopy(curClass, startPoint, out, curClass.length - endPoint
                + startPoint, endPoint - startPoint);
        return out;
    }

    /**
     * This reverses the usual delegation: this loader's own findClass runs before the parent, so
     * classes found in the jar or the lib directory shadow those the system loader sees.
     */
    protected synchronized Class loadClass(String name, boolean resolve)
            throws ClassNotFoundException {

        Class c = findLoadedClass(name);
        if (c == null) {
            try {

                c = findClass(name);

            } catch (ClassNotFoundException e) {

                // If not found, delegate to the parent or the system loader.
                ClassLoader loader = this.getParent();
                if (loader != null) {
                    c = loader.loadClass(name);
                } else {
                    c = findSystemClass(name);
                }
            }
        }

        if (resolve)
            resolveClass(c);

        return c;
    }

    /**
     * A file in the lib directory wins. Otherwise a jar URL is returned without checking that the
     * entry exists, so a missing entry shows up only when the URL is opened.
     */
    protected URL findResource(String resName) {
        URL resource = null;
        try {
            if (new File(libDir, resName).exists())
                resource = new File(libDir, resName).toURL();
            else
                resource = new URL(urlBase + resName);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return resource;
    }

    /**
     * Resources are looked up in the parent first, the opposite order from classes.
     */
    public URL getResource(String resName) {
        URL resource = null;
        if (this.getParent() != null) {
            resource = this.getParent().getResource(resName);
        }
        // this will pick up a resource in the jar file (or in the lib
        // directory)

        if (resource == null) {
            resource = findResource(resName);
        }

        return resource;
    }

    /** Read a class from the jar file.
     *  Read in the entire buffer and return it as a byte array.
     */
    private byte[] read(String className) throws ClassNotFoundException {
        String classLocation = urlBase
                + className.replace('.', '/');
        byte[] output = null;
        try {
            URL classResource = null;
            // Classes under com.zendazo are read from entries ending in ".class_", all others
            // from ".class"; for example, com.zendazo.util.link maps to
            // com/zendazo/util/link.class_.
            if (className.startsWith("com.zendazo"))
                classResource = new URL(classLocation + ".class_");
            else
                classResource = new URL(classLocation + ".class");
            try {
                InputStream input = classResource.openStream();
                output = readAllBytes(input);
                input.close();
            } catch (FileNotFoundException fnf) {
                throw new ClassNotFoundException("not found", fnf);
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            throw new ClassNotFoundException("malformed URL", mue);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new ClassNotFoundException("IOException", ioe);
        }

        return output;
    }

    private Class libLoad(String className) {
        // Load the class file from the lib directory, if it is there.
        Class out = null;
        byte[] bell = null;
        try {
            // For example, a.b.C is read from libDir plus a/b/C.class, using the platform
            // separator.
            URL classResource = new URL("file:" + libDir
                    + className.replace('.', File.separatorChar) + ".class");
            try {
                InputStream input = classResource.openStream();
                bell = readAllBytes(input);
                input.close();
            } catch (FileNotFoundException fnf) {
                // Not in the lib directory; the caller falls back to the jar.
                return null;
            }
        } catch (MalformedURLException mue) {
            mue.printStackTrace();
            return null;
        } catch (IOException ioe) {
            ioe.printStackTrace();
            return null;
        }
        if (bell != null)
            out = defineClass(className, bell, 0, bell.length);
        return out;
    }

    /** Reads as many bytes as the stream reports available and
     *  returns them as a byte array.
     */
    private byte[] readAllBytes(InputStream inChannel) throws IOException {
        byte[] intermediate = null;
        // The buffer is sized from available(), taken as the whole length. Beyond that only a
        // single byte is read, as a probe that triggers the warning.
        int available = inChannel.available();

        intermediate = new byte[available];
        int position = 0;
        int read = 0;
        while ((read = inChannel.read(intermediate, position, available
                - position))
                + position != available) {
            position = read + position;
        }
        // Warn if the stream had more data than available() reported.
        if (inChannel.read() != -1)
            System.out.println("cDCL: available() didn't have everything!");
        return intermediate;
    }

    /** Transposes and deciphers the bytes of a com/zendazo class before
     *  defining it.
     */
    private final Class munge(String theClass, byte[] bytes) {
        String classPath = theClass.replace('.', '/');
        int length = classPath.length();
        if (classPath.startsWith("com/zendazo")) {
            bytes = transpose(bytes, 8, pickCutPoint(classPath, length) + 8);
            decipher(bytes, 8, getKey(classPath));
        }
        return defineClass(theClass, bytes, 0, bytes.length);
    }

    private final void decipher(byte[] class2decrypt, int offset, int[] key) {
        int keySlot = 0;
        int length = class2decrypt.length;
        int operand = (length - offset - 3) % (key.length - 1);
        int operandSlot = operand;
        int jumpBy = 1;
        for (int i = offset; i < length; i++) {
            class2decrypt[i] = (byte) ((((class2decrypt[i] & 0xFF)) - key[keySlot] - jumpBy) % 256);
            // check to see if we've hit the end of the key. If we have, loop around.
            if (keySlot == key.length - 1) {
                keySlot = 0;
            } else
                keySlot++;
            if (operandSlot == key.length - 2) {
                operandSlot = 0;
                jumpBy += 3;
            } else
                operandSlot++;
        }
    }

    /**
     * Copies only the current-version entry from xmog.properties, found through this class's own
     * loader, into the system properties. An IOException is ignored.
     */
    public static void loadRuntimeLibrary() {
        Properties props = System.getProperties();
        PropertyResourceBundle bundle = null;
        try {

            bundle = new java.util.PropertyResourceBundle(
                    zendazoDCL.class.getClassLoader()
                            .getResourceAsStream("xmog.properties"));
            String value = bundle.getString(currentKey);
            if (value != null)
                props.put(currentKey, value);
        } catch (IOException ioe) {
        }
    }

    /** Sets up the class loader, populates the properties and invokes
     *  the configured method of the startup class.
     */
    public static void main(String[] args) throws ClassNotFoundException,
            NoSuchMethodException, IllegalAccessException {
        // Lib lookup is switched on just by the property being present. Its value is not used; the
        // lib path always comes from the home property.
        if ((System.getProperty(libDirKey)) != null) {
            tryLib = true;
        }
        method = System.getProperty(methodKey, "execute");
        // Set up the properties if it needs to happen.
        loadRuntimeLibrary();
        // Instantiate the dedicated classloader.
        ClassLoader loader = new zendazoDCL();
        // The startup class is loaded and initialized through the new loader, so the classes it
        // references also resolve through this loader.
        Class out = Class.forName(System.getProperty(classKey), true, loader);
        // The method must be public and take a String[]. It is invoked with a null target, so it
        // must also be static.
        java.lang.reflect.Method meth = out.getMethod(method,
                new Class[] { args.getClass() });
        try {
            meth.invoke(null, new Object[] { args });
        } catch (InvocationTargetException ite) {
            // Exceptions thrown by the startup method are printed, not rethrown, so main returns
            // normally.
            ite.getTargetException().printStackTrace();
        }
    }
}
