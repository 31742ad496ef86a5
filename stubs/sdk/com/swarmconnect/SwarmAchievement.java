// Stand-in for the Swarm SDK (not served by any registry): achievements. The map handed out
// holds an achievement for every id asked of it, kept for the process.
package com.swarmconnect;

import java.util.HashMap;
import java.util.Map;

public class SwarmAchievement {
	private static final AchievementMap achievements = new AchievementMap();

	public boolean unlocked = false;
	private final int id;

	public static abstract class GotAchievementsMapCB {
		public abstract void gotMap(Map<Integer, SwarmAchievement> achievementsMap);
	}

	private SwarmAchievement(int id) {
		this.id = id;
	}

	public void unlock() {
		unlocked = true;
		System.out.println("Swarm achievement " + id + " unlocked");
	}

	public static void getAchievementsMap(GotAchievementsMapCB cb) {
		if (cb != null)
			cb.gotMap(achievements);
	}

	static void clear() {
		achievements.clear();
	}

	// get(id) makes the achievement on first use
	private static class AchievementMap extends HashMap<Integer, SwarmAchievement> {

		@Override
		public synchronized SwarmAchievement get(Object key) {
			if (!(key instanceof Integer))
				return null;
			return computeIfAbsent((Integer) key, SwarmAchievement::new);
		}

		@Override
		public synchronized void clear() {
			super.clear();
		}
	}
}
