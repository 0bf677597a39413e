// Stand-in for the Google Play games client: a plain sign-in with the game's achievements and
// leaderboards kept here. A caller (a test, the start) plays the player: setAccount() is the
// account picked on the sign-in screen (none at first), addAchievement() defines the game's
// achievements, getScore() reads a leaderboard. Results come on the main looper, as the service's do.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.OnAchievementsLoadedListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GamesClient {
	public static final int STATUS_OK = 0;
	public static final int STATUS_CLIENT_RECONNECT_REQUIRED = 2;
	public static final String ACTION_SIGN_IN = "com.google.android.gms.games.SIGN_IN";
	public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
	public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	private static String sAccount = null;
	private static final Map<String, Integer> sAchievements = new LinkedHashMap<String, Integer>();
	private static final Map<String, Long> sScores = new HashMap<String, Long>();

	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private final ConnectionCallbacks mCallbacks;
	private final OnConnectionFailedListener mFailedListener;
	private boolean mConnected = false;

	public GamesClient(Context context, ConnectionCallbacks callbacks, OnConnectionFailedListener failedListener) {
		mCallbacks = callbacks;
		mFailedListener = failedListener;
	}

	public static synchronized void setAccount(String accountName) {
		sAccount = accountName;
	}

	public static synchronized String getAccount() {
		return sAccount;
	}

	public static synchronized void addAchievement(String id, int state) {
		sAchievements.put(id, state);
	}

	/**
	 * The best score submitted to the leaderboard, or null.
	 */
	public static synchronized Long getScore(String leaderboardId) {
		return sScores.get(leaderboardId);
	}

	/**
	 * Turns the player's unlocked achievements back to revealed, as the games management API's
	 * reset does; returns their ids.
	 */
	public static synchronized List<String> resetAchievements() {
		List<String> reset = new ArrayList<String>();
		for (Map.Entry<String, Integer> e : sAchievements.entrySet()) {
			if (e.getValue() == Achievement.STATE_UNLOCKED) {
				e.setValue(Achievement.STATE_REVEALED);
				reset.add(e.getKey());
			}
		}
		return reset;
	}

	/**
	 * Forgets the account, achievements and scores.
	 */
	public static synchronized void reset() {
		sAccount = null;
		sAchievements.clear();
		sScores.clear();
	}

	/**
	 * Connects with the account signed in; without one the sign-in screen resolves the failure.
	 */
	public void connect() {
		if (mConnected) {
			return;
		}
		mHandler.post(new Runnable() {
			public void run() {
				if (mConnected) {
					return;
				}
				if (getAccount() != null) {
					mConnected = true;
					mCallbacks.onConnected(null);
				} else {
					mFailedListener.onConnectionFailed(new ConnectionResult(
							ConnectionResult.SIGN_IN_REQUIRED, new Intent(ACTION_SIGN_IN)));
				}
			}
		});
	}

	public void disconnect() {
		if (mConnected) {
			mConnected = false;
			mCallbacks.onDisconnected();
		}
	}

	public boolean isConnected() {
		return mConnected;
	}

	/**
	 * Signs the account out of games: the next sign-in shows the sign-in screen again.
	 */
	public void signOut() {
		setAccount(null);
		disconnect();
	}

	public String getCurrentAccountName() {
		// Null when not connected, where Play services throws IllegalStateException.
		return mConnected ? getAccount() : null;
	}

	public void loadAchievements(final OnAchievementsLoadedListener listener, boolean forceReload) {
		final List<Achievement> list = new ArrayList<Achievement>();
		// Play services throws IllegalStateException when not connected; here a status code
		// reports it.
		final int status = mConnected ? STATUS_OK : STATUS_CLIENT_RECONNECT_REQUIRED;
		if (mConnected) {
			synchronized (GamesClient.class) {
				for (Map.Entry<String, Integer> e : sAchievements.entrySet()) {
					list.add(new Achievement(e.getKey(), e.getValue()));
				}
			}
		}
		mHandler.post(new Runnable() {
			public void run() {
				listener.onAchievementsLoaded(status, new AchievementBuffer(list));
			}
		});
	}

	public void unlockAchievement(String id) {
		synchronized (GamesClient.class) {
			// Ignored silently when not connected, where Play services throws
			// IllegalStateException.
			if (mConnected && sAchievements.containsKey(id)) {
				sAchievements.put(id, Achievement.STATE_UNLOCKED);
			}
		}
	}

	public void submitScore(String leaderboardId, long score) {
		synchronized (GamesClient.class) {
			Long best = sScores.get(leaderboardId);
			// Ignored silently when not connected, as for achievements.
			if (mConnected && (best == null || score > best)) {
				sScores.put(leaderboardId, score);
			}
		}
	}

	public Intent getAchievementsIntent() {
		return new Intent(ACTION_SHOW_ACHIEVEMENTS);
	}

	public Intent getAllLeaderboardsIntent() {
		return new Intent(ACTION_SHOW_LEADERBOARDS);
	}
}
