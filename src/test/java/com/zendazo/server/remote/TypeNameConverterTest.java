/*
 * Checks that TypeNameConverter.toJVM gives the same JVM type strings that MetadataMap computes
 * from Class objects. It covers a primitive, a nested class written with $, and a two-dimensional
 * array given both in source form and in Class.getName form.
 */
package com.zendazo.server.remote;

import static org.junit.Assert.assertEquals;

import com.zendazo.server.MetadataMap;

import java.util.Map;
import org.junit.Test;

public class TypeNameConverterTest {

    @Test
    public void matchesServerJvmTypeStrings() {
        TypeNameConverter converter = TypeNameConverter.getInstance();
        assertEquals(MetadataMap.getJvmTypeString(int.class), converter.toJVM("int"));
        assertEquals(MetadataMap.getJvmTypeString(Map.Entry.class), converter.toJVM("java.util.Map$Entry"));
        assertEquals(MetadataMap.getJvmTypeString(String[][].class), converter.toJVM("java.lang.String[][]"));
        assertEquals(MetadataMap.getJvmTypeString(String[][].class), converter.toJVM(String[][].class.getName()));
    }
}
