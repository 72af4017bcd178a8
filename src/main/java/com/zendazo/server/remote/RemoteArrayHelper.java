package com.zendazo.server.remote;

import java.lang.reflect.Array;

/**
 * Helps client code to make JNI calls to access arrays.
 */
public class RemoteArrayHelper {

	/** Retrieves array region. */
	public static Object getArrayRegion(int env, Object src,
                                            int srcIdx, int length) {
		Object region = Array.newInstance(src.getClass().getComponentType(), length);
		System.arraycopy(src, srcIdx, region, 0, length);
		return region;
	}

	/** Sets array region. */
	public static void setArrayRegion(int env, Object dest,
                                          int destIdx, int length,
                                          Object src) {
		System.arraycopy(src, 0, dest, destIdx, length);
	}

}
