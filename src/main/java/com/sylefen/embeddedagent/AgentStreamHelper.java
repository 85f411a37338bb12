package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.InputStream;

class AgentStreamHelper {

	/**
	 * Reads the stream to its end as UTF-8 and closes it; returns null on an error.
	 */
	public static String convertStreamToString(InputStream is) {
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			// Chunks of up to 512 bytes; read may return fewer, so only nRead bytes are copied.
			byte[] data = new byte[512];
			int nRead;
			while ((nRead = is.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}
			return buffer.toString("UTF-8");
		}catch (Exception e){
			Log.w("EA", "Problem reading stream", e);
			return null;
		}finally {
			// Closed on success and on failure alike, so callers must not reuse the stream.
			close(is);
		}
	}

	/**
	 * Closes quietly; a null stream is ignored.
	 */
	public static void close(Closeable c) {
		try {
			if (c != null) {
				c.close();
			}
		}catch (Exception e){
			Log.d("EA", "Problem closing stream " + e.getMessage());
		}
	}
}
