package com.sylefen.embeddedagent;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

abstract public class AgentService extends IntentService {

	public AgentService(String name) {
		super(name);
	}

	public AgentService() {
		super("AgentService");
	}

	@Override
	protected void onHandleIntent(Intent intent){

		// The handler wraps this worker thread's previous handler so crashes are still passed on
		// after being recorded.
		if(AgentConfigHelper.installCrashHandler(this)) {
			// Following code sets up an UncaughtExceptionHandler, so that Crashes and
			//  Unhandled Exceptions can be reported automatically.
			Log.d("EA", "Installing crash handler from AgentService onHandleIntent");
			AgentUncaughtExceptionHandler eah = new AgentUncaughtExceptionHandler(this,
					Thread.currentThread().getUncaughtExceptionHandler());
			Thread.currentThread().setUncaughtExceptionHandler(eah);
		}
	}
}
