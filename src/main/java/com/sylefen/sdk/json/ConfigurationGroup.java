package com.sylefen.sdk.json;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A configuration group as the server lists it: its id and when it last changed.
 */
public class ConfigurationGroup {

	private final String id;
	private final String updatedAt;

	public ConfigurationGroup(JSONObject group) throws JSONException {
		id = group.getString("id");
		// optString gives "" when absent, so a group missing updated_at here and in storage counts
		// as unchanged.
		updatedAt = group.optString("updated_at");
	}

	/**
	 * True when no stored group has this id, or the stored one changed at another time than this.
	 */
	public boolean hasGroupExpired(JSONArray storedGroups) throws JSONException {
		for (int i = 0; i < storedGroups.length(); ++i) {
			JSONObject stored = storedGroups.getJSONObject(i);
			// Only the first stored group with this id is compared.
			if (id.equals(stored.optString("id"))) {
				return ! updatedAt.equals(stored.optString("updated_at"));
			}
		}
		return true;
	}
}
