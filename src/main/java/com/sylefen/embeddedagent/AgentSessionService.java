package com.sylefen.embeddedagent;

import android.content.Intent;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Queue;

public class AgentSessionService extends AgentService {

	@Override
	protected void onHandleIntent(Intent intent) {
		super.onHandleIntent(intent);

		// A missing "type" extra makes getStringExtra return null and this call throw.
		if(intent.getStringExtra("type").equals("resume")){
			onResumeSessionCheck();
		}else if(intent.getStringExtra("type").equals("pause")){
			onPauseSessionCheck();
		}else if(intent.getStringExtra("type").equals("upload")){
			onUploadSessions();
		}else{
			System.out.println("Session Service not provided valid type");
		}
	}

	private void onResumeSessionCheck(){

		// Cleared on each resume so a crash flag from the previous run does not carry into this
		// one.
		AgentLogIOHelper.setHasCaughtUnhandled(this, false);
		Log.d("EA", "onResumeSessionCheck - starting");

		Long currentTime = System.currentTimeMillis();
		Long lastSessionStart = AgentSessionIOHelper.loadSessionStart(this);
		if(lastSessionStart == null){
			Log.d("EA", "onResumeSessionCheck - lastSessionStart was null");
			AgentSessionIOHelper.writeSessionStart(this, currentTime);
			lastSessionStart = currentTime;
		}

		String sessUID = AgentSessionIOHelper.loadCurrentSessionID(this);
		if(sessUID == null){
			Log.d("EA", "onResumeSessionCheck - currentSessionUUID was null");
			sessUID = AgentSessionHelper.generateAndPrepNewSession(this);
		}

		// With no recorded end (first launch), the current session simply continues.
		Long lastSessionEnd = AgentSessionIOHelper.loadSessionEnd(this);
		if(lastSessionEnd == null){
			// App is starting; first time
		}else if(currentTime - lastSessionEnd > AgentSessionHelper.SESSION_ACTIVITY_DELAY){
			// App was inactive long enough make a new session
			Log.d("EA", "onResumeSessionCheck - Creating new session now with ID = "+sessUID);
			// Yes lets make a new session!
			AgentSession sess = new AgentSession();

			// calc long of last session
			long sessionDuration = (lastSessionEnd - lastSessionStart) / 1000;
			sess.setDuration(sessionDuration);
			sess.setStartTime(lastSessionStart);

			// session start time in Unix seconds, adjusted by the configured epoch offset
			long appsServerTimeSec = lastSessionStart / 1000;
			long epochOffset = AgentConfigHelper.getSafeEpochOffset(AgentConfigIOHelper.loadConfig(this));

			sess.setStartTimeEpochSeconds(epochOffset + appsServerTimeSec );

			sess.setUuid(sessUID);

			double[] gpsLocation = AgentEnvironmentHelper.getGPS(this);

			if (gpsLocation != null) {
				sess.setLocation(gpsLocation);
			}

			// just making sure - never submit a session that's of length 0
			if(sess.getDuration() > 0){
				Log.d("EA", "onResumeSessionCheck - Saving session on disk");
				Queue<AgentSession> sessionList = AgentSessionIOHelper.loadSessions(this);
				if(sessionList ==  null){
					sessionList= new LinkedList<AgentSession>();
				}
				sessionList.offer(sess);
				AgentSessionIOHelper.writeSessions(this, sessionList);
			}

			// start a new session cause we should
			Log.d("EA", "onResumeSessionCheck - normal new session starting");
			// The old sessUID stays attached to the queued session; only the stored current id
			// changes.
			AgentSessionHelper.generateAndPrepNewSession(this);
		}
		onUploadSessions();

		Log.d("EA", "onResumeSessionCheck - leaving");
	}

	/**
	 * Uploads in queue order and stops at the first failure so later sessions stay queued behind
	 * it; the remaining queue is always written back.
	 */
	private void onUploadSessions(){

		Log.d("EA", "onUploadSession");
		// upload any saved sessions
		Queue<AgentSession> sessionList = AgentSessionIOHelper.loadSessions(this);
		HashMap<Integer, String> config = AgentConfigIOHelper.loadConfig(this);

		if (sessionList != null && config != null) {
			// upload away
			Log.d("EA", "onUploadSession - there are sessions");
			boolean allUploadsWorked = true;
			while(allUploadsWorked && sessionList.peek() != null){
				AgentSession toUpload = sessionList.peek();
				String uuid = toUpload.getUuid();
				Log.d("EA", "onResumeSessionCheck - uploading data for session "+uuid);
				boolean didUpload = AgentSessionConnection.makeSessionRequest(getApplicationContext(), config, toUpload);
				if (didUpload) {
					// remove the session's stored logs, events and directory
					cleanupSession(config, uuid);
					sessionList.poll();
				} else {
					allUploadsWorked = false;
				}
			}
			// save rest
			AgentSessionIOHelper.writeSessions(this, sessionList);
		}
	}

	private void cleanupSession(HashMap<Integer, String> config, String uuid){
		AgentLogIOHelper.clearLogsForSession(getApplicationContext(), uuid);
		AgentEventsIOHelper.clearEventsForSession(getApplicationContext(), uuid);
		AgentSessionIOHelper.removeDirectoryForSession(getApplicationContext(), uuid);
	}

	/**
	 * Only the pause time is stored; the session is closed or continued on the next resume.
	 */
	private void onPauseSessionCheck(){
		// Store time that the app quit in case we are in a new sess;
		AgentSessionIOHelper.writeSessionEnd(this, System.currentTimeMillis());

	}
}
