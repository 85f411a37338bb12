package com.sylefen.embeddedagent;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * Each test is an app that calls EmbeddedAgent against the stand-in server, with the settings
 * copied to target/ so that a test can switch them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AgentTestBase {

	/**
	 * A working copy under target/, so setting() can change it per test while stubs/ stays as it
	 * is.
	 */
	private static final File SETTINGS = new File("target/standin-settings.json");

	protected Application app;

	@Before
	public void startStandIn() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Recopied before each test so one test's setting() changes do not reach the next.
		Files.copy(Paths.get("stubs/standin-settings.json"), SETTINGS.toPath(), StandardCopyOption.REPLACE_EXISTING);
		StandInServer.start(SETTINGS);
		// The server's record is static, so uploads from earlier tests are cleared.
		StandInServer.RECEIVED.clear();
		// No handler set on this thread by an earlier test carries over.
		Thread.currentThread().setUncaughtExceptionHandler(null);
	}

	/** Sets a key of the stand-in's settings, in the object "block" of them (null: at the top). */
	protected void setting(String block, String key, Object value) throws Exception {
		JSONObject settings = new JSONObject(new String(Files.readAllBytes(SETTINGS.toPath()), "UTF-8"));
		(block == null ? settings : settings.getJSONObject(block)).put(key, value);
		Files.write(SETTINGS.toPath(), settings.toString().getBytes("UTF-8"));
	}

	/** Runs each service that the library started, in order, as Android would. */
	@SuppressWarnings("unchecked")
	protected void runStartedServices() throws Exception {
		Intent intent;
		// A service may start another, so this loops until none is left, in start order.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent();
		}
	}

	/** The app's first launch: configured with its id, then resumed, which registers it. */
	protected String register() throws Exception {
		EmbeddedAgent.configureAgentWithAppID(app, "example-app-id");
		// The config service started above runs only in runStartedServices below, after this
		// onResume.
		EmbeddedAgent.onResume(app);
		runStartedServices();
		// Null when registration got no answer.
		return config().get(AgentConfigHelper.AGENT_ID);
	}

	protected void resume() throws Exception {
		EmbeddedAgent.onResume(app);
		runStartedServices();
	}

	protected HashMap<Integer, String> config() {
		return AgentConfigIOHelper.loadConfig(app);
	}

	/** Collects the local broadcasts of one action. */
	protected List<Intent> broadcasts(String action) {
		final List<Intent> received = new ArrayList<>();
		// Registered at call time, so call this before the action that broadcasts; delivery needs
		// the main looper to be idled.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}
}
