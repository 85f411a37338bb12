/*
 * Uploads one finished session. buildData collects the session's metadata together with its stored
 * logs, internal logs, generic events and finished timed events into one JSON body, and
 * makeSessionRequest POSTs that body to the configured session endpoint. A false result tells the
 * caller that nothing was uploaded, whether building the body failed or the request did.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

class AgentSessionConnection extends AgentConnection {

	/**
	 * Returns null if any step throws, and the caller then posts nothing; logs and event arrays are
	 * added only when non-empty.
	 */
	private static JSONObject buildData(Context context, AgentSession sess) {
		JSONObject sessionData = new JSONObject();
		JSONObject data = new JSONObject();

		try {
			String uuid = sess.getUuid();
			// Numbers are sent as strings, so a duration of 42 becomes "42".
			sessionData.put("duration", String.valueOf(sess.getDuration()));
			sessionData.put("start_time_epoch", Long.toString(sess.getStartTimeEpochSeconds()));
			sessionData.put("uuid", sess.getUuid());

			// loc holds latitude at index 0 and longitude at index 1. With no location, both keys
			// are left out.
			double[] loc = sess.getLocation();
			if (loc != null) {
				sessionData.put("location_lat", String.valueOf(loc[0]));
				sessionData.put("location_long", String.valueOf(loc[1]));
			}

			// The body takes the shape {"session": {...}, "logs": [...], ...}, and every stored
			// item is looked up by the session uuid.
			data.put("session", sessionData);

			JSONArray logs = AgentLogIOHelper.loadLogs(context, uuid);
			if (logs != null && logs.length() > 0) {
				data.put("logs", logs);
			}

			JSONArray internalLogs = AgentLogIOHelper.loadPrivateLogs(context, uuid);
			if (internalLogs != null && internalLogs.length() > 0) {
				data.put("app47logs", internalLogs);
			}

			JSONArray genericEvents = AgentEventsIOHelper.loadGenericEvents(context, uuid);
			if (genericEvents != null && genericEvents.length() > 0) {
				Log.d("EA", "adding Generic Events" + genericEvents.toString());
				data.put("events", genericEvents);
			}

			JSONArray timedEvents = AgentEventsIOHelper.loadFinishedEvents(context, uuid);
			if (timedEvents != null && timedEvents.length() > 0) {
				data.put("timedevents", timedEvents);
			}

			Log.d("EA","jsonReturn: "+data.toString());
			return data;
		} catch (Exception e){
			Log.w("EA", "Problem building session data", e);
			return null;
		}
	}

	public static boolean makeSessionRequest(Context context, HashMap<Integer, String> config, AgentSession sess) {
		boolean success = false;
		// The endpoint value E and the agent id A give E + "bulk/" + A. A missing config key is
		// written as the text "null".
		String urlString = config.get(AgentConfigHelper.SESSION_DATA_ENDPOINT)+"bulk/"+config.get(AgentConfigHelper.AGENT_ID);
		Log.d("EA", "URL for Session: "+urlString);

		JSONObject data = buildData(context, sess);
		if (data == null) {
			// kept for the next upload
			return false;
		}

		HttpsURLConnection client;
		try {
			URL url = new URL(urlString);
			client = (HttpsURLConnection)url.openConnection();
			client.setRequestMethod("POST");
			// The boolean from makeRequestWithNoResponse is returned unchanged, and an exception
			// leaves success false.
			success = makeRequestWithNoResponse(client, data);
		}catch (Exception e){
			Log.d("EA", "makeSessionRequest - exception " + e.getMessage());
		}
		return success;
	}
}
