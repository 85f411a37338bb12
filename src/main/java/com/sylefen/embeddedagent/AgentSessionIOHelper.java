/*
 * Keeps the current session's start, end and id as separate named objects through AgentIOHelper.
 * The closed sessions are kept as one serialized Queue of AgentSession. It also manages the
 * private per-session directory that the log and event helpers write into. The Long loads give
 * null rather than 0 when nothing is stored, so callers must check for null.
 */
package com.sylefen.embeddedagent;

import android.content.Context;

import java.io.File;
import java.util.Queue;

/**
 * The current session's start, end and id, the queue of closed sessions, and each session's
 * directory, all kept through AgentIOHelper.
 */
class AgentSessionIOHelper {

	private static final String SESSION_START = "EmbeddedAgentSessionStart";
	private static final String SESSION_END = "EmbeddedAgentSessionEnd";
	private static final String CURRENT_SESSION_ID = "EmbeddedAgentCurrentSessionID";
	private static final String SESSIONS = "EmbeddedAgentSessions";

	public static Long loadSessionStart(Context context) {
		return (Long) AgentIOHelper.loadObject(context, SESSION_START);
	}

	/**
	 * The long is boxed to a Long here, which is the type loadSessionStart casts back to.
	 */
	public static void writeSessionStart(Context context, long time) {
		AgentIOHelper.writeObject(context, SESSION_START, time);
	}

	public static Long loadSessionEnd(Context context) {
		return (Long) AgentIOHelper.loadObject(context, SESSION_END);
	}

	public static void writeSessionEnd(Context context, long time) {
		AgentIOHelper.writeObject(context, SESSION_END, time);
	}

	public static String loadCurrentSessionID(Context context) {
		return (String) AgentIOHelper.loadObject(context, CURRENT_SESSION_ID);
	}

	public static void writeCurrentSessionID(Context context, String sessionUID) {
		AgentIOHelper.writeObject(context, CURRENT_SESSION_ID, sessionUID);
	}

	/**
	 * Returns null when no session was ever queued.
	 */
	@SuppressWarnings("unchecked")
	public static Queue<AgentSession> loadSessions(Context context) {
		// Unchecked cast: it holds only because writeSessions is the sole writer of this name.
		return (Queue<AgentSession>) AgentIOHelper.loadObject(context, SESSIONS);
	}

	public static void writeSessions(Context context, Queue<AgentSession> sessions) {
		AgentIOHelper.writeObject(context, SESSIONS, sessions);
	}

	public static void prepSessionDir(Context context, String sessionUID) {
		// Called only for its side effect: getDir creates the directory, and the returned File is
		// dropped.
		context.getDir(sessionUID, Context.MODE_PRIVATE);
	}

	/**
	 * Session directories hold only files, so one level is deleted.
	 */
	public static void removeDirectoryForSession(Context context, String sessionUID) {
		File dir = context.getDir(sessionUID, Context.MODE_PRIVATE);
		// listFiles returns null if the path is not a readable directory, hence the check.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				f.delete();
			}
		}
		// Deleting the directory fails if any file in it could not be deleted, so a partly cleared
		// directory stays.
		dir.delete();
	}
}
