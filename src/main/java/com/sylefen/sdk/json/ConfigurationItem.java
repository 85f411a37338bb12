package com.sylefen.sdk.json;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns a configuration group as the server sends it, with its "configuration_items" list of
 * {key, value, data_type}, into the local form: one object per item, under the item's key.
 */
public class ConfigurationItem {

	private final JSONObject group;
	private AgentIOHelperAdapter agentIOHelperAdapter;

	public ConfigurationItem(JSONObject group) {
		this.group = group;
	}

	public void setAgentIOHelperAdapter(AgentIOHelperAdapter agentIOHelperAdapter) {
		this.agentIOHelperAdapter = agentIOHelperAdapter;
	}

	public JSONObject convertToLocalConfiguration() throws JSONException {
		JSONObject local = new JSONObject();
		JSONArray items = group.getJSONArray("configuration_items");
		for (int i = 0; i < items.length(); ++i) {
			JSONObject item = items.getJSONObject(i);
			JSONObject value = new JSONObject();
			// get throws when an item has no value, which fails the whole conversion.
			value.put("value", item.get("value"));
			value.put("data_type", item.optString("data_type", "string"));
			// A repeated key overwrites the earlier item. E.g. {key:"welcome_text", value:"Hi"}
			// becomes "welcome_text": {value:"Hi", data_type:"string"}.
			local.put(item.getString("key"), value);
		}
		return local;
	}
}
