// Stand-in for the Swarm SDK (not served by any registry): leaderboards, one per id, kept for the
// process. A submitted score is kept and ranked among the kept ones (1 = best).
package com.swarmconnect;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SwarmLeaderboard {
	private static final Map<Integer, SwarmLeaderboard> boards = new TreeMap<Integer, SwarmLeaderboard>();

	private final int id;
	private final List<Integer> scores = new ArrayList<Integer>();

	public static abstract class GotLeaderboardCB {
		public abstract void gotLeaderboard(SwarmLeaderboard leaderboard);
	}

	public static abstract class SubmitScoreCB {
		public abstract void scoreSubmitted(int rank);
	}

	private SwarmLeaderboard(int id) {
		this.id = id;
	}

	public static void getLeaderboardById(int id, GotLeaderboardCB cb) {
		SwarmLeaderboard board;
		synchronized (boards) {
			board = boards.computeIfAbsent(id, SwarmLeaderboard::new);
		}
		if (cb != null)
			cb.gotLeaderboard(board);
	}

	public void submitScore(int score, String data, SubmitScoreCB cb) {
		int rank = 1;
		synchronized (this) {
			// One place down for each kept score that beats it
			for (int kept : scores)
				if (kept > score)
					rank++;
			scores.add(score);
		}
		if (cb != null)
			cb.scoreSubmitted(rank);
	}

	public void showLeaderboard() {
		System.out.println(describe());
	}

	static void printAll(String title) {
		StringBuilder out = new StringBuilder(title + ":");
		synchronized (boards) {
			if (boards.isEmpty())
				out.append(" no leaderboards yet");
			for (SwarmLeaderboard board : boards.values())
				out.append("\n  ").append(board.describe());
		}
		System.out.println(out);
	}

	static void clear() {
		synchronized (boards) {
			boards.clear();
		}
	}

	// "Swarm leaderboard 12: 1. 900  2. 350" with the best first
	private synchronized String describe() {
		if (scores.isEmpty())
			return "Swarm leaderboard " + id + ": no scores";
		List<Integer> sorted = new ArrayList<Integer>(scores);
		Collections.sort(sorted, Collections.reverseOrder());
		StringBuilder out = new StringBuilder("Swarm leaderboard " + id + ":");
		for (int i = 0; i < sorted.size(); i++)
			out.append(i == 0 ? " " : "  ").append(i + 1).append(". ").append(sorted.get(i));
		return out.toString();
	}
}
