package com.sylefen.embeddedagent;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.sylefen.sdk.adapter.AgentIOHelperAdapter;
import com.sylefen.sdk.json.ConfigurationGroup;
import com.sylefen.sdk.json.ConfigurationHelper;
import com.sylefen.sdk.json.ConfigurationItem;
import com.sylefen.sdk.util.ActiveBuild;
import com.sylefen.sdk.util.UpgradeDialogActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background service that builds, refreshes and stores the agent's config map, keyed by small
 * integers, and applies the policies returned by the server.
 */
public class AgentConfigService extends AgentService
{
	/**
	 * Set true by handleAppIdSwitch so the current intent runs an update even when the "update"
	 * extra is absent; reset to false at the start of each intent.
	 */
	private Boolean forceUpdateOnAppIDSwitch;

	/*
	 * This request is ensured to be run in a background thread
	 */
	@Override
	protected void onHandleIntent( Intent intent ) {
		super.onHandleIntent( intent );

		// Reset on every intent so a switch seen earlier does not force an update again.
		forceUpdateOnAppIDSwitch = false;
		String appID = intent.getStringExtra("appID");
        Log.i("EA", "App47 SDK version 2.0.0"
        		+ " App version: " + AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext())
        		+ " SDK_INT: " + Build.VERSION.SDK_INT);
		//if the appID is null then go to default resources
		if (appID != null) {
            //option params are passed via an extra
	        Log.d("EA","Configuring with defaults");
			// The "appID" extra wins over resources; options are read but not used by
			// setupConfigWithDefaults.
			setupConfigWithDefaults(appID, getOptions(intent));
		} else {
	        Log.d("EA","Loaindg from resources");
			setupConfigFromResources();
		}
		
