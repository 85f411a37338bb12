package com.sylefen.sdk.json;

public class ConfigurationHelper {

	/**
	 * The server's clock less the device's, in whole seconds, so that adding it to a device time
	 * in seconds gives server time.
	 */
	public String getOffsetAsString(long serverTimeSeconds, long deviceTimeMillis) {
		// Division truncates the milliseconds. E.g. server 1700 s, device 1699500 ms: 1699500 /
		// 1000 = 1699, offset "1".
		return String.valueOf(serverTimeSeconds - deviceTimeMillis / 1000);
	}
}
