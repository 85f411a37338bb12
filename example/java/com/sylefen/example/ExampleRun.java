/*
 * Drives ExampleActivity through create and resume, pause, then a second resume under Robolectric.
 * After each step it runs the services the agent queued, so their work happens in order. At the
 * end it prints the config map the agent stored and the uploads StandInServer received.
 */
package com.sylefen.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.Intent;

import com.sylefen.embeddedagent.AgentIOHelper;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;

/**
 * Runs the example app under Robolectric against the stand-in server: create, resume, pause and,
 * more than 5 seconds later, resume again; Android's part is running each service the agent starts.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

	@Test
	public void run() throws Exception {
		// Started first so the server is up before any lifecycle call reaches the agent.
		StandInServer.start(new File("stubs/standin-settings.json"));

		// create() runs configureAgent and resume() runs onResume; the services these start stay
		// queued until runStartedServices drains them.
		ActivityController<ExampleActivity> activity = Robolectric.buildActivity(ExampleActivity.class).create().resume();
		runStartedServices();
		Thread.sleep(1500);
		activity.pause();
		runStartedServices();
		Thread.sleep(5500);
		activity.resume();
		runStartedServices();

		@SuppressWarnings("unchecked")
		Map<Integer, String> config = new TreeMap<>((Map<Integer, String>) AgentIOHelper.loadObject(activity.get(), "EmbeddedAgentConfig"));
		System.out.println("agent id: " + config.get(6));
		System.out.println("endpoints: API " + config.get(13) + ", realtime " + config.get(8) + ", sessions " + config.get(9));
		System.out.println("stored configuration: " + config);
		System.out.println("the stand-in received " + StandInServer.RECEIVED.size() + " session upload(s): " + StandInServer.RECEIVED);
	}

	@SuppressWarnings("unchecked")
	private static void runStartedServices() throws Exception {
		Intent intent;
		// The queue is polled again after each service, so services started while another is
		// handled run too, until none are left.
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			// The unchecked cast assumes every service the agent starts is an IntentService.
			Class<? extends IntentService> service = (Class<? extends IntentService>) Class.forName(intent.getComponent().getClassName());
			Robolectric.buildIntentService(service, intent).create().handleIntent();
		}
	}
}
