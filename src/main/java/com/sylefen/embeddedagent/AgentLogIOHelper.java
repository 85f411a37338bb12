package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A session's logs (the app's, and the agent's own private ones) are JSON arrays kept as text in
 * the session's directory.
 */
class AgentLogIOHelper {

	private static final String LOGS = "EmbeddedAgentLogs";
	private static final String PRIVATE_LOGS = "EmbeddedAgentPrivateLogs";
	private static final String HAS_CAUGHT_UNHANDLED = "EmbeddedAgentHasCaughtUnhandled";

	public static JSONArray loadLogs(Context context, String sessionUID) {
		return loadArray(context, sessionUID, LOGS);
	}

	public static JSONArray loadPrivateLogs(Context context, String sessionUID) {
		return loadArray(context, sessionUID, PRIVATE_LOGS);
	}

	/**
	 * Appends one entry to the session's logs.
	 */
	public static void writeLog(Context context, String sessionUID, JSONObject log) {
		// Each append reads and rewrites the whole array, so its cost grows with the session's log
		// count.
		JSONArray logs = loadLogs(context, sessionUID);
		// Null means no logs yet or unreadable text; either way the append starts a new array.
		if (logs == null) {
			logs = new JSONArray();
		}
		logs.put(log);
		AgentIOHelper.writeObjectForSession(context, sessionUID, LOGS, logs.toString());
	}

	public static void clearLogsForSession(Context context, String sessionUID) {
		File dir = context.getDir(sessionUID, Context.MODE_PRIVATE);
		new File(dir, LOGS).delete();
		new File(dir, PRIVATE_LOGS).delete();
	}

	public static void setHasCaughtUnhandled(Context context, boolean caught) {
		// Kept app-wide, not in a session's directory.
		AgentIOHelper.writeObject(context, HAS_CAUGHT_UNHANDLED, caught);
	}

	/**
	 * Returns null when nothing is stored under that name or it is not a JSON array.
	 */
	static JSONArray loadArray(Context context, String sessionUID, String objectName) {
		// Null on absence or bad JSON, unlike the config loaders, which return empty; callers must
		// check.
		String stored = (String) AgentIOHelper.loadObjectForSession(context, sessionUID, objectName);
		if (stored == null) {
			return null;
		}
		try {
			return new JSONArray(stored);
		}catch (Exception e){
			Log.w("EA", "Problem reading " + objectName, e);
			return null;
		}
	}
}
