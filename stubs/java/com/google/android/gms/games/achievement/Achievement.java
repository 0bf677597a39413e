// Stand-in for Google Play games: one achievement of the game and its state for the player.
package com.google.android.gms.games.achievement;

public class Achievement {
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;
	public static final int STATE_HIDDEN = 2;

	private final String mId;
	private final int mState;

	public Achievement(String id, int state) {
		mId = id;
		mState = state;
	}

	public String getAchievementId() {
		return mId;
	}

	public int getState() {
		return mState;
	}
}
