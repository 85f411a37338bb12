/*
 * Exercises the agent's configuration path end to end. The configure calls queue
 * AgentConfigService, onResume decides whether an update is due, and runStartedServices runs the
 * queued services against StandInServer. Each test first edits the server's settings through
 * setting(). Assertions read back the stored config map, the server's AGENTS registry and local
 * broadcasts. They cover registration, due and skipped updates, app-id switches with their agent
 * history, configuration groups, re-registration and the clock offset.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.sylefen.sdk.json.ConfigurationHelper;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import standin.StandInServer;

public class ConfigJobsTest extends AgentTestBase {

	@Test
	public void configureWithAppIdStoresItWithoutRequest() throws Exception {
		// No onResume follows, so only what the configure step stores by itself is checked, and
		// API_URL must still be absent.
		EmbeddedAgent.configureAgentWithAppID(app, "example-app-id");
		runStartedServices();

		HashMap<Integer, String> config = config();
		assertEquals("example-app-id", config.get(AgentConfigHelper.APPLICATION_ID));
		assertEquals("true", config.get(AgentConfigHelper.SEND_ACTUAL_DEVICE_ID));
		assertEquals("Production", config.get(AgentConfigHelper.APP_ENVIRONMENT));
		assertNull(config.get(AgentConfigHelper.API_URL));
	}

	@Test
	public void configureFromResourcesReadsAppIdAndTestEnvironment() throws Exception {
		// Relies on the test app's resources defining the app id and allowed_udids, which selects
		// the Test environment.
		EmbeddedAgent.configureAgent(app);
		runStartedServices();

		assertEquals("example-app-id", config().get(AgentConfigHelper.APPLICATION_ID));
		assertEquals("Test", config().get(AgentConfigHelper.APP_ENVIRONMENT));
	}

	@Test
	public void firstUpdateRegistersAndStoresTheAnswer() throws Exception {
		// Registered before register() so the broadcast cannot be missed.
		List<Intent> updated = broadcasts("agent-config");
		String agentId = register();

		HashMap<Integer, String> config = config();
		assertEquals("example-app-id", StandInServer.AGENTS.get(agentId).getString("app_id"));
		assertEquals(StandInServer.API_URL, config.get(AgentConfigHelper.API_URL));
		assertEquals("https://localhost/sessions/", config.get(AgentConfigHelper.SESSION_DATA_ENDPOINT));
		assertEquals("https://localhost/realtime/", config.get(AgentConfigHelper.REALTIME_DATA_ENDPOINT));
		assertEquals("true", config.get(AgentConfigHelper.AGENT_ENABLED));
		assertEquals("1", config.get(AgentConfigHelper.CONFIG_UPDATE_FREQUENCY));
		assertEquals("json", config.get(AgentConfigHelper.INSTALL_CRASH_HANDLER));
		assertEquals("0", config.get(AgentConfigHelper.REREGISTER_AGENT));
		// The server and device clocks are the same JVM clock, but rounding down to whole seconds
		// can differ by one. For example, server 1000 s and device 999999 ms give 1000 - 999 = 1.
		assertTrue(Math.abs(Long.parseLong(config.get(AgentConfigHelper.SERVER_TIME_EPOCH_OFFSET))) <= 1);
		assertFalse(AgentIOHelper.firstTimeCheck(app));
		assertNotNull(AgentSessionIOHelper.loadCurrentSessionID(app));
		// Local broadcasts are delivered on the main looper, so pending work is run before
		// counting.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, updated.size());
	}

	@Test
	public void dueUpdatePutsAndKeepsTheAgentId() throws Exception {
		// A frequency of "0" makes the update due on every resume.
		setting("agent", "configuration_update_frequency", "0");
		String agentId = register();
		// Counted before the update to show that it reused the agent rather than registering a new
		// one.
		int agents = StandInServer.AGENTS.size();
		setting("agent", "agent_log_level", "debug");

		resume();

		assertEquals(agentId, config().get(AgentConfigHelper.AGENT_ID));
		assertEquals("debug", config().get(AgentConfigHelper.AGENT_LOG_LEVEL));
		assertEquals(agents, StandInServer.AGENTS.size());
	}

	@Test
	public void missingAgentIdAfterFirstRunRegistersOnceAndKeepsTheNewId() throws Exception {
		setting("agent", "configuration_update_frequency", "0");
		register();
		HashMap<Integer, String> config = config();
		// The first-time flag is already cleared, so only the missing id can trigger the new
		// registration on the next resume.
		config.remove(AgentConfigHelper.AGENT_ID);
		AgentConfigIOHelper.writeConfig(app, config);

		resume();
		String agentId = config().get(AgentConfigHelper.AGENT_ID);
		assertTrue(StandInServer.AGENTS.containsKey(agentId));
		int agents = StandInServer.AGENTS.size();

		resume();
		assertEquals(agentId, config().get(AgentConfigHelper.AGENT_ID));
		assertEquals(agents, StandInServer.AGENTS.size());
	}

	@Test
	public void answerWithoutGroupsIsStillSaved() throws Exception {
		// org.json's put with a null value removes the key, so the answer carries no groups at
		// all.
		setting(null, "configuration_groups", null);
		String agentId = register();

		assertTrue(StandInServer.AGENTS.containsKey(agentId));
		assertEquals(StandInServer.API_URL, config().get(AgentConfigHelper.API_URL));
		assertFalse(AgentIOHelper.firstTimeCheck(app));
	}

	@Test
	public void updateNotDueMakesNoRequest() throws Exception {
		register();
		// With the default frequency of "1" and a registration just done, the next resume is not
		// due, so the changed log level is never fetched.
		setting("agent", "agent_log_level", "debug");

		resume();

		assertEquals("info", config().get(AgentConfigHelper.AGENT_LOG_LEVEL));
	}

	@Test
	public void noSwitchboardAnswerSavesNothing() throws Exception {
		// An empty apps list leaves the server with no answer, so nothing is stored and the app
		// still counts as first run.
		setting(null, "apps", new JSONArray());
		register();

		assertNull(config().get(AgentConfigHelper.API_URL));
		assertNull(config().get(AgentConfigHelper.AGENT_ID));
		assertTrue(AgentIOHelper.firstTimeCheck(app));
		assertNull(AgentSessionIOHelper.loadCurrentSessionID(app));
	}

	@Test
	public void appIdSwitchRecordsOldAgentDropsSessionAndRegisters() throws Exception {
		String oldAgent = register();
		// Captured before the switch, which is expected to remove this directory.
		File oldSessionDir = app.getDir(AgentSessionIOHelper.loadCurrentSessionID(app), 0);

		EmbeddedAgent.configureAgentWithAppID(app, "other-app-id");
		runStartedServices();

		HashMap<Integer, String> config = config();
		// With one entry, the history is an object whose apps_agents maps each app id to the agent
		// it had.
		assertEquals(oldAgent, new JSONObject(config.get(AgentConfigHelper.PREVIOUS_APP_IDS)).getJSONObject("apps_agents").getString("example-app-id"));
		assertNotEquals(oldAgent, config.get(AgentConfigHelper.AGENT_ID));
		assertTrue(StandInServer.AGENTS.containsKey(config.get(AgentConfigHelper.AGENT_ID)));
		assertFalse(oldSessionDir.exists());
	}

	@Test
	public void switchingBackRestoresEachAppsAgentFromBothHistoryShapes() throws Exception {
		String firstAgent = register();
		EmbeddedAgent.configureAgentWithAppID(app, "other-app-id");
		runStartedServices();
		String otherAgent = config().get(AgentConfigHelper.AGENT_ID);

		// the history holds one entry as an object
		EmbeddedAgent.configureAgentWithAppID(app, "example-app-id");
		runStartedServices();
		assertEquals(firstAgent, config().get(AgentConfigHelper.AGENT_ID));

		// and two as an array
		EmbeddedAgent.configureAgentWithAppID(app, "other-app-id");
		runStartedServices();
		assertEquals(otherAgent, config().get(AgentConfigHelper.AGENT_ID));
		// Each of the three switches has recorded the agent being left, so the array has three
		// entries.
		assertEquals(3, new JSONObject(config().get(AgentConfigHelper.PREVIOUS_APP_IDS)).getJSONArray("apps_agents").length());
	}

	@Test
	public void groupsAreFetchedStoredAndFetchedAgainOnlyWhenChanged() throws Exception {
		List<Intent> updated = broadcasts("agent-groups-config");
		setting("agent", "configuration_update_frequency", "0");
		register();
		assertEquals("Hello", EmbeddedAgent.getConfigurationGroupItem("ui", "welcome_text").getString("value"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, updated.size());

		// A template with updated_at left as %s; the same group id with a different value lets the
		// test tell whether a group was fetched again.
		String changed = "[{\"id\":\"1\",\"name\":\"ui\",\"updated_at\":\"%s\",\"configuration_items\":[{\"key\":\"welcome_text\",\"value\":\"Hi\"}]}]";
		// Same id and updated_at as the stored group, so hasGroupExpired is false and the old
		// "Hello" stays.
		setting(null, "configuration_groups", new JSONArray(String.format(changed, "1")));
		resume();
		assertEquals("Hello", EmbeddedAgent.getConfigurationGroupItem("ui", "welcome_text").getString("value"));

		// A different updated_at makes hasGroupExpired true, so the group is fetched again and
		// "Hi" replaces "Hello".
		setting(null, "configuration_groups", new JSONArray(String.format(changed, "2")));
		resume();
		assertEquals("Hi", EmbeddedAgent.getConfigurationGroupItem("ui", "welcome_text").getString("value"));

		// Renames the group to "screen"; the stored group list is replaced by the server's.
		setting(null, "configuration_groups", new JSONArray(String.format(changed.replace("ui", "screen"), "3")));
		resume();
		assertEquals("screen", AgentConfigIOHelper.loadConfigGroups(app).getJSONObject(0).getString("name"));
	}

	@Test
	public void reregisterFlagMakesTheNextUpdateRegisterAnew() throws Exception {
		setting("agent", "configuration_update_frequency", "0");
		// The flag is set for the first registration only and reset afterwards, so exactly one
		// extra registration is expected.
		setting("agent", "reregister_agent", "1");
		String firstAgent = register();
		setting("agent", "reregister_agent", "0");

		resume();

		assertNotEquals(firstAgent, config().get(AgentConfigHelper.AGENT_ID));
		assertTrue(StandInServer.AGENTS.containsKey(config().get(AgentConfigHelper.AGENT_ID)));
	}

	@Test
	public void offsetIsServerLessDeviceInWholeSeconds() {
		// 990999 ms divided by 1000 is 990, with the 999 ms dropped, and 1000 - 990 = 10. Likewise
		// 1005000 ms is 1005 s, which gives -5.
		assertEquals("10", new ConfigurationHelper().getOffsetAsString(1000L, 990999L));
		assertEquals("-5", new ConfigurationHelper().getOffsetAsString(1000L, 1005000L));
	}
}
