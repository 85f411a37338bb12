package com.sylefen.embeddedagent;

import java.io.Serializable;

/**
 * A closed session waiting in the upload queue; stored with AgentIOHelper.writeObject.
 */
class AgentSession implements Serializable {

	/**
	 * Queued sessions are stored serialized; changing the fields or this id can make a stored
	 * queue unreadable.
	 */
	private static final long serialVersionUID = 1L;

	private String uuid;
	// in seconds
	private long duration;
	// device time in milliseconds
	private long startTime;
	// server epoch in seconds
	private long startTimeEpochSeconds;
	// latitude, longitude
	private double[] location;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStartTimeEpochSeconds() {
		return startTimeEpochSeconds;
	}

	public void setStartTimeEpochSeconds(long startTimeEpochSeconds) {
		this.startTimeEpochSeconds = startTimeEpochSeconds;
	}

	public double[] getLocation() {
		return location;
	}

	/**
	 * The array is kept as passed, not copied.
	 */
	public void setLocation(double[] location) {
		this.location = location;
	}
}
