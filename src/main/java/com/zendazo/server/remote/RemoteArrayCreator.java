package com.zendazo.server.remote;

import java.lang.reflect.Array;

/**
 * Creates Java arrays as required for object invocation.
 */
public class RemoteArrayCreator {

	/** Creates a Java array of the given type. */
	public static Object getArray(String typeName, int length) throws ClassNotFoundException {
		// The count of leading '[' characters gives the number of dimensions. For example, "[I"
		// gives 1 and "[[Ljava/lang/String;" gives 2.
		int dims = 1 + typeName.lastIndexOf('[');
		if (dims == 1) {
			// Not multiarray so switch on element type
			switch (typeName.charAt(1)) {
				// These are JVM descriptor letters; in that scheme J stands for long and Z for
				// boolean.
				case 'B':
					return new byte[length];
				case 'C':
					return new char[length];
				case 'D':
					return new double[length];
				case 'F':
					return new float[length];
				case 'I':
					return new int[length];
				case 'J':
					return new long[length];
				case 'S':
					return new short[length];
				case 'Z':
					return new boolean[length];
				default: {
					Class arrayType = Class.forName(typeName.replace('/', '.')).getComponentType();
					return Array.newInstance(arrayType, length);
				}
			}
		}
		else {
			// Multiarray
			String elementName = typeName.substring(dims);
			// The element class is the component of a one-dimensional array of the element
			// descriptor. For example, "Ljava/lang/String;" gives java.lang.String and "I" gives int.
			Class arrayType = Class.forName("[" + elementName.replace('/', '.')).getComponentType();
			// Use utility to make multiarrays
			int[] dimensions = new int[dims];
			// Only the outer dimension gets a length; inner ones stay 0. For dims 2 and length 5
			// this creates String[5][0], whose inner arrays are empty, not null.
			dimensions[0] = length;
			return Array.newInstance(arrayType, dimensions);
		}
	}

	/** Returns the given primitive array unchanged. */
	public static Object getPrimitiveArray(Object array) {
		return array;
	}

	/** Copies an array into the return value starting at the given offset. */
	public static void from_native(Object returnValue, int offset, Object array) {
		// The whole source array is copied. returnValue needs at least offset plus the source
		// length elements, otherwise arraycopy throws.
		System.arraycopy(array, 0, returnValue, offset, Array.getLength(array));
	}

	/** Copies a region of an array into a new array of the same component type. */
	public static Object to_native(Object array, int offset, int length) {
		Object result = null;
		Class arrayType = array.getClass().getComponentType();
		// The result shares the source's component type, so the copy cannot fail on element type.
		// The range offset to offset+length must lie inside the source.
		result = Array.newInstance(arrayType, length);
		System.arraycopy(array, offset, result, 0, length);
		return result;
	}

}
