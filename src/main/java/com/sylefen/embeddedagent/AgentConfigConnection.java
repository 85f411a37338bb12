package com.sylefen.embeddedagent;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Builds the device and app payload and the URLs for the agent's configuration requests to the API
 * server.
 */
class AgentConfigConnection extends AgentConnection {

    /**
     * Build a JSON object with the device and application parameters.
     *
     * @param context the application context.
     * @param params  a map of config values indexed by their AgentConfigHelper key.
     * @return JSONObject to be sent to the configuration server, or null on failure.
     */
    private static JSONObject buildData(Context context, HashMap<Integer, String> params) {

        try {
            // JSON object we'll use as the request body
            JSONObject data = new JSONObject();
            // Both identifier fields receive the same value, derived from the params, so the
            // server sees them equal.
            data.put("device_unique_identifier", AgentEnvironmentHelper.getDeviceID(context, params));
            data.put("device_identifier", AgentEnvironmentHelper.getDeviceID(context, params));

            data.put("device_model", Build.MODEL);
            data.put("device_manufacture", Build.MANUFACTURER);
            data.put("device_platform", "Android");
            data.put("device_os_version", String.valueOf(Build.VERSION.SDK_INT));
            data.put("device_capacity", AgentEnvironmentHelper.getDeviceCapacity());
            data.put("app_version", AgentEnvironmentHelper.getAppVersion(context));
            data.put("app_id", params.get(AgentConfigHelper.APPLICATION_ID));
            data.put("agent_version", "2.0.0");
            data.put("app_environment", params.get(AgentConfigHelper.APP_ENVIRONMENT));

            // Location fields are added only when a fix is available; without one the payload
            // simply omits them.
            double[] gps = AgentEnvironmentHelper.getGPS(context);

            if (gps != null) {
                data.put("location_lat", String.valueOf(gps[0]));
                data.put("location_long", String.valueOf(gps[1]));
            }

            return data;

        } catch (Exception e) {
            // Any failure yields null, so the request helpers may be handed a null body.
            Log.w("EA", "Normal behavior: Exception caught trying buildData, returning null", e);
            return null;
        }
    }

    /**
     * Make the REST call to retrieve initial config.
     *
     * @param context the application context.
     */
    public static JSONObject makeInitialRequest(Context context, HashMap<Integer, String> params) {

        // A missing API_URL entry produces the literal prefix "null", e.g. "null/agent".
        String url = params.get(AgentConfigHelper.API_URL) + "/agent";

        Log.d("EA", "makeInitialRequest to URL : " + url);

        return makePostRequest(url, buildData(context, params));
    }

    /**
     * Make the REST call to retrieve the latest application configuration.
     *
     * @param context the application context.
     */
    public static JSONObject makeUpdateRequest(Context context, HashMap<Integer, String> params) {

        // The agent id is placed in the path, so this only targets an existing registration once
        // AGENT_ID is stored.
        String url = params.get(AgentConfigHelper.API_URL) + "/agent/" + params.get(AgentConfigHelper.AGENT_ID);
        Log.d("EA", "makeUpdateRequest to URL: " + url);

        return makePutRequest(url, buildData(context, params));
    }

    /**
     * Fetches the contents of a configuration group.
     *
     * @param config the whole config for the app, used to build the request URL
     * @param group  the name of the configuration group to fetch.
     */
    public static JSONObject makeConfigGroupRequest(HashMap<Integer, String> config, String group) {

        // The AGENT_ID entry fills the segment after "/app/"; with group "ui" the URL is
        // "<API_URL>/app/<AGENT_ID>/configuration/ui".
        String url = config.get(AgentConfigHelper.API_URL) + "/app/" +
                config.get(AgentConfigHelper.AGENT_ID) + "/configuration/" + group;

        Log.d("EA", "makeConfigGroupRequest to URL: " + url);

        return makeGetRequest(url);
    }
}