		//This method can perform a network operation so must be done in background thread
		if ( forceUpdateOnAppIDSwitch || intent.getBooleanExtra("update", false) ) {
	        Log.d("EA","Updating config");
			// Reloads the config from disk so the update sees what the setup step just wrote.
			updateConfig( AgentConfigIOHelper.loadConfig(this) );
		}
	}

    private HashMap<String, String> getOptions(Intent intent) {
        // Unchecked cast; a missing "options" extra gives null.
        return (HashMap<String, String>) intent.getSerializableExtra("options");
    }

    /**
     * Returns s only when it parses as a float greater than zero, otherwise defaultS, so "0",
     * "-1", "abc" and null all give defaultS.
     */
    private String getPositiveFloat( String s, String defaultS ) {
		try {
			if ( Float.parseFloat(s) <= 0 )
				return defaultS;
			return s;
		}
		catch ( Exception e ) {
			return defaultS;
		}
	}

    /**
     * A resource id of 0 means the resource was not found, so the default is returned without a
     * lookup.
     */
    private String getResourceFloat( Resources rsrc, int rid, String defaultS ) {
    	if ( rid != 0 ) {
			try {
				return getPositiveFloat( rsrc.getString(rid), defaultS );
			}
			catch ( Exception e ) {
				return defaultS;
			}
		}
    	else {
    		return defaultS;
    	}
    }

	/**
	 * Seeds the config from string and array resources in the app package; with no applicationID
	 * resource nothing is written.
	 */
	public void setupConfigFromResources () {
		//Get previous config
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);
		// lets get the package name for this App from Android
		String packageName = getPackageName();
		Resources resource = getResources();

		//If no appID library can't function
		int appIdResource = resource.getIdentifier("EmbeddedAgent_applicationID", "string", packageName);
		if ( appIdResource != 0 ) {
			config.put(AgentConfigHelper.APPLICATION_ID, resource.getString(appIdResource));

			// An EmbeddedAgent_sendActualDeviceIdentifier resource is not read; the default is
			// always stored.
			config.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, AgentConfigHelper.DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER);

			// if developer created allowed_udids array run in test mode
			int allowedUdidsResource = resource.getIdentifier("allowed_udids", "array", packageName);
			// The mere presence of an "allowed_udids" array selects Test; its contents are not
			// read.
			if (allowedUdidsResource != 0) {
				//Test mode
				config.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_TEST);
			} else {
				//Production mode
				config.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_PRODUCTION);
			}

			//Write new config to disk
			AgentConfigIOHelper.writeConfig(this, config);
		}
		Log.d("EA","Leaving setupConfigFromResources, awaiting onResume to cause update");
	}

	/**
	 * Loads, applies defaults for appID, and persists; any update runs later.
	 */
	public void setupConfigWithDefaults (String appID, HashMap<String, String> options) {
        
		Map<Integer, String> config = AgentConfigIOHelper.loadConfig(this);

        config = populateConfigWithDefaults(appID, config);

        Log.d("EA", config.toString());


        //Write new config to disk
		AgentConfigIOHelper.writeConfig(this, config);
        
        Log.d("EA","Leaving setupConfigWithDefaults, awaiting onResume to cause update");
	}

    /**
     * Writes app id, key 4 and the Production environment into config and returns the same map;
     * when a different non-null app id was stored, it first records the switch and clears key 0 so
     * checkUpdateTime reports an update due.
     */
    protected Map<Integer, String> populateConfigWithDefaults(String appID, Map<Integer, String> config)
    {
        //Check if the app ID has changed
        String currentAppID = config.get( AgentConfigHelper.APPLICATION_ID );
        // A null stored id means a first setup, which is not treated as a switch.
        if ( currentAppID != null && !currentAppID.equals(appID) )
        {
            //If there was an agent id the old app, we
            //need to run a config update on the new one to generate/register and agentID
            //and immediately start a new session
            handleAppIdSwitch(currentAppID, config, appID);

            //Make sure to set the lastUpdateTime to null  which will force an update
            config.put(AgentConfigHelper.LAST_CONFIG_UPDATE, null);
        }

        config.put( AgentConfigHelper.APPLICATION_ID, appID);

        //default unless switch is returned
        config.put(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID, AgentConfigHelper.DEFAULT_SEND_ACTUAL_DEVICE_IDENTIFIER);

        //handle app env
        config.put(AgentConfigHelper.APP_ENVIRONMENT, AgentConfigHelper.APP_ENVIRONMENT_PRODUCTION);

        return config;
    }

    /**
     * Saves the old app's agent id (key 6) under the old app id in the "apps_agents" history (key
     * 23) and restores a saved agent id for the new app if one exists; without a previous agent id
     * nothing changes.
     */
    private void handleAppIdSwitch(String currentAppID, Map<Integer, String> config, String appID)
    {
        Log.d("EA", "In handleAppIdSwitch");

        try
        {
            JSONObject newAgent = new JSONObject();
            String prevAgentId = config.get(AgentConfigHelper.AGENT_ID);

            if(prevAgentId != null)
            {
                newAgent.put(currentAppID, prevAgentId);

                JSONObject appsAgentsObj = null;
                if(config.get(AgentConfigHelper.PREVIOUS_APP_IDS) == null)
                {
                    appsAgentsObj = new JSONObject();
                    // No history yet, so the new app cannot have a saved agent and must register
                    // as new.
                    AgentIOHelper.resetAgentHasRun(this);
                }
                else
                {
                    boolean foundAgent = false;
                    appsAgentsObj = new JSONObject(config.get(AgentConfigHelper.PREVIOUS_APP_IDS));

                    //test if array
                    JSONArray appsAgentsArray = appsAgentsObj.optJSONArray(AgentConfigHelper.APPS_AGENTS_KEY);
                    // accumulate stores a single entry as an object and turns it into an array
                    // from the second entry on, so both shapes must be read.
                    if(appsAgentsArray != null)
                    {
                        for(int i = 0; i < appsAgentsArray.length(); i++)
                        {
                            JSONObject appsAgents = appsAgentsArray.getJSONObject(i);
                            if(checkForPreviousAgentId(config, appID, appsAgents))
                            {
                                foundAgent = true;
                            }
                        }
                    }
                    else
                    {
                        //test if single object
                        JSONObject appsAgents = appsAgentsObj.optJSONObject(AgentConfigHelper.APPS_AGENTS_KEY);
                        // If "apps_agents" is missing here, appsAgents is null and the call
                        // throws; the catch below then drops the whole switch.
                        foundAgent = checkForPreviousAgentId(config, appID, appsAgents);
                    }


                    if(!foundAgent)
                    {
                        // No saved agent for the new app id, so registration runs again.
                        AgentIOHelper.resetAgentHasRun(this);
                    }
                }

                //accumulate old agent ids and values into "apps_agents" array for this device
                appsAgentsObj.accumulate(AgentConfigHelper.APPS_AGENTS_KEY, newAgent);
                config.put(AgentConfigHelper.PREVIOUS_APP_IDS, appsAgentsObj.toString());

                Log.d("EA", "There was an old AgentID, switch session and force an update");
                // Only reached when an old agent id existed; a JSON error before this point leaves
                // the flag false.
                forceUpdateOnAppIDSwitch = true;
                AgentSessionHelper.switchSessionForAppIDSwitch(this);
            }
        }
        catch (JSONException e)
        {
            //swallow error not important
        }
    }

    /**
     * On a match, key 6 takes the new app's saved agent id; returns whether that happened.
     */
    private boolean checkForPreviousAgentId(Map<Integer, String> config, String appID, JSONObject appsAgents)
    {
        boolean agentFound = false;
        String newAgent = appsAgents.optString(appID);
        // optString gives back an empty string when missing instead of a null
        if(newAgent != null && !newAgent.equals(""))
        {
            config.put(AgentConfigHelper.AGENT_ID, newAgent);
            agentFound = true;
        }
        return agentFound;
    }

    /**
     * Key 25 holds the server's wipe flag; "yes", "true" or "1", in any case, means wipe.
     */
    private boolean shouldCleanDevice(Map<Integer, String> config ) {
	    String enabled = config.get(AgentConfigHelper.DEVICE_CLEAN);

        Log.d("EA", "shouldCleanDevice:  enabled = " + enabled);
	    if ( enabled == null ) {
	        return false;
	    }

	    enabled = enabled.toLowerCase();
	    if ( enabled.equals("yes") || enabled.equals("true") || enabled.equals("1") ) {
	        return true;
	    }
	    return false;
	}

	/**
	 * When the device is disabled (key 10), optionally wipes files, posts a notification with the
	 * key 24 message or a default, and kills this process; returns false when enabled.
	 */
	private boolean stopAppIfNotEnabled(HashMap<Integer, String> theConfig) {
	    if (! deviceEnabled(theConfig)) {
	        Log.d("EA", "device is not enabled, shutting down the app");
			if ( shouldCleanDevice(theConfig) ) {
				Log.d("EA", "Wiping out the files too");
				AgentIOHelper.wipeFiles(this);
			}
	        
	        String message = null;
		    try {
		        message = theConfig.get(AgentConfigHelper.DEVICE_DISABLED_MESSAGE);
		    } catch (Exception e) {}
		    
	        Log.d("EA", "User message = " + message );
		    
		    if ( message == null ) {
			    message = "You do not have permission to run this application.";
		    }
		    notifyUser( message );

	        Log.d("EA", "killProcess now");

	        //kill this Processs, in theory the notification will call the UI thread
	        // to notify the user.
	        android.os.Process.killProcess( android.os.Process.myPid() );
	        // Reached only if killProcess does not end the process at once.
	        return true;
		}
	    return false;
	}
	
	/**
	 * Returns true whenever an upgrade is enforced and the running version differs from key 14,
	 * even if the prompt is skipped by the one-minute throttle.
	 */
	private boolean forceAppUpgradeIfNeeded(HashMap<Integer, String> theConfig) {
		//If the flag is set and the enforced version differs from the app running
		// notify the user and re-download
		if ( forceUpgrade(theConfig) 
				&& ( ! versionsAreSame(theConfig.get(AgentConfigHelper.ACTIVE_VERSION), AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext()) ) ) ) {
			Log.d("EA", "ForceUpgrade was true, notifying user");

            String lastNotifyTime = theConfig.get( AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME );
            // A non-numeric key 21 throws NumberFormatException here.
            long lastTime = (lastNotifyTime == null) ? 0L : Long.valueOf( lastNotifyTime );
            Log.d("EA", "ForceUpgrade lastNotifyTime is " + lastTime );
            
            // Prompts at most once per 60000 ms (one minute).
            if ( (System.currentTimeMillis() - lastTime) > 60000L ) {
	            Log.d("EA", "ForceUpgrade lastNotifyTime is over 1 min, going to notify user");
	            
	            //Always update the lastNotifyTime for forceAppUpgradeIfNeeded
	            updateNotifyUserOfUpgradeTime(theConfig);
	            
				// Key 19 is written only when an active build was parsed; a null here throws.
				int forceUpgradeIgnoreLimit = Integer.valueOf( theConfig.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_LIMIT) );
				String currentIgnoreCountAsString = theConfig.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT);

				int currentIgnoreCount = (currentIgnoreCountAsString == null) ? 0 : Integer.valueOf(currentIgnoreCountAsString);
				
				Log.d("EA", "currentIgnoreCount is " + currentIgnoreCount + " and ignoreLimit is " + forceUpgradeIgnoreLimit);
				// Example: with a limit of 3 the user may decline three prompts; the fourth hides
				// the No button and resets the count to 0.
				if(currentIgnoreCount < forceUpgradeIgnoreLimit) {
					notifyUser(theConfig, false);
					currentIgnoreCount += 1;
					updateUserUpgradeCount(theConfig, currentIgnoreCount);
				}
				else {
					notifyUser(theConfig, true);
					//reset currentIgnoreCount
					updateUserUpgradeCount(theConfig, 0);
				}
            }
            else {
	            Log.d("EA", "ForceUpgrade lastNotifyTime is less than 1 minute, not going to do anything");
            }
			
            return true;
		}
		return false;
	}
	
	/**
	 * Key 27 accepts "1", "true" or "yes", case-insensitive, to clear the stored agent-has-run
	 * state.
	 */
	private void checkReRegisterAgent( HashMap<Integer, String> config ) {
		//Nothing to do without a config or a flag
		if ( config == null || config.get(AgentConfigHelper.REREGISTER_AGENT) == null )
			return;
		//If the flag is set we need to delete any stored agent reference
		if ( config.get(AgentConfigHelper.REREGISTER_AGENT).equalsIgnoreCase("1")
				 || config.get(AgentConfigHelper.REREGISTER_AGENT).equalsIgnoreCase("true")
				 || config.get(AgentConfigHelper.REREGISTER_AGENT).equalsIgnoreCase("yes") ) {
			AgentIOHelper.resetAgentHasRun(this);
		}
	}

	private void checkAppPoliciesFromUpdate( HashMap<Integer, String> currentConfig ) {
		//If the app was disabled, remove any files, prompt (and wait) to quit
		if ( stopAppIfNotEnabled(currentConfig) ) {
			//Don't want to run forceAppUpgradeIfNeeded() if
			// stopAppIfNotEnabled(..) returns true
			return;
		}
		
		forceAppUpgradeIfNeeded(currentConfig);
	}

	/**
	 * Gets the endpoint, then if an update is due or the device is disabled, requests config,
	 * merges the response into oldConfig, saves it, applies policies and broadcasts
	 * "agent-config".
	 */
	public void updateConfig ( HashMap<Integer, String> oldConfig ) {

		// Make sure to set the config URL first
		Log.d("EA","updateConfig - started");
		String configurationUrl = oldConfig.get(AgentConfigHelper.API_URL);
		String appID = oldConfig.get(AgentConfigHelper.APPLICATION_ID);
		// Read once so every first-run branch below sees the same value even after agentHasRun is
		// called.
		boolean first = AgentIOHelper.firstTimeCheck(this);
		//First check with the switchboard
		if(configurationUrl == null || first) {
			Log.d("EA","Requesting endpoint URL from Switchboard");
			configurationUrl = AgentSwitchboardConnection.getConfigurationEndPointForAppId(appID);
			if (configurationUrl == null) {
				//Unable to get a valid endpoint
				Log.e("EA", "No configuration endpoint from Switcboard");
				// Without an endpoint nothing is saved, no policy is checked and no broadcast is
				// sent.
				return;
			}
		}
		Log.d("EA", "Configuration endpoint URL: " + configurationUrl);
		oldConfig.put(AgentConfigHelper.API_URL, configurationUrl);

		// If enabled and no update is due yet, do nothing
		if (deviceEnabled( oldConfig ) && ! checkUpdateTime(oldConfig)) {
			Log.d("EA","updateConfig - leaving");
			return;
		}

		JSONObject response = null;
		String agentId = oldConfig.get(AgentConfigHelper.AGENT_ID);
		// If it's the first time checking or no Agent has registered yet
		boolean initialRequest = first || agentId == null || agentId.length() == 0;
		if (initialRequest)
		{
			Log.d("EA", "updateConfig - Agent run for the first time, making POST request for update");

			// No agent id yet, so the initial request is used.
			response = AgentConfigConnection.makeInitialRequest(this, oldConfig);
		}
		else
		{
			Log.d("EA", "updateConfig - Agent doing an update request");
			response = AgentConfigConnection.makeUpdateRequest(this, oldConfig);
		}

		// When response is null the old config is kept, but policies, session start and the
		// broadcast still run.
		if(response != null) {

			try {

				// Get the current system time, its used in the handleOffSet() method
				long updateTime = System.currentTimeMillis();

				//get required values from response to change values in config

				oldConfig.put(AgentConfigHelper.AGENT_ENABLED, response.getString( "agent_enabled" ));
                if (initialRequest)
                {
                    // The agent id is taken from the initial request; update responses keep the stored id.
                    oldConfig.put(AgentConfigHelper.AGENT_ID, response.getString( "agent_id" ));
                }
				oldConfig.put(AgentConfigHelper.AGENT_LOG_LEVEL, response.getString( "agent_log_level" ));

				Log.d("EA", "Got config response back");

				//If the URL was not provided, we'll reuse the switchboard
				String rtEndpoint = response.getString( "realtime_data_endpoint" );
				if ( ! rtEndpoint.isEmpty() ) {
					if ( ! rtEndpoint.endsWith("/") ) {
						rtEndpoint += "/";
					}
				}
				else {
					rtEndpoint = oldConfig.get( AgentConfigHelper.API_URL );
				}
				oldConfig.put(AgentConfigHelper.REALTIME_DATA_ENDPOINT, rtEndpoint);
				Log.d("EA","Realtime_Endpoint = " +rtEndpoint);

				String sessionEndpoint = response.getString( "session_data_endpoint" );
				if ( ! sessionEndpoint.isEmpty() ) {
					if ( ! sessionEndpoint.endsWith("/") ) {
						sessionEndpoint += "/";
					}
				}
				else {
					sessionEndpoint = oldConfig.get( AgentConfigHelper.API_URL );
				}
				oldConfig.put(AgentConfigHelper.SESSION_DATA_ENDPOINT, sessionEndpoint);
				Log.d("EA","Session_data_Endpoint = "+sessionEndpoint);

				//Store the update time
				oldConfig.put(AgentConfigHelper.LAST_CONFIG_UPDATE, String.valueOf(updateTime));
				// Store the server's time
				oldConfig.put(AgentConfigHelper.SERVER_TIME_EPOCH, response.getString( "server_time_epoch" ));

				//Get the update frequency
				oldConfig.put(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY, response.getString( "configuration_update_frequency" ));
				// Get data upload frequency
				oldConfig.put(AgentConfigHelper.DELAY_DATA_UPLOAD_INTERVAL, response.getString( "delay_data_upload_interval" ));
				// Capture the offset
				handleOffSet(oldConfig, response.getString( "server_time_epoch" ), updateTime);

				// Get the "capture crash format" flag
				oldConfig.put(AgentConfigHelper.INSTALL_CRASH_HANDLER, response.getString( "capture_crash_format" ));

				//Reregister agent flag, "0" when missing
				try {
					String reregisterFlag = response.getString( "reregister_agent" );
					Log.d("EA","Got reregister flag, saving it...");
					oldConfig.put(AgentConfigHelper.REREGISTER_AGENT, reregisterFlag);
				} catch(JSONException e) {
					// Missing flag is stored as "0" so an old value does not persist.
					oldConfig.put(AgentConfigHelper.REREGISTER_AGENT, "0");
				}

				//Check if the 'enforce_active_version' key is in the response
				boolean forceUpgrade = false;
				// A missing or non-boolean flag leaves forceUpgrade false.
				try
				{
					forceUpgrade = response.getBoolean( "enforce_active_version" );
				}
				catch(JSONException e) {}

				//store the app version currently running on the device
                String runningAppVersion = AgentEnvironmentHelper.getAppVersion(EmbeddedAgent.getContext());
                oldConfig.put(AgentConfigHelper.APP_VERSION, runningAppVersion);

				oldConfig.put(AgentConfigHelper.ENFORCE_ACTIVE_VERSION, Boolean.toString(forceUpgrade));

				if(forceUpgrade)
				{
                    String appEnv = oldConfig.get(AgentConfigHelper.APP_ENVIRONMENT);
                    Log.d("EA", "ENFORCE_ACTIVE_VERSION is true, APP_ENV is " + appEnv + " and running app version is " + runningAppVersion);

                    final ActiveBuild build = getActiveBuild(response);
                    // Build fields are kept from before when the response has no usable
                    // version_management.
                    if (build != null)
                    {
                        // active build
                        oldConfig.put(AgentConfigHelper.ACTIVE_VERSION, build.getActiveVersion());
                        // active filename
                        oldConfig.put(AgentConfigHelper.ACTIVE_VERSION_URL, build.getFileURL());
                        //Custom Message for NO button of Alert Dialog
                        oldConfig.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_MESSAGE, build.getMessage());
                        //Ignore Upgrade Limit
                        oldConfig.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_LIMIT, String.valueOf(build.getIgnoreUpgradeLimit()));

                    }
                }

				//Check if the 'device_enabled' key is in the response
				String device_enabled = null;
				try
				{
					device_enabled = response.getString( "device_enabled" );
				}
				catch( JSONException e ) {}

				if ( device_enabled != null ) {
					// Key 10 is updated only when the response carries device_enabled; otherwise
					// the previous state stays.
					oldConfig.put(AgentConfigHelper.DEVICE_ENABLED, device_enabled);

					if (! deviceEnabled( oldConfig ) ) {
						try {
							String wipeIt = response.getString("wipe_app_data");
							if ( wipeIt != null ) {
								oldConfig.put(AgentConfigHelper.DEVICE_CLEAN, wipeIt);
							}
							oldConfig.put(AgentConfigHelper.DEVICE_DISABLED_MESSAGE, response.getString("device_disabled_message"));
						}
						catch( Exception e ) {}
					}
				}

				// An absent key gives null, and the config is still written below.
				String cgResponse = response.optString( "configuration_groups", null );
				if(cgResponse != null) {
					try {
						JSONArray configGroups = new JSONArray( cgResponse );
						Log.i("EA", response.toString(2));
						updateConfigGroups(oldConfig, configGroups);
					}
					catch(JSONException e) {}
				}


				// Write out the configuration
				AgentConfigIOHelper.writeConfig(this, oldConfig);

				//Do the work that could only be done if network up
				if (first) {
					// Marked as run only after a successful write, so a failed first request
					// retries as first.
					AgentIOHelper.agentHasRun(this);
					oldConfig.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT, "0");
				}
				// A stored re-register flag makes the next update register anew.
				checkReRegisterAgent(oldConfig);
			}
			catch(Exception e) {
				Log.w("EA", "Exception caught trying updateConfig", e);
			}
		}
		else {
			Log.e("EA", "Problem with config connection, no response");
		}

        //check any App Policies
        checkAppPoliciesFromUpdate(oldConfig);

		if(first)
		{
			Log.d("EA","updateConfig() - first time and no session yet started");
			// First run starts a session even if the request failed.
			AgentSessionHelper.generateAndPrepNewSession(this);
		}

        // broadcast to any listening receivers
        Intent intent = new Intent("agent-config");
        intent.putExtra("status", "agent-config-updated");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

		Log.d("EA","updateConfig - leaving");
	}

	private void updateNotifyUserOfUpgradeTime(HashMap<Integer, String> config) {
        config.put( AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME, String.valueOf(System.currentTimeMillis()) );
        AgentConfigIOHelper.writeConfig(this, config);
	}
	
	private void notifyUser( HashMap<Integer, String> currentConfig, boolean ignoreLimitReached ) {
		// The No button is shown until the ignore limit is reached.
		Intent upgradeActivityIntent = getUpgradeActivityIntent(currentConfig.get(AgentConfigHelper.ACTIVE_VERSION_URL), currentConfig.get(AgentConfigHelper.NOTIFY_USER_UPGRADE_MESSAGE), !ignoreLimitReached);
		startActivity(upgradeActivityIntent);
	}
	
	private Intent getUpgradeActivityIntent(String forceUpgradeURL, String customUserMessage, boolean showNoButton) {
		Intent intent = new Intent(this, UpgradeDialogActivity.class);
		// Required to start an activity from a service context.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("DOWNLOAD_URL", forceUpgradeURL);
		intent.putExtra("CUSTOM_MESSAGE", customUserMessage);
		intent.putExtra("NO_BUTTON_OPTION", showNoButton);
		
		return intent;
	}
	
	private void updateUserUpgradeCount(HashMap<Integer, String> config, int currentIgnoreCount) {
        config.put( AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT, String.valueOf(currentIgnoreCount) );
        AgentConfigIOHelper.writeConfig(this, config);
	}

	/*
	 * This should only be used as needed
	 * There is no configuration data to inform here, this is hard stop
	 */
	private void notifyUser ( String message ) {
	    
	    NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder messageBuilder = new Notification.Builder(this);
		messageBuilder.setContentText( message );
		messageBuilder.setSmallIcon( getApplicationInfo().icon );
		messageBuilder.setWhen( System.currentTimeMillis() );

		handleNotification( message, manager, messageBuilder);
	}

	/**
	 * The notification's tap intent starts the app's launcher activity.
	 */
	private void handleNotification(String message, NotificationManager manager, Notification.Builder messageBuilder) {
		Intent restartApp = new Intent( Intent.ACTION_MAIN ).addCategory( Intent.CATEGORY_LAUNCHER ).setPackage( getPackageName() ).addFlags( Intent.FLAG_ACTIVITY_NEW_TASK );
		PendingIntent pendingRestart = PendingIntent.getActivity( this, 0, restartApp, 0 );

		//The message helps enforce the restart of the app on the user to generate fresh values
		Resources rsrc = getResources();
		rsrc.getText(
		        rsrc.getIdentifier("app_name", "string",getPackageName()));
		messageBuilder.setContentIntent(pendingRestart);

		Notification messageNotification = messageBuilder.build();

		//Dismiss the notification once the user taps it
		messageNotification.flags |= Notification.FLAG_AUTO_CANCEL;

		//Only alert once for this notification
		messageNotification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;

		//Show the notification to the user
		manager.notify( 47, messageNotification );
	}

    private ActiveBuild getActiveBuild(final JSONObject response)
    {
        try
        {
            final JSONObject versionManagement = response.getJSONObject( "version_management" );
            return ActiveBuild.manufacture( versionManagement );
        }
        catch ( final Exception e )
        {
            Log.d( "EA", "An exception occurred when trying to manufacture an active build: " + e.getLocalizedMessage() );
            return null;
        }
    }

    /**
     * Key 12 stores the server-to-device clock offset; a non-numeric serverTime throws
     * NumberFormatException.
     */
    private static void handleOffSet( Map<Integer, String> config, String serverTime, long requestTime ) throws org.json.JSONException{
        config.put( AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET, new ConfigurationHelper().getOffsetAsString( Long.valueOf(serverTime), requestTime ));
    }

	/**
	 * Returns true when never updated (key 0 null), when no frequency is stored, or when more time
	 * has passed than the frequency in days.
	 */
	private boolean checkUpdateTime(Map<Integer, String> config){
		//Check to see if we need to perform an update
		String pollFreq = config.get(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY);
		String lastUpdateTime = config.get(AgentConfigHelper.LAST_CONFIG_UPDATE);

		if (lastUpdateTime == null)
		{
			// We have never run before
			return true;
		}
		else
		{
			if (pollFreq != null)
			{
				float freqInDays = Float.parseFloat(pollFreq);
				// days to milliseconds
				float freqInMs = freqInDays * 1000.0F * 60.0F * 60.0F * 24.0F;
				long lastUpTime = Long.parseLong(lastUpdateTime);
				// Return only if we have met the update frequency
				return (System.currentTimeMillis() - lastUpTime) > freqInMs;
			}
			else
			{
				// If no frequency assume we need to update
				return true;
			}
		}
	}

	/**
	 * A missing key 10 counts as enabled; "yes", "true", "enabled" or "1" in any case enable,
	 * anything else disables.
	 */
	private boolean deviceEnabled ( Map<Integer, String> theConfig ) {
	    String enabled = theConfig.get(AgentConfigHelper.DEVICE_ENABLED);
	    //If there is no key forget it
	    if ( enabled == null ) {
	        return true;
	    }

	    enabled = enabled.toLowerCase();
	    if ( enabled.equals("yes") || enabled.equals("true") || enabled.equals("enabled") || enabled.equals("1") ) {
	        return true;
	    }
	    return false;
	}

	/**
	 * An upgrade is enforced only with the flag set plus an active version (key 14) and a download
	 * URL (key 15).
	 */
	private boolean forceUpgrade(Map<Integer, String> theConfig) {
		return ( Boolean.parseBoolean( theConfig.get(AgentConfigHelper.ENFORCE_ACTIVE_VERSION) ) ) 
				&& ( theConfig.get(AgentConfigHelper.ACTIVE_VERSION) != null )
				&& ( theConfig.get(AgentConfigHelper.ACTIVE_VERSION_URL) != null );
	}
	
	private boolean versionsAreSame(String current, String archived) {
		return ( current != null && archived != null && current.equals(archived) );
	}

	/**
	 * Fetches groups that expired or have no name, then copies names from the stored groups by id,
	 * saves and broadcasts only when at least one fetch succeeded.
	 */
	private void updateConfigGroups(HashMap<Integer, String> oldConfig, JSONArray newConfig) {
		JSONArray old = AgentConfigIOHelper.loadConfigGroups(EmbeddedAgent.getContext());
		boolean didUpdate = false;
		Log.d("EA", "old config group is " + old.toString());
		Log.d("EA", "incoming new config group is " + newConfig.toString());

		for (int i = 0; i < newConfig.length(); ++i) {
			try {
				String id = newConfig.getJSONObject(i).getString("id");
				// Matches by position, not id; when the new list is longer than the old,
				// old.getJSONObject(i) throws and that group is skipped.
				if (isGroupExpired( newConfig.getJSONObject(i), old  ) || ! old.getJSONObject(i).has("name") ) {
					// need to make the request
					String name = configGroupRequest(oldConfig, id );
					if(name != null) {
						newConfig.getJSONObject(i).put("name", name);
						didUpdate = true;
					}
				}
			}
			catch(JSONException e) {
				Log.e("EA", "Problem with ConfigGroup JSON");
			}
		}

		//Check to see if there was an update, or a removed entry
		if(didUpdate) {
			try {
				// Old names are copied over matching ids, except onto groups just fetched in the
				// loop above.
				for ( int i = 0; i < old.length(); ++i ) {
					String id = old.getJSONObject(i).getString("id");
					for( int j = 0; j < newConfig.length(); ++j ) {
						if ( newConfig.getJSONObject(j).getString("id").equals(id) && ! newConfig.getJSONObject(j).has("name") ) {
							newConfig.getJSONObject(j).put( "name", old.getJSONObject(i).getString("name") );
						}
					}
				}
				Log.d("EA","done updating new group w/names: " + newConfig.toString() );
			}
			catch (JSONException e) {
				Log.w("EA", "Normal behavior: Exception caught trying updateConfigGroups", e);
			}

			Log.d("EA", "new config group is " + newConfig.toString());

			AgentConfigIOHelper.writeConfigGroups(EmbeddedAgent.getContext(), newConfig);

			// broadcast to any listening receivers
			Intent intentGroups = new Intent("agent-groups-config");
			intentGroups.putExtra("status", "agent-config-groups-updated");
			LocalBroadcastManager.getInstance(this).sendBroadcast(intentGroups);
		}
	}

	private boolean isGroupExpired(JSONObject group, JSONArray old) throws JSONException {
		ConfigurationGroup newGroup = new ConfigurationGroup( group );
		return newGroup.hasGroupExpired( old );
	}

	private String configGroupRequest( HashMap<Integer, String> config, String groupID ) {
		Log.d("EA", "configGroupRequest - API_URL = " + config.get(AgentConfigHelper.API_URL));
		JSONObject groupResponse = AgentConfigConnection.makeConfigGroupRequest(config, groupID);

		try
		{
			if(groupResponse == null) {
				return null;
			}

			Log.d("EA", "config group request is " + groupResponse);

			JSONObject localGroup = buildConfigurationItems( groupResponse );
			AgentConfigIOHelper.writeConfigGroup(this, localGroup, groupResponse.getString("name") );

			JSONObject storedGroup = AgentConfigIOHelper.loadConfigGroup(this, groupResponse.getString("name"));

			// The group is reported only if it reads back after the write.
			if(storedGroup == null) {
				return null;
			}
			else {
				return groupResponse.getString("name");
			}
		} catch (JSONException e) {
			Log.e("EA", "Not proper JSON " + e.getMessage());

			return null;
		}
	}

	private JSONObject buildConfigurationItems( JSONObject groupResponse ) throws JSONException {
		ConfigurationItem item = new ConfigurationItem( groupResponse );
		item.setAgentIOHelperAdapter( new AgentIOHelperAdapter( this ) );
		return item.convertToLocalConfiguration();
	}
}
