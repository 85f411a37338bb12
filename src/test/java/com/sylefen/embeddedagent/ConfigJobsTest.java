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
		EmbeddedAgent.configureAgentWithAppID(app, "example-app-id");
		runStartedServices();

		HashMap<Integer, String> config = config();
		assertEquals("example-app-id", config.get(1));
		assertEquals("true", config.get(4));
		assertEquals("Production", config.get(17));
		assertNull(config.get(13));
	}

	@Test
	public void configureFromResourcesReadsAppIdAndTestEnvironment() throws Exception {
		EmbeddedAgent.configureAgent(app);
		runStartedServices();

		assertEquals("example-app-id", config().get(1));
		assertEquals("Test", config().get(17));
	}

	@Test
	public void firstUpdateRegistersAndStoresTheAnswer() throws Exception {
		List<Intent> updated = broadcasts("agent-config");
		String agentId = register();

		HashMap<Integer, String> config = config();
		assertEquals("example-app-id", StandInServer.AGENTS.get(agentId).getString("app_id"));
		assertEquals(StandInServer.API_URL, config.get(13));
		assertEquals("https://localhost/sessions/", config.get(9));
		assertEquals("https://localhost/realtime/", config.get(8));
		assertEquals("true", config.get(5));
		assertEquals("1", config.get(2));
		assertEquals("json", config.get(26));
		assertEquals("0", config.get(27));
		assertTrue(Math.abs(Long.parseLong(config.get(12))) <= 1);
		assertFalse(AgentIOHelper.firstTimeCheck(app));
		assertNotNull(AgentSessionIOHelper.loadCurrentSessionStartID(app));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, updated.size());
	}

	@Test
	public void dueUpdatePutsAndKeepsTheAgentId() throws Exception {
		setting("agent", "configuration_update_frequency", "0");
		String agentId = register();
		int agents = StandInServer.AGENTS.size();
		setting("agent", "agent_log_level", "debug");

		resume();

		assertEquals(agentId, config().get(6));
		assertEquals("debug", config().get(7));
		assertEquals(agents, StandInServer.AGENTS.size());
	}

	@Test
	public void missingAgentIdAfterFirstRunRegistersOnceAndKeepsTheNewId() throws Exception {
		setting("agent", "configuration_update_frequency", "0");
		register();
		HashMap<Integer, String> config = config();
		config.remove(6);
		AgentConfigIOHelper.writeConfig(app, config);

		resume();
		String agentId = config().get(6);
		assertTrue(StandInServer.AGENTS.containsKey(agentId));
		int agents = StandInServer.AGENTS.size();

		resume();
		assertEquals(agentId, config().get(6));
		assertEquals(agents, StandInServer.AGENTS.size());
	}

	@Test
	public void answerWithoutGroupsIsStillSaved() throws Exception {
		setting(null, "configuration_groups", null);
		String agentId = register();

		assertTrue(StandInServer.AGENTS.containsKey(agentId));
		assertEquals(StandInServer.API_URL, config().get(13));
		assertFalse(AgentIOHelper.firstTimeCheck(app));
	}

	@Test
	public void updateNotDueMakesNoRequest() throws Exception {
		register();
		setting("agent", "agent_log_level", "debug");

		resume();

		assertEquals("info", config().get(7));
	}

	@Test
	public void noSwitchboardAnswerSavesNothing() throws Exception {
		setting(null, "apps", new JSONArray());
		register();

		assertNull(config().get(13));
		assertNull(config().get(6));
		assertTrue(AgentIOHelper.firstTimeCheck(app));
		assertNull(AgentSessionIOHelper.loadCurrentSessionStartID(app));
	}

	@Test
	public void appIdSwitchRecordsOldAgentDropsSessionAndRegisters() throws Exception {
		String oldAgent = register();
		File oldSessionDir = app.getDir(AgentSessionIOHelper.loadCurrentSessionStartID(app), 0);

		EmbeddedAgent.configureAgentWithAppID(app, "other-app-id");
		runStartedServices();

		HashMap<Integer, String> config = config();
		assertEquals(oldAgent, new JSONObject(config.get(23)).getJSONObject("apps_agents").getString("example-app-id"));
		assertNotEquals(oldAgent, config.get(6));
		assertTrue(StandInServer.AGENTS.containsKey(config.get(6)));
		assertFalse(oldSessionDir.exists());
	}

	@Test
	public void switchingBackRestoresEachAppsAgentFromBothHistoryShapes() throws Exception {
		String firstAgent = register();
		EmbeddedAgent.configureAgentWithAppID(app, "other-app-id");
		runStartedServices();
		String otherAgent = config().get(6);

		// the history holds one entry as an object
		EmbeddedAgent.configureAgentWithAppID(app, "example-app-id");
		runStartedServices();
		assertEquals(firstAgent, config().get(6));

		// and two as an array
		EmbeddedAgent.configureAgentWithAppID(app, "other-app-id");
		runStartedServices();
		assertEquals(otherAgent, config().get(6));
		assertEquals(3, new JSONObject(config().get(23)).getJSONArray("apps_agents").length());
	}

	@Test
	public void groupsAreFetchedStoredAndFetchedAgainOnlyWhenChanged() throws Exception {
		List<Intent> updated = broadcasts("agent-groups-config");
		setting("agent", "configuration_update_frequency", "0");
		register();
		assertEquals("Hello", EmbeddedAgent.getConfigurationGroupItem("ui", "welcome_text").getString("value"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, updated.size());

		String changed = "[{\"id\":\"1\",\"name\":\"ui\",\"updated_at\":\"%s\",\"configuration_items\":[{\"key\":\"welcome_text\",\"value\":\"Hi\"}]}]";
		setting(null, "configuration_groups", new JSONArray(String.format(changed, "1")));
		resume();
		assertEquals("Hello", EmbeddedAgent.getConfigurationGroupItem("ui", "welcome_text").getString("value"));

		setting(null, "configuration_groups", new JSONArray(String.format(changed, "2")));
		resume();
		assertEquals("Hi", EmbeddedAgent.getConfigurationGroupItem("ui", "welcome_text").getString("value"));

		setting(null, "configuration_groups", new JSONArray(String.format(changed.replace("ui", "screen"), "3")));
		resume();
		assertEquals("screen", AgentConfigIOHelper.loadConfigGroups(app).getJSONObject(0).getString("name"));
	}

	@Test
	public void reregisterFlagMakesTheNextUpdateRegisterAnew() throws Exception {
		setting("agent", "configuration_update_frequency", "0");
		setting("agent", "reregister_agent", "1");
		String firstAgent = register();
		setting("agent", "reregister_agent", "0");

		resume();

		assertNotEquals(firstAgent, config().get(6));
		assertTrue(StandInServer.AGENTS.containsKey(config().get(6)));
	}

	@Test
	public void offsetIsServerLessDeviceInWholeSeconds() {
		assertEquals("10", new ConfigurationHelper().getOffsetAsString(1000L, 990999L));
		assertEquals("-5", new ConfigurationHelper().getOffsetAsString(1000L, 1005000L));
	}
}
