/*
 * Turns app lifecycle calls into work for the session service. Resume, pause and upload each send
 * an intent with a "type" extra, and only while the agent is enabled. Starting a new session
 * records its start time, a new random id and its directory. An app-id switch discards the stored
 * data of the current session.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.UUID;

class AgentSessionHelper {

	public final static String SESSION_BROADCAST_ACTION = "com.sylefen.embeddedagent.SESSIONS_UPDATED";
	public final static String LOGGING_BROADCAST_ACTION = "com.sylefen.embeddedagent.LOGGING_UPDATED";
	/**
	 * This is in milliseconds. A resume more than 5000 ms after the last pause closes the old
	 * session: a pause at 10000 followed by a resume at 16000 gives 6000, which starts a new
	 * session, while a resume at 14000 continues the old one.
	 */
	public final static long SESSION_ACTIVITY_DELAY = 1000*5; // 5 sec

	public static void onResumeSessionCheck(Context context) {
		Log.d("EA", "onResumeSessionCheck");
		if (AgentConfigHelper.agentIsEnabled(context)) {
			Intent intent = new Intent(context, AgentSessionService.class);
			intent.putExtra("type", "resume");
			context.startService(intent);
		}
	}

	public static void onPauseSessionCheck(Context context) {
		if (AgentConfigHelper.agentIsEnabled(context)) {
			Intent intent = new Intent(context, AgentSessionService.class);
			intent.putExtra("type", "pause");
			context.startService(intent);
		}
	}

	public static void uploadSessionData(Context context){
		Log.d("EA", "in uploadSessionData, calling the AgentSessionService with upload task");
		if (AgentConfigHelper.agentIsEnabled(context)) {
			Intent intent = new Intent(context, AgentSessionService.class);
			intent.putExtra("type", "upload");
			context.startService(intent);
		}
	}

	/**
	 * The id returned here is also stored as the current session id.
	 */
	public static String generateAndPrepNewSession(Context context) {
		AgentSessionIOHelper.writeSessionStart(context, System.currentTimeMillis());

		String sessionUID = AgentSessionHelper.generateUUID();
		Log.d("EA", "New Session UUID will be " + sessionUID);
		AgentSessionIOHelper.writeCurrentSessionID(context, sessionUID);
		AgentSessionIOHelper.prepSessionDir(context, sessionUID);
		return sessionUID;
	}

	/**
	 * Nothing happens when there is no current id. The stored id itself is not changed here.
	 */
	public static void switchSessionForAppIDSwitch(Context context){
		Log.d("EA", "in switchSessionForAppIDSwitch");
		String sessionUID = AgentSessionIOHelper.loadCurrentSessionID(context);
		if(sessionUID != null){
			Log.d("EA", "switchSessionForAppIDSwitch - removed SessionID " + sessionUID);
			AgentLogIOHelper.clearLogsForSession(context, sessionUID);
			AgentEventsIOHelper.clearEventsForSession(context, sessionUID);
			AgentSessionIOHelper.removeDirectoryForSession(context, sessionUID);
		}
	}

	/**
	 * Returns a random UUID in its 36-character text form.
	 */
	public static String generateUUID() {
		return UUID.randomUUID().toString();
	}
}
