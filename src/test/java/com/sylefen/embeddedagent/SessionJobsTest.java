/*
 * Checks how the agent turns pauses and resumes into sessions, queues ended sessions, and uploads
 * them to StandInServer. It also covers how crashes ride along with those uploads. Session timing
 * is faked by rewriting the stored start and pause times through sessionWas, instead of sleeping,
 * except in the first test. A session paused more than five seconds before a resume is ended and
 * replaced. Its upload either reaches StandInServer.RECEIVED or stays in the queue read by queued.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.StandInServer;

public class SessionJobsTest extends AgentTestBase {

	/** Moves the current session back in time: started and paused the given ms ago. */
	private void sessionWas(long startedAgo, long pausedAgo) {
		// The pause time is written as the session end. A resume measures the five-second window
		// from this value.
		AgentSessionIOHelper.writeSessionStart(app, System.currentTimeMillis() - startedAgo);
		AgentSessionIOHelper.writeSessionEnd(app, System.currentTimeMillis() - pausedAgo);
	}

	private List<String> queued() {
		List<String> ids = new ArrayList<>();
		// loadSessions returns null when nothing is queued, which queued reports as an empty list.
		if (AgentSessionIOHelper.loadSessions(app) != null) {
			for (AgentSession s : AgentSessionIOHelper.loadSessions(app)) {
				ids.add(s.getUuid());
			}
		}
		return ids;
	}

	@Test
	public void resumeAfterMoreThanFiveSecondsUploadsTheSession() throws Exception {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(48.5);
		location.setLongitude(7.25);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		register();
		resume();
		String session = AgentSessionIOHelper.loadCurrentSessionID(app);
		long start = System.currentTimeMillis() / 1000;
		// Sleeping 1100 ms makes the session last just over one second, so its duration is sent as
		// "1".
		Thread.sleep(1100);
		EmbeddedAgent.onPause(app);
		// The pause is handled by a started service, which must run before the next resume sees
		// the end time.
		runStartedServices();
		// A further 5100 ms puts the resume past the five-second window, so the session is ended
		// and uploaded.
		Thread.sleep(5100);

		resume();

		assertEquals(1, StandInServer.RECEIVED.size());
		JSONObject sent = StandInServer.RECEIVED.get(0).getJSONObject("session");
		assertEquals(session, sent.getString("uuid"));
		assertEquals("1", sent.getString("duration"));
		long offset = Long.parseLong(config().get(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET));
		// The start time is sent in the server's clock: the device's epoch seconds plus the stored
		// offset. One second of slack is allowed for rounding.
		assertTrue(Math.abs(start + offset - sent.getLong("start_time_epoch")) <= 1);
		assertEquals("48.5", sent.getString("location_lat"));
		assertEquals("7.25", sent.getString("location_long"));
		// StandInServer adds agent_id from the upload's path, so this checks the URL was built
		// from the registered id.
		assertEquals(config().get(AgentConfigHelper.AGENT_ID), StandInServer.RECEIVED.get(0).getString("agent_id"));
		assertNotEquals(session, AgentSessionIOHelper.loadCurrentSessionID(app));
		assertTrue(queued().isEmpty());
	}

	@Test
	public void resumeWithinFiveSecondsKeepsTheSession() throws Exception {
		register();
		String session = AgentSessionIOHelper.loadCurrentSessionID(app);
		// Paused 4000 ms ago, within five seconds, so the session continues.
		sessionWas(60000, 4000);

		resume();

		assertEquals(session, AgentSessionIOHelper.loadCurrentSessionID(app));
		assertTrue(queued().isEmpty());
	}

	@Test
	public void zeroLengthSessionIsNotQueued() throws Exception {
		register();
		String session = AgentSessionIOHelper.loadCurrentSessionID(app);
		// Started and paused at the same moment gives a duration of 0. Such a session is replaced
		// but neither queued nor sent.
		sessionWas(6000, 6000);

		resume();

		assertNotEquals(session, AgentSessionIOHelper.loadCurrentSessionID(app));
		assertTrue(queued().isEmpty());
		assertTrue(StandInServer.RECEIVED.isEmpty());
	}

	@Test
	public void failedUploadsStayQueuedInOrderUntilUploadNow() throws Exception {
		// With fail_uploads, StandInServer answers 500. Each ended session then stays queued.
		setting(null, "fail_uploads", true);
		register();
		List<String> sessions = new ArrayList<>();
		for (int i = 0; i < 2; i++) {
			sessions.add(AgentSessionIOHelper.loadCurrentSessionID(app));
			// A 2-second session paused 8 seconds ago is long enough to queue, and past the
			// window, so the resume ends it.
			sessionWas(10000, 8000);
			resume();
		}
		assertEquals(sessions, queued());

		setting(null, "fail_uploads", false);
		// The upload runs in a started service, so it needs runStartedServices. The sessions
		// arrive in the order they were queued.
		EmbeddedAgent.uploadSessionData();
		runStartedServices();

		assertEquals(2, StandInServer.RECEIVED.size());
		assertEquals(sessions.get(0), StandInServer.RECEIVED.get(0).getJSONObject("session").getString("uuid"));
		assertEquals(sessions.get(1), StandInServer.RECEIVED.get(1).getJSONObject("session").getString("uuid"));
		assertTrue(queued().isEmpty());
	}

	@Test
	public void unknownTypeChangesNothing() throws Exception {
		register();
		sessionWas(10000, 8000);
		String session = AgentSessionIOHelper.loadCurrentSessionID(app);

		// Runs the session service directly with an unrecognised type, which must leave the
		// current session and the queue untouched.
		Robolectric.buildIntentService(AgentSessionService.class, new Intent(app, AgentSessionService.class).putExtra("type", "other")).create().handleIntent();

		assertEquals(session, AgentSessionIOHelper.loadCurrentSessionID(app));
		assertTrue(queued().isEmpty());
	}

	@Test
	public void crashIsRecordedHandedOnAndUploaded() throws Exception {
		final List<Throwable> handedOn = new ArrayList<>();
		// This handler stands for the app's own. register installs the agent's handler in front of
		// it.
		Thread.currentThread().setUncaughtExceptionHandler((t, e) -> handedOn.add(e));
		register();
		resume();
		String session = AgentSessionIOHelper.loadCurrentSessionID(app);
		RuntimeException crash = new RuntimeException("crash in the app");

		Thread.currentThread().getUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

		// The agent's handler passes the very same Throwable on to the app's handler.
		assertSame(crash, handedOn.get(0));
		sessionWas(10000, 8000);
		resume();
		String log = StandInServer.RECEIVED.get(0).getJSONArray("logs").getJSONObject(0).getString("message");
		assertTrue(log.contains("crash in the app"));
		// Once the session carrying the crash is uploaded, its stored logs are removed.
		assertNull(AgentLogIOHelper.loadLogs(app, session));
	}

	@Test
	public void noCrashHandlerWhenTheFormatIsNone() throws Exception {
		// With the crash format "none", register must not replace the app's handler.
		setting("agent", "capture_crash_format", "none");
		Thread.UncaughtExceptionHandler appHandler = (t, e) -> { };
		Thread.currentThread().setUncaughtExceptionHandler(appHandler);

		register();
		resume();

		assertSame(appHandler, Thread.currentThread().getUncaughtExceptionHandler());
	}
}
