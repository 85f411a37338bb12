package com.sylefen.embeddedagent;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The config map and the configuration groups on disk: the map as a serialized object, the
 * groups as JSON text.
 */
class AgentConfigIOHelper {

	private static final String CONFIG = "EmbeddedAgentConfig";
	private static final String CONFIG_GROUPS = "EmbeddedAgentConfigGroups";
	/**
	 * A group is stored under this prefix plus its name, e.g. group "ui" under
	 * EmbeddedAgentConfigGroup_ui.
	 */
	private static final String CONFIG_GROUP = "EmbeddedAgentConfigGroup_";

	/**
	 * Never null: with nothing stored an empty map is returned for the caller to fill.
	 */
	@SuppressWarnings("unchecked")
	public static HashMap<Integer, String> loadConfig(Context context) {
		// Only absence gives the empty map; a stored object of another type fails this cast.
		HashMap<Integer, String> config = (HashMap<Integer, String>) AgentIOHelper.loadObject(context, CONFIG);
		return (config == null) ? new HashMap<Integer, String>() : config;
	}

	public static void writeConfig(Context context, Map<Integer, String> config) {
		AgentIOHelper.writeObject(context, CONFIG, config);
	}

	/**
	 * Never null: with nothing stored an empty array is returned.
	 */
	public static JSONArray loadConfigGroups(Context context) {
		String stored = (String) AgentIOHelper.loadObject(context, CONFIG_GROUPS);
		try {
			// The array is kept as its JSON text and parsed back here.
			return (stored == null) ? new JSONArray() : new JSONArray(stored);
		}catch (Exception e){
			// Unparsable text is logged and treated like no groups, so callers get the same empty
			// array as on a first run.
			Log.w("EA", "Problem reading the configuration groups", e);
			return new JSONArray();
		}
	}

	public static void writeConfigGroups(Context context, JSONArray groups) {
		AgentIOHelper.writeObject(context, CONFIG_GROUPS, groups.toString());
	}

	/**
	 * Returns null when no group of that name is stored.
	 */
	public static JSONObject loadConfigGroup(Context context, String name) {
		String stored = (String) AgentIOHelper.loadObject(context, CONFIG_GROUP + name);
		try {
			// Absence and unparsable text both give null, so callers can't tell them apart.
			return (stored == null) ? null : new JSONObject(stored);
		}catch (Exception e){
			Log.w("EA", "Problem reading configuration group " + name, e);
			return null;
		}
	}

	public static void writeConfigGroup(Context context, JSONObject group, String name) {
		AgentIOHelper.writeObject(context, CONFIG_GROUP + name, group.toString());
	}
}
