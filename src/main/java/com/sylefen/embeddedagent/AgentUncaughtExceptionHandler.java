package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

/**
 * Records an uncaught exception in the current session's logs, so the next upload carries it,
 * then hands it to the handler that was in place before.
 */
class AgentUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

	private final Context context;
	private final Thread.UncaughtExceptionHandler previousHandler;

	public AgentUncaughtExceptionHandler(Context context, Thread.UncaughtExceptionHandler previousHandler) {
		this.context = context;
		this.previousHandler = previousHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			String sessionUID = AgentSessionIOHelper.loadCurrentSessionID(context);
			JSONObject log = new JSONObject();
			log.put("level", "crash");
			log.put("message", Log.getStackTraceString(ex));
			// Device time in milliseconds, as a string.
			log.put("time", String.valueOf(System.currentTimeMillis()));
			AgentLogIOHelper.writeLog(context, sessionUID, log);
			AgentLogIOHelper.setHasCaughtUnhandled(context, true);
		}catch (Exception e){
			Log.w("EA", "Problem recording the uncaught exception", e);
		}
		// With no previous handler nothing else sees the exception after it is recorded.
		if (previousHandler != null) {
			previousHandler.uncaughtException(thread, ex);
		}
	}
}
