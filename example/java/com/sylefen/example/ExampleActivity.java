package com.sylefen.example;

import android.app.Activity;
import android.os.Bundle;

import com.sylefen.embeddedagent.EmbeddedAgent;

/**
 * An app that embeds the agent: it configures it from its resources and reports its lifecycle.
 */
public class ExampleActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only configures; the config update and session begin with the agent's onResume call,
		// which follows.
		EmbeddedAgent.configureAgent(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		EmbeddedAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		EmbeddedAgent.onPause(this);
		super.onPause();
	}
}
