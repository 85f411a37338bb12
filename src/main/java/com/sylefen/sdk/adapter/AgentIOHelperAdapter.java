package com.sylefen.sdk.adapter;

import android.content.Context;

/**
 * Gives the platform-neutral configuration classes the app context that the agent's storage
 * works in.
 */
public class AgentIOHelperAdapter {

	/**
	 * Held as given; nothing here turns it into the application context.
	 */
	private final Context context;

	public AgentIOHelperAdapter(Context context) {
		this.context = context;
	}
}
