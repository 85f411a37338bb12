package com.sylefen.sdk.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The version that the server enforces, from its "version_management" block.
 */
public class ActiveBuild {

	private final String activeVersion;
	private final String fileURL;
	private final String message;
	private final int ignoreUpgradeLimit;

	/**
	 * Built only through manufacture.
	 */
	private ActiveBuild(String activeVersion, String fileURL, String message, int ignoreUpgradeLimit) {
		this.activeVersion = activeVersion;
		this.fileURL = fileURL;
		this.message = message;
		this.ignoreUpgradeLimit = ignoreUpgradeLimit;
	}

	/**
	 * Throws when the version or its download URL is missing; the message is optional and the
	 * ignore limit defaults to 0.
	 */
	public static ActiveBuild manufacture(JSONObject versionManagement) throws JSONException {
		return new ActiveBuild(versionManagement.getString("active_version"),
				versionManagement.getString("download_url"),
				versionManagement.optString("message", null),
				versionManagement.optInt("ignore_upgrade_limit", 0));
	}

	public String getActiveVersion() {
		return activeVersion;
	}

	public String getFileURL() {
		return fileURL;
	}

	public String getMessage() {
		return message;
	}

	public int getIgnoreUpgradeLimit() {
		return ignoreUpgradeLimit;
	}
}
