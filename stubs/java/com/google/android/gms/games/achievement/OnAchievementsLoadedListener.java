// Stand-in for Google Play games: receives the result of GamesClient.loadAchievements.
package com.google.android.gms.games.achievement;

public interface OnAchievementsLoadedListener {
	void onAchievementsLoaded(int statusCode, AchievementBuffer buffer);
}
