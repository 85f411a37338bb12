package com.sylefen.embeddedagent;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

import java.util.HashMap;

/**
 * What the agent reports about the device and the app.
 */
class AgentEnvironmentHelper {

	private static final String DEVICE_ID = "EmbeddedAgentDeviceID";

	/**
	 * The device's ANDROID_ID when key 4 allows sending the actual identifier and the device has
	 * one, else an id made once for this install and kept.
	 */
	public static String getDeviceID(Context context, HashMap<Integer, String> params) {
		String id = null;
		// parseBoolean is false for a missing or non-"true" value, which falls through to the
		// stored install id.
		if (Boolean.parseBoolean(params.get(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID))) {
			id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		// Also reached when the setting is on but the device reports no ANDROID_ID.
		if (id == null) {
			id = (String) AgentIOHelper.loadObject(context, DEVICE_ID);
			if (id == null) {
				// Made only on first need and stored, so every later call returns the same id for
				// this install.
				id = AgentSessionHelper.generateUUID();
				AgentIOHelper.writeObject(context, DEVICE_ID, id);
			}
		}
		return id;
	}

	/**
	 * Total bytes of the internal data partition.
	 */
	public static String getDeviceCapacity() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		// StatFs.getTotalBytes needs API 18 or later.
		return String.valueOf(stat.getTotalBytes());
	}

	public static String getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		}catch (Exception e){
			Log.w("EA", "Problem reading the app version", e);
			return null;
		}
	}

	/**
	 * The last known fix as {latitude, longitude}, GPS first then network; null without one or
	 * without the location permission.
	 */
	public static double[] getGPS(Context context) {
		try {
			LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			// Without the location permission this throws, and the catch below returns null.
			Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null) {
				location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
			return (location == null) ? null : new double[] { location.getLatitude(), location.getLongitude() };
		}catch (Exception e){
			Log.d("EA", "No location: " + e.getMessage());
			return null;
		}
	}
}
