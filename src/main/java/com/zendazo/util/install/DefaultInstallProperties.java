/*
 * Holds installer settings in a single map that the constructor fills once from a properties file,
 * then reads and changes through typed accessors. Loading looks for the name on the class path
 * first and then as a file path. Values from the file arrive as Strings, while put_int and
 * put_boolean store Integer and Boolean objects, so the typed getters accept either form. The
 * getters throw IllegalArgumentException for a missing key or an unconvertible type rather than
 * returning a default. add merges another InstallProperties over this one.
 */
package com.zendazo.util.install;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Set;

/**
 * Default implementation of InstallPropertes
 */
public class DefaultInstallProperties implements InstallProperties {

    // Properties file with configuration information
    private String name;
    // Properties
    private HashMap props = new HashMap();

    public DefaultInstallProperties(String propFile) {
        this.name = propFile;
        init();
    }

    /**
     * Reads the properties into the hash
     */
    public void init() {
        InputStream iStream = this.getClass().getClassLoader().getResourceAsStream(name);
        // If the class path has no such resource, the name is tried as a file path; if that also
        // fails, the map stays empty and no error is raised.
        if (iStream == null) {
            try {
                iStream = new FileInputStream(name);
            } catch (FileNotFoundException f) {
                /* Do nothing */
            }
        }
        if (iStream != null) {

            try {
                Properties properties = new Properties();
                properties.load(iStream);
                // Each key is copied with its String value, so an entry already in the map under
                // the same key is overwritten, but no entry is removed.
                for (Enumeration en = properties.propertyNames(); en.hasMoreElements(); ) {
                    String k = (String) en.nextElement();
                    props.put (
                        k,
                        properties.getProperty(k)  );
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("'" + name + "' cannot be read");
            } finally  {
                try {if (iStream != null) iStream.close(); } catch (IOException e) {/* Do nothing */}
            }
        }
    }


    // @see InstallProperties
    public void put(String key, Object value) {
        props.put(key, value);
    }
    
    // @see InstallProperties
    public void put_int(String key, int value) {
        props.put(key, new Integer(value));
    }
    
    // @see InstallProperties
    public void put_boolean(String key, boolean value) {
        props.put(key, new Boolean(value));
    }
    
    // @see InstallProperties
    public Object get(String key) {
        return props.get(key);
    }
    
    // @see InstallProperties
    public int get_int(String key) {
        int answer = 0;
        Object o = props.get(key);
        if (o instanceof Integer) {
            answer = ((Integer) o).intValue();
        } else if (o instanceof String) {
            // A String is parsed in base 10, so "42" gives 42, while "4x" throws
            // NumberFormatException rather than IllegalArgumentException.
            answer = Integer.parseInt((String)o, 10);
        } else {
                throw 
                new IllegalArgumentException(
                    "Property '" + key + "' cannot be converted to an integer"
                );
        }
        return answer;
    }
    
    // @see InstallProperties
    public boolean get_boolean(String key) {
        boolean answer = false;
        Object o = props.get(key);
        if (o instanceof Boolean) {
            answer = (Boolean) o;
        } else if (o instanceof String) {
            // Boolean.valueOf ignores case, so " TRUE " gives true after trimming, and any other
            // text, such as "yes", gives false.
            answer = Boolean.TRUE.equals(Boolean.valueOf(o.toString().trim()));
        } else {
                throw 
                new IllegalArgumentException(
                    "Property '" + key + "' cannot be converted to a boolean"
                );
        }
        return answer;
    }
    
    // @see InstallProperties
    public java.io.File get_File(String key) {
        File answer = null;
        Object o = props.get(key);
        // Only a String is converted; a missing key, or a value stored as a File object, lands in
        // the exception below.
        if (o instanceof String) {
            answer = new File((String)o);
        } else {
                throw 
                new IllegalArgumentException(
                    "Property '" + key + "' cannot be converted to a filename"
                );
        }
        return answer;
    }
    
    // @see InstallProperties
    public Set keySet() {
        return props.keySet();
    }
    
    /**
     * Adds and overwrites values from the specified properties into these ones
     */    
    public void add(InstallProperties ip) {
        // Keys present here but absent from ip are kept.
        for (java.util.Iterator it = ip.keySet().iterator(); it.hasNext(); ) {
            String k = (String)it.next();
            this.put(k, ip.get(k));
        }                
    }
    
}
