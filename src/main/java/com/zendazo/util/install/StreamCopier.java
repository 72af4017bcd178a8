package com.zendazo.util.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A utility class for copying streams.
 * 
 */

class StreamCopier {

	/**
	 * Copies in 256-byte chunks until end of stream. Neither stream is closed. Both monitors are
	 * held for the whole copy.
	 */
	public static void copy(InputStream is, OutputStream os) throws IOException {
		byte[] buf = new byte[256];
		int i;
		// copy the streams
		synchronized (is) {
			synchronized (os) {
				while ((i = is.read(buf)) != -1) {
					os.write(buf, 0, i);
				}
			}
		}		
	}

}
