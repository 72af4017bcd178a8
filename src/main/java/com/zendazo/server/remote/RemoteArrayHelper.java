package com.zendazo.server.remote;

/**
 * Helps client code to make JNI calls to access arrays.
 */
public class RemoteArrayHelper {

	/** Retrieves array region. */
	public static Object getArrayRegion(int env, Object src,
                                            int srcIdx, int length) {
		return null;
	}

	/** Sets array region. */
	public static void setArrayRegion(int env, Object dest,
                                          int destIdx, int length,
                                          Object src) {
		return;
	}

}
