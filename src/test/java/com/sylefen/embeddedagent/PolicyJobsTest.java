/*
 * Checks how the agent enforces the device and version policies that arrive when it registers or
 * resumes: disabling the device, wiping app files, and prompting for upgrades. Each test changes
 * the settings StandInServer answers with through setting, then calls register or resume. It then
 * reads the outcome from Robolectric's shadows: posted notifications, killed processes and started
 * activities. The last two tests drive UpgradeDialogActivity directly, with the same three extras
 * the agent is asserted to send.
 */
package com.sylefen.embeddedagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sylefen.sdk.util.UpgradeDialogActivity;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

public class PolicyJobsTest extends AgentTestBase {

	/**
	 * Returns the text of the first notification posted, or null when none was posted.
	 */
	private String notifiedText() {
		List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		return posted.isEmpty() ? null : posted.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
	}

	@Test
	public void disabledDeviceWipesNotifiesAndKills() throws Exception {
		File appFile = new File(app.getFilesDir(), "app-data");
		assertTrue(appFile.createNewFile());
		// "false" disables the device here and "no" does in the next test, so both spellings must
		// keep counting as disabled.
		setting("agent", "device_enabled", "false");
		setting("agent", "wipe_app_data", "true");

		register();

		assertFalse(appFile.exists());
		assertEquals("This device has been disabled by its administrator.", notifiedText());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void disabledWithoutWipeKeepsFilesAndGivesTheDefaultMessage() throws Exception {
		File appFile = new File(app.getFilesDir(), "app-data");
		assertTrue(appFile.createNewFile());
		setting("agent", "device_enabled", "no");
		// A null disabled message must fall back to the default text asserted below.
		setting("agent", "device_disabled_message", null);

		register();

		assertTrue(appFile.exists());
		assertEquals("You do not have permission to run this application.", notifiedText());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}

	@Test
	public void enforcedVersionStartsTheUpgradeScreenOncePerMinute() throws Exception {
		setting("agent", "enforce_active_version", true);
		setting("agent", "configuration_update_frequency", "0");

		register();

		// getNextStartedActivity consumes the intent. The null check after resume therefore sees
		// only activities started by that resume.
		Intent upgrade = shadowOf(app).getNextStartedActivity();
		assertEquals(UpgradeDialogActivity.class.getName(), upgrade.getComponent().getClassName());
		assertEquals("https://localhost/download/example.apk", upgrade.getStringExtra("DOWNLOAD_URL"));
		assertEquals("Version 2.0 is out: please upgrade.", upgrade.getStringExtra("CUSTOM_MESSAGE"));
		assertTrue(upgrade.getBooleanExtra("NO_BUTTON_OPTION", false));

		// A second resume right after the first prompt starts nothing, because of the one-minute
		// interval in the test's name.
		resume();
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void ignoreLimitHidesTheNoButtonThenCountsAgain() throws Exception {
		setting("agent", "enforce_active_version", true);
		setting("agent", "configuration_update_frequency", "0");
		// With a limit of 1, the first prompt offers No, the second hides it, and the third offers
		// it again.
		setting("version_management", "ignore_upgrade_limit", 1);
		register();
		assertTrue(shadowOf(app).getNextStartedActivity().getBooleanExtra("NO_BUTTON_OPTION", false));

		boolean[] offered = new boolean[2];
		for (int i = 0; i < 2; i++) {
			// a minute has passed since the last prompt
			HashMap<Integer, String> config = config();
			// Setting the last prompt time to "0" makes the minute look elapsed, so each resume
			// prompts again.
			config.put(AgentConfigHelper.NOTIFY_USER_UPGRADE_COUNT_TIME, "0");
			AgentConfigIOHelper.writeConfig(app, config);
			resume();
			// The default of true means an absent extra reads as offered. offered[0] is therefore
			// false only when the extra is explicitly false.
			offered[i] = shadowOf(app).getNextStartedActivity().getBooleanExtra("NO_BUTTON_OPTION", true);
		}
		assertFalse(offered[0]);
		assertTrue(offered[1]);
	}

	@Test
	public void runningTheActiveVersionStartsNothing() throws Exception {
		setting("agent", "enforce_active_version", true);
		// With the enforced version set to "1.0", register starts no activity at all, unlike the
		// tests above.
		setting("version_management", "active_version", "1.0");

		register();

		assertNull(shadowOf(app).getNextStartedActivity());
	}

	private UpgradeDialogActivity upgradeScreen(boolean noButton) {
		Intent intent = new Intent(app, UpgradeDialogActivity.class);
		intent.putExtra("DOWNLOAD_URL", "https://localhost/download/example.apk");
		intent.putExtra("CUSTOM_MESSAGE", "Please upgrade.");
		intent.putExtra("NO_BUTTON_OPTION", noButton);
		// setup() takes the activity through create, start and resume, so its dialog is already
		// showing when this returns.
		return Robolectric.buildActivity(UpgradeDialogActivity.class, intent).setup().get();
	}

	private void click(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
		// Idling the main looper runs work posted by the click before the caller asserts on it,
		// such as finishing or starting an activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void upgradeScreenShowsTheMessageAndOpensTheDownload() {
		UpgradeDialogActivity screen = upgradeScreen(false);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();

		assertEquals("Please upgrade.", shadowOf(dialog).getMessage().toString());
		// With NO_BUTTON_OPTION false, the negative button exists but is hidden.
		assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		click(DialogInterface.BUTTON_POSITIVE);
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://localhost/download/example.apk", view.getDataString());
	}

	@Test
	public void upgradeScreenNoChoiceCloses() {
		UpgradeDialogActivity screen = upgradeScreen(true);

		click(DialogInterface.BUTTON_NEGATIVE);

		assertTrue(screen.isFinishing());
		assertNull(shadowOf(screen).getNextStartedActivity());
	}
}
