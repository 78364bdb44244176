/*
 * Keeps a session id, which is the creation time in milliseconds, and replaces it when the app
 * returns to the foreground after more than a timeout in the background. The constructor registers
 * lifecycle callbacks on the Application. A false report records when the app went to the
 * background. A true report broadcasts ApplicationForegrounded, checks the elapsed time, then
 * fetches feeds and schedules a properties update. Callers keep an id from getSessionId and later
 * test it with isExpired.
 */
package com.altero.pugpigbolt.domain;

import android.app.Application;
import android.content.Context;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.altero.pugpigbolt.App;
import com.altero.pugpigbolt.android.AppActivityLifeCycleCallbacks;
import com.altero.pugpigbolt.android.AppBroadcastReceiver;
import com.altero.pugpigbolt.android.AppComponentCallbacks;
import com.altero.pugpigbolt.util.IRunnableWith;

import java.util.Date;

public class Session {
	private final LocalBroadcastManager localBroadcastManager;
	/**
	 * 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes in the background before a return starts a
	 * new session.
	 */
	private static final long SESSION_TIMEOUT = 30 * 60 * 1000;
	private long epochAppWentToBackground;
	private long sessionId;

	public Session(Context context, final LocalBroadcastManager localBroadcastManager) {
		// Both start at construction time, so a first foreground report arriving within the
		// timeout keeps this session.
		sessionId = epochAppWentToBackground = new Date().getTime();
		this.localBroadcastManager = localBroadcastManager;
		Application applicationContext = (Application) context.getApplicationContext();
		applicationContext.registerComponentCallbacks(new AppComponentCallbacks());
		applicationContext.registerActivityLifecycleCallbacks(new AppActivityLifeCycleCallbacks(new IRunnableWith<Boolean>() {
			@Override
			public void run(Boolean available) {
				if (available) {
					AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.ApplicationForegrounded, null);
					// Example: backgrounded at t and foregrounded at t + 31 min gives 1,860,000 >
					// 1,800,000, so reset runs. reset also requests a feed fetch, so on expiry a
					// fetch is requested there and again on the next line.
					if (new Date().getTime() - epochAppWentToBackground > SESSION_TIMEOUT) {
						reset();
					}
					App.fetchFeedsAsync();
					UpgradeCheck.schedulePropertiesUpdate();
				} else {
					// Only this branch updates the timestamp, so the timeout counts from the most
					// recent backgrounding.
					epochAppWentToBackground = new Date().getTime();
				}
			}
		}));
	}

	public void reset() {
		// A new time-based id makes every id handed out earlier compare as expired.
		sessionId = new Date().getTime();
		App.fetchFeedsAsync();
		AppBroadcastReceiver.sendBroadcast(localBroadcastManager, AppBroadcastReceiver.Action.SessionExpired, null);
	}

	public long getSessionId() {
		return sessionId;
	}

	/**
	 * Any id other than the current one counts as expired, including ids from several resets ago.
	 */
	public boolean isExpired(long sessionId){
		return this.sessionId != sessionId;
	}
}
