/*
 * Reads a session's generic and finished event arrays through AgentLogIOHelper.loadArray, which
 * gives null when nothing is stored or the text is not a JSON array.
 */
package com.sylefen.embeddedagent;

import android.content.Context;

import java.io.File;

import org.json.JSONArray;

/**
 * A session's generic and finished timed events, JSON arrays kept as text in the session's
 * directory.
 */
class AgentEventsIOHelper {

	private static final String GENERIC_EVENTS = "EmbeddedAgentGenericEvents";
	private static final String FINISHED_EVENTS = "EmbeddedAgentFinishedEvents";

	public static JSONArray loadGenericEvents(Context context, String sessionUID) {
		return AgentLogIOHelper.loadArray(context, sessionUID, GENERIC_EVENTS);
	}

	public static JSONArray loadFinishedEvents(Context context, String sessionUID) {
		return AgentLogIOHelper.loadArray(context, sessionUID, FINISHED_EVENTS);
	}

	public static void clearEventsForSession(Context context, String sessionUID) {
		// getDir creates the directory if it is absent, so clearing an unknown session leaves an
		// empty directory behind.
		File dir = context.getDir(sessionUID, Context.MODE_PRIVATE);
		new File(dir, GENERIC_EVENTS).delete();
		new File(dir, FINISHED_EVENTS).delete();
	}
}
