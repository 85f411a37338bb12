/*
 * Looks up the API base URL for an app id with a request to a fixed switchboard service, then
 * reads results.api_url from the JSON reply. It returns null unless the status is HTTP 200 and
 * results.success is true. Any exception, including bad JSON or a missing field, is logged and
 * also yields null.
 */
package com.sylefen.embeddedagent;

import android.util.Log;

import java.io.InputStream;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

public class AgentSwitchboardConnection extends AgentConnection {

    public static String getConfigurationEndPointForAppId(String appId) {
        String baseURL = null;
        try {
            String urlString = "https://switchboard.vendor.example/app_configs/" + appId;
            Log.d("EA", "calling switchboard at: " + urlString);
            URL url = new URL(urlString);

            // No method is set, so the request is a GET, and getResponseCode is what sends it.
            HttpsURLConnection client = (HttpsURLConnection) url.openConnection();

            if (client.getResponseCode() == HttpsURLConnection.HTTP_OK) {
                InputStream is = client.getInputStream();
                String response = AgentStreamHelper.convertStreamToString(is);
                Log.d("EA", "Switchboard Response = " + response);
                JSONObject jsonReturn = new JSONObject(response);
                // The expected reply is shaped {"results":{"success":true,"api_url":"..."}}.
                JSONObject results = jsonReturn.getJSONObject("results");
                if (results.getBoolean("success")) {
                    baseURL = results.getString("api_url");
                    Log.d("EA", "Got endpoint URL = " + baseURL);
                } else {
                    Log.d("EA", "Unsuccessful call to Switcboard, returned success==false");
                }
            } else {
                Log.d("EA", "Got error from Switchboard, code = "+client.getResponseCode());
            }

        } catch (Exception e) {
            Log.d("EA", "Exception in contacting Switchboard");
        }
        return baseURL;
    }
}
