/*
 * Works out points and rank once, in the constructor, from the StatsStore; the getters only read
 * the stored values, so a new instance is needed after the stats change. The medal count comes
 * from the achievement code, whose digits after the leading "A" are each achievement's level. Rank
 * names and icons are read from resource arrays at the rank index, so each array needs an entry
 * for every rank.
 */
package com.calmevio.droidmaster.ranking;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;

import com.calmevio.droidmaster.R;
import com.calmevio.droidmaster.storage.StatsStore;

/**
 * Points, rank and medals from the stats. Achievements: 1 scheduler use (ms), 2 junk deleted (MB),
 * 3 apps stopped (count), 4 auto clean-ups (count); each has a bronze, silver and gold threshold in
 * the stat's own unit. Points add the stats up and give each medal level a bonus; the rank is the
 * highest entry of {@link #ranks} that the points reach.
 */
public class AchievementRanking {
	private static final long HOUR = 60L * 60L * 1000L;
	private static final long[][] THRESHOLDS = {
			{ 10 * HOUR, 50 * HOUR, 200 * HOUR },
			{ 100, 1000, 5000 },
			{ 50, 250, 1000 },
			{ 10, 50, 200 } };
	private static final long MEDAL_POINTS = 100;

	/** The points each rank starts at; rank i + 1 begins at ranks[i]. */
	public final long[] ranks = { 0, 100, 300, 700, 1500, 3000, 6000, 12000 };

	private final Context context;
	private final long points;
	private final int rankIndex;

	public AchievementRanking(Context context, StatsStore stats) {
		this.context = context;
		String code = getAchievementCode(stats);
		long medals = 0;
		// Skips the leading "A". Each digit is 0 to 3, so code "A2100" gives 3 medals, worth 300
		// points.
		for (int i = 1; i < code.length(); i++)
			medals += code.charAt(i) - '0';
		// Junk counts in tenths with integer division, and each auto clean-up counts 5. For
		// example, 250 MB of junk adds 25 points and 3 clean-ups add 15.
		points = StatsStore.toHours(stats.getSchedulerTime()) + stats.getJunkDeletedMb() / 10 + stats.getStoppedApps()
				+ stats.getAutoCleanUps() * 5 + medals * MEDAL_POINTS;
		int index = 0;
		// With 750 points the loop stops at index 3, because ranks[4] is 1500, so getRank() is 4.
		while (index + 1 < ranks.length && points >= ranks[index + 1])
			index++;
		rankIndex = index;
	}

	/** The threshold of an achievement (1 to 4) for a medal level ('1' bronze, '2' silver, '3' gold). */
	public static long getThreshold(int stat, char level) {
		// Values out of range are clamped: stat 0 reads achievement 1, and level '7' reads gold.
		int row = Math.max(1, Math.min(4, stat)) - 1;
		int column = Math.max(1, Math.min(3, level - '0')) - 1;
		return THRESHOLDS[row][column];
	}

	/** "A" followed by the medal level ('0' to '3') of achievements 1 to 4. */
	public static String getAchievementCode(StatsStore stats) {
		long[] values = { stats.getSchedulerTime(), stats.getJunkDeletedMb(), stats.getStoppedApps(), stats.getAutoCleanUps() };
		StringBuilder code = new StringBuilder("A");
		for (int stat = 1; stat <= 4; stat++) {
			int level = 0;
			while (level < 3 && values[stat - 1] >= getThreshold(stat, (char) ('1' + level)))
				level++;
			code.append((char) ('0' + level));
		}
		return code.toString();
	}

	/** True once a rank above the first is reached. */
	public static boolean isRankAchieved(Context context, AchievementRanking ranking) {
		return ranking.getRankIndex() > 0;
	}

	public long getPoints() {
		return points;
	}

	/** The rank's index in {@link #ranks}, from 0. */
	public int getRankIndex() {
		return rankIndex;
	}

	/** The rank's number, from 1. */
	public int getRank() {
		return rankIndex + 1;
	}

	/** The points the next rank starts at (the last rank's own start once it is reached). */
	public long getNextRankPoints() {
		return ranks[Math.min(rankIndex + 1, ranks.length - 1)];
	}

	/** The way from this rank to the next, 0 to 100 (100 at the last rank). */
	public int getProgress() {
		if (rankIndex + 1 >= ranks.length)
			return 100;
		// At 750 points this gives (750 - 700) * 100 / (1500 - 700) = 6; the integer division
		// truncates.
		return (int) ((points - ranks[rankIndex]) * 100 / (ranks[rankIndex + 1] - ranks[rankIndex]));
	}

	public String getRankName() {
		return context.getResources().getStringArray(R.array.rank_names)[rankIndex];
	}

	public String getRankTitle() {
		return getRankName();
	}

	public Drawable getRankIcon() {
		// The drawable is taken before recycle, because the TypedArray must not be used after it
		// is returned to the system.
		TypedArray icons = context.getResources().obtainTypedArray(R.array.rank_icons);
		Drawable icon = icons.getDrawable(rankIndex);
		icons.recycle();
		return icon;
	}

	public Drawable getRankDrawable() {
		return getRankIcon();
	}
}
