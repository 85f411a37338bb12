/*
 * Defines the integer keys used to index the agent's config map, a few fixed string values, and
 * static helpers that read that config. Most helpers reload the stored config through
 * AgentConfigIOHelper.loadConfig on every call and turn its string values into booleans or
 * numbers. checkForConfigUpdates passes the update work to AgentConfigService. getConfigGroupItem
 * reads one named object out of a stored configuration group.
 */
package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class AgentConfigHelper {

    // -------------------- Application Args --------------------

    public static final int LAST_CONFIG_UPDATE = 0;
    /**
     * Each key is a distinct int used as a HashMap key; AgentConfigConnection reads
     * APPLICATION_ID, APP_ENVIRONMENT, API_URL and AGENT_ID from such a map to build its request
     * URLs and bodies.
     */
    public static final int APPLICATION_ID = 1;
    public static final int CONFIG_UPDATE_FREQUENCY = 2;
    public static final int DELAY_DATA_UPLOAD_INTERVAL = 3;
    public static final int SEND_ACTUAL_DEVICE_ID = 4;
    public static final int AGENT_ENABLED = 5;
    public static final int AGENT_ID = 6;
    public static final int AGENT_LOG_LEVEL = 7;
    public static final int REALTIME_DATA_ENDPOINT = 8;
    public static final int SESSION_DATA_ENDPOINT = 9;
    public static final int DEVICE_ENABLED = 10;
    public static final int SERVER_TIME_EPOCH = 11;
    public static final int SERVER_TIME_EPOCH_OFFSET = 12;
    public static final int API_URL = 13;
    public static final int ACTIVE_VERSION = 14;
    public static final int ACTIVE_VERSION_URL = 15;
    public static final int ENFORCE_ACTIVE_VERSION = 16;
    public static final int APP_ENVIRONMENT = 17;
    public static final int APP_VERSION = 18;
    public static final int NOTIFY_USER_UPGRADE_LIMIT = 19;
    public static final int NOTIFY_USER_UPGRADE_COUNT = 20;
    public static final int NOTIFY_USER_UPGRADE_COUNT_TIME = 21;
    public static final int NOTIFY_USER_UPGRADE_MESSAGE = 22;
    public static final int PREVIOUS_APP_IDS = 23;
    public static final int DEVICE_DISABLED_MESSAGE = 24;
    public static final int DEVICE_CLEAN = 25;
    public static final int INSTALL_CRASH_HANDLER = 26;
    public static final int REREGISTER_AGENT = 27;

    public static final String APP_ENVIRONMENT_TEST = "Test";
    public static final String APP_ENVIRONMENT_PRODUCTION = "Production";

    public static final String DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER = "true";

    public static final String APPS_AGENTS_KEY = "apps_agents";

    // -------------------- Broadcast Constant --------------------

    public static String BROADCAST_ACTION = "com.sylefen.embeddedagent.CONFIG_UPDATED";

    // -------------------- Helpers --------------------

    public static void checkForConfigUpdates(Context context) {
        // Starts AgentConfigService with the boolean extra "update" set to true; the actual check
        // runs in that service, not in this method.
        Intent i = new Intent(context, AgentConfigService.class);
        i.putExtra("update", true);
        context.startService(i);
    }

    /**
     * Long.valueOf throws NumberFormatException both for non-numeric text and for a missing (null)
     * value, so either case returns 0; for example "-3600" gives -3600 and "abc" gives 0.
     */
    public static Long getSafeEpochOffset(Map<Integer, String> config) {

        try {
            return Long.valueOf(config.get(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET));
        } catch (NumberFormatException ex) {
            return 0L;
        }
    }

    /**
     * Reads the config from storage on every call. Only "1", "true" or "yes" in any letter case
     * count as true, so "TRUE" is true while "0" or "on" is false. A missing config or a missing
     * key gives false.
     */
    public static boolean enforceActiveVersion(Context context) {

        Map<Integer, String> config = AgentConfigIOHelper.loadConfig(context);

        if (config != null && config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION) != null) {
            return config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("1") ||
                    config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("true") ||
                    config.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION).equalsIgnoreCase("yes");
        }

        return false;
    }

    /**
     * Uses the same rule as enforceActiveVersion, applied to AGENT_ENABLED: only "1", "true" or
     * "yes" in any case gives true, and a missing config or key gives false.
     */
    public static boolean agentIsEnabled(Context context) {

        Map<Integer, String> config = AgentConfigIOHelper.loadConfig(context);

        if (config != null && config.get(AgentConfigHelper.AGENT_ENABLED) != null) {
            return config.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("1") ||
                    config.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("true") ||
                    config.get(AgentConfigHelper.AGENT_ENABLED).equalsIgnoreCase("yes");
        }

        return false;
    }

    public static boolean installCrashHandler(Context context) {
        Map<Integer, String> config = AgentConfigIOHelper.loadConfig(context);

        // Any present value other than "none" (in any case) returns true, so a value such as
        // "false" also returns true.
        return config != null && config.get(AgentConfigHelper.INSTALL_CRASH_HANDLER) != null &&
                !config.get(AgentConfigHelper.INSTALL_CRASH_HANDLER).equalsIgnoreCase("none");
    }

    /**
     * Loads the group using the context held by EmbeddedAgent, and returns null when that group
     * has not been stored.
     */
    public static JSONObject getConfigGroupItem(String group, String name) {

        JSONObject groupJson = AgentConfigIOHelper.loadConfigGroup(EmbeddedAgent.getContext(), group);

        if (groupJson == null) {
            return null;
        } else {
            try {
                // getJSONObject throws when the name is absent or its value is not a JSON object;
                // both cases become null.
                return groupJson.getJSONObject(name);
            } catch (JSONException e) {
                return null;
            }
        }
    }
}
