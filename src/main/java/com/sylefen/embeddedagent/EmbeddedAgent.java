package com.sylefen.embeddedagent;

import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * The app's entry to the agent. Configure it once in the launch activity's onCreate, and call
 * onResume and onPause from every activity's matching lifecycle methods.
 */
public class EmbeddedAgent {

	/**
	 * Always the application context, so the static field does not keep an activity alive; null
	 * until one of the calls below sets it.
	 */
	private static Context context;

	public static Context getContext() {
		return context;
	}

	/**
	 * Configures the agent for the given app id; the config update follows on onResume.
	 */
	public static void configureAgentWithAppID(Context ctx, String appID) {
		context = ctx.getApplicationContext();
		Intent intent = new Intent(context, AgentConfigService.class);
		intent.putExtra("appID", appID);
		// The service runs later, off this call; the app id is stored only once it has run.
		context.startService(intent);
	}

	/**
	 * Configures the agent from the app's resources: the string EmbeddedAgent_applicationID and,
	 * for the Test environment, the array allowed_udids.
	 */
	public static void configureAgent(Context ctx) {
		context = ctx.getApplicationContext();
		context.startService(new Intent(context, AgentConfigService.class));
	}

	/**
	 * Updates the config when due and continues or starts the session.
	 */
	public static void onResume(Context ctx) {
		context = ctx.getApplicationContext();
		AgentConfigHelper.checkForConfigUpdates(context);
		AgentSessionHelper.onResumeSessionCheck(context);
	}

	public static void onPause(Context ctx) {
		context = ctx.getApplicationContext();
		AgentSessionHelper.onPauseSessionCheck(context);
	}

	/**
	 * Uploads the closed sessions now rather than on the next resume.
	 */
	public static void uploadSessionData() {
		// Uses the last stored context; before any configure or lifecycle call it is null.
		AgentSessionHelper.uploadSessionData(context);
	}

	/**
	 * An item of a configuration group that the server sent, or null.
	 */
	public static JSONObject getConfigurationGroupItem(String group, String name) {
		return AgentConfigHelper.getConfigGroupItem(group, name);
	}
}
