// Stand-in for Google Play games: the achievements one load returned, released by close().
package com.google.android.gms.games.achievement;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AchievementBuffer implements Iterable<Achievement> {
	private final List<Achievement> mAchievements;

	public AchievementBuffer(List<Achievement> achievements) {
		mAchievements = new ArrayList<Achievement>(achievements);
	}

	public Iterator<Achievement> iterator() {
		return mAchievements.iterator();
	}

	public void close() {
		mAchievements.clear();
	}
}
